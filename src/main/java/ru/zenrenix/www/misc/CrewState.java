/*
 * Serializable crew status: an id, a display name, one of the SYSTEM_STATE_* codes in systemState,
 * and whether the state can be set.
 */
package ru.zenrenix.www.misc;

import java.io.Serializable;

public class CrewState implements Serializable{
	public final static int SYSTEM_STATE_WAITING = 0;
	public final static int SYSTEM_STATE_NOT_AVAIL = 1;
	public final static int SYSTEM_STATE_ON_ORDER = 2;
	public final static int SYSTEM_STATE_ON_BREAK = 3;
	
	public int id = -1;
	public String name = "";
	public int systemState = 0;
	public boolean canSet = false;
	
	@Override
	public CrewState clone() throws CloneNotSupportedException  {
        // Copies each field into a new instance without calling Object.clone. All the fields are
        // primitives or a String, so the copy shares nothing mutable.
        CrewState clone = new CrewState();
        clone.id = this.id;
        clone.name = this.name;
        clone.systemState = this.systemState;
        clone.canSet = this.canSet;
        return clone;
    }
}
