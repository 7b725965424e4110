/*
 * One order filter: an integer type, an on/off flag and a list of string values, all public
 * fields.
 */
package ru.zenrenix.www.Storage.OrderFilter;

import java.io.Serializable;
import java.util.ArrayList;

public class OrderFilter implements Serializable {
	public int type;
	public boolean use;
	public ArrayList<String> values;

	public OrderFilter() {
		type = 0;
		use = false;
		values = new ArrayList<String>();
	}

	public OrderFilter(int type, Boolean use) {
		values = new ArrayList<String>();
		this.type = type;
		this.use = use;
	}

	/**
	 * Overload taking an int rather than an Object; it matches on the filter type alone.
	 */
	public boolean equals(final int type) {
		return this.type == type;
	}

	/**
	 * Keeps the given list itself and turns the filter on exactly when the list is non-empty.
	 */
	public void setValues(ArrayList<String> values) {
		this.values = values;
		use = !values.isEmpty();
	}

    /**
     * Returns the first value, or an empty string when there are none.
     */
    public String getValue() {
        return values != null && values.size() > 0 ? values.get(0) : "";
    }
}
