/*
 * Keeps the versioned list of tariff shifts and persists it. The list goes to a private file and
 * the version to Preferences. loadShiftAndRun finds a shift by id and runs its script's
 * "SelectTariff" entry. During that run the script reads order data through
 * TariffShiftExtReadWriter. That reader checks the shared static orderForSelectTariff and uses the
 * live order when it is null.
 */
package ru.zenrenix.www;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.service.ScriptManager;
import ru.zenrenix.www.utils.Logger;

public class TariffShifts {
    private static ArrayList<TMDriverClasses.TariffShift> shiftsList = new ArrayList<TMDriverClasses.TariffShift>();
    /**
     * Shared with TariffShiftExtReadWriter: when null, scripts read the current taximeter order;
     * otherwise they read this candidate order.
     */
    public static OrderListItem orderForSelectTariff = null;
    private static int version;

    public static int getVersion() {
	return version;
    }

    public static void setShifts(ArrayList<TMDriverClasses.TariffShift> list, int ver) {
	// The elements are copied into the existing list, so later changes to the caller's list do not
	// affect the stored shifts.
	shiftsList.clear();
	for (TMDriverClasses.TariffShift ts : list) {
	    shiftsList.add(ts);
	}
	version = ver;
	// Saved after the version is set so that the persisted version matches the persisted list.
	save();
    }

    private static void save() {
	try {
	    // Mode 0 is Context.MODE_PRIVATE, so each save overwrites the whole file.
	    ObjectOutputStream streamWriter = new ObjectOutputStream(Core.getApplication().openFileOutput("tariffShifts.dat", 0));
	    try {
		TMDriverClasses.PreservingClassTariffShifts tl = new TMDriverClasses.PreservingClassTariffShifts(shiftsList);
		streamWriter.writeObject(tl);
		streamWriter.flush();
		// The version preference is written only after the object has been written. If
		// serialization throws, the old version stays stored.
		Preferences.setValue("versionShiftsList", version);
	    } finally {
		streamWriter.close();
	    }
	} catch (Exception e) {
	    // Failures are only logged, and the in-memory list and version keep their new values.
	    Logger.error(e);
	}
    }

    public static void load() {
	try {
	    ObjectInputStream streamReader = new ObjectInputStream(Core.getApplication().openFileInput("tariffShifts.dat"));
	    try {
		TMDriverClasses.PreservingClassTariffShifts tsl = (TMDriverClasses.PreservingClassTariffShifts)streamReader.readObject();
		// The version comes from Preferences, not from the file, so the two are kept in step only
		// by save.
		version = Preferences.getInt("versionShiftsList", 0);
		// This replaces the list reference itself, which is why loadShiftAndRun checks for null.
		shiftsList = tsl.list;
	    } finally {
		streamReader.close();
	    }
	} catch (Exception e) {
	    // A missing or unreadable file, such as on first run, is logged and leaves the current
	    // list and version unchanged.
	    Logger.error(e);
	}
    }

    public static void loadShiftAndRun(int id) {
        if (shiftsList != null){
	    TMDriverClasses.TariffShift ts = null;
	    // Linear search where the first matching id wins. An unknown id does nothing and shows no
	    // message.
	    for (int i = 0; i < shiftsList.size(); i++) {
	        if (shiftsList.get(i).id == id) {
	            ts = shiftsList.get(i);
	            break;
	        }
	    }

	    if (ts != null) {
	        // A shift without script bytes cannot choose a tariff, so the user gets a warning
	        // instead.
	        if (ts.exec == null || ts.exec.length == 0)  {
		    Core.showToast(R.string.warn_not_exec_smen_tariff);
		} else {
		    ScriptManager script = new ScriptManager();
		    script.loadScript(ts.exec, ServerSettings.getCharsetName());
		    TariffShiftExtReadWriter extReadWriter = new TariffShiftExtReadWriter();
		    script.setExtReadWriter(extReadWriter);
		    // Runs the "SelectTariff" entry. The script reads through the read-writer above and
		    // can set the tariff by writing "TariffId".
		    script.runVM("SelectTariff");
		}
	    }
	}
    }
}
