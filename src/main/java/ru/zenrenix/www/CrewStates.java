/*
 * Keeps the crew state list and the current state id in static fields. The list is saved to the
 * private file "CrewStates.dat", and its version number is kept in Preferences.
 * setCrewStatesAndVersion replaces the list, stores the version and writes the file; load reads
 * the list back from that file. Any read or write failure logs the error and sets the stored
 * version to 0. The current id filters the states offered for selection and is mapped to a system
 * state.
 */
package ru.zenrenix.www;

import android.content.Context;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.misc.CrewState;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Logger;

public class CrewStates {

    private static final String CREW_STATES_VERSION = "crewStatesVersion";
    private static ArrayList<CrewState> crewStates = new ArrayList<CrewState>();
    /**
     * Holds a CrewState id, not an index into crewStates; it starts at 0.
     */
    private static int curCrewState = 0;

    public static int getVersion() {
        return Preferences.getInt(CREW_STATES_VERSION, 0);
    }

    private static void setVersion(int version) {
        Preferences.setValue(CREW_STATES_VERSION, version);
    }

    public static ArrayList<CrewState> getStates() {
        return crewStates;
    }

    public static void setCrewStatesAndVersion(ArrayList<CrewState> crewStates, int version) {
        // A new list is made, so later adds or removes on the caller's list do not change the
        // stored one; the CrewState elements are shared.
        CrewStates.crewStates = new ArrayList<CrewState>(crewStates);
        setVersion(version);
        save();
    }

    public static ArrayList<CrewState> getAvailableCrewStates() {
        ArrayList<CrewState> tempCrewStates = new ArrayList<CrewState>(0);
        // Keeps only settable states other than the current one; with current id 3, the state with
        // id 3 is left out even if canSet is true.
        for (int i = 0; i < crewStates.size(); i++)
            if ((crewStates.get(i).canSet) && (curCrewState != crewStates.get(i).id))
                tempCrewStates.add(crewStates.get(i));
        return tempCrewStates;
    }

    public static int getCurrentCrewSystemState() {
        for (int i = 0; i < crewStates.size(); i++)
            if (crewStates.get(i).id == curCrewState)
                return crewStates.get(i).systemState;
        // -1 when the current id matches no state, for example while the list is still empty.
        return -1;
    }

    public static CrewState getCrewState(int id){
        for (CrewState cs : crewStates)
            if (cs.id == id)
                return cs;
        return null;
    }
    
    public static void setCurCrewState(int nrAutoState) {
        curCrewState = nrAutoState;
        // The parkings screen is refreshed only while a shift is open.
        if (ShiftManager.getOnShift())
            Core.refreshParkingsAct();
    }

    static int getCurCrewState() {
        return curCrewState;
    }

    public static boolean isStateWaiting() {
        // An unknown current id gives -1, which does not count as waiting.
        return getCurrentCrewSystemState() == 0;
    }

    public static void load() {
        try {
            ObjectInputStream in = new ObjectInputStream(Core.getApplication().openFileInput("CrewStates.dat"));
            try {
                TMDriverClasses.PreservingClassCrewState preservingClass = (TMDriverClasses.PreservingClassCrewState) in.readObject();
                CrewStates.crewStates = preservingClass.crewStates;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // Any failure, such as a missing file or an unexpected class, leaves the in-memory
            // list unchanged.
            Logger.error(e);
            setVersion(0);
        }
    }

    private static void save() {
        try {
            ObjectOutputStream out = new ObjectOutputStream(Core.getApplication().openFileOutput("CrewStates.dat", Context.MODE_PRIVATE));
            try {
                TMDriverClasses.PreservingClassCrewState preservingClass = new TMDriverClasses.PreservingClassCrewState(crewStates);
                out.writeObject(preservingClass);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Logger.error(e);
            setVersion(0);
        }
    }

}
