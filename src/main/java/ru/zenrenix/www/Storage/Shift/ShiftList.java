/*
 * Keeps the shifts for one day, where dateUnix is that day's Unix time in seconds, and lets
 * callers step to the neighbouring day by one day's worth of seconds. Lookups by index or ID
 * return null when nothing matches. addOrReplace keeps shift IDs unique as long as add is not also
 * used with the same ID. getListItemsForStart sorts the stored list by status in place and turns
 * it into picker items.
 */
package ru.zenrenix.www.Storage.Shift;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Utils;

public class ShiftList implements Serializable {
    /**
     * Seconds in a day: with dateUnix 1000, getNextDay gives 87400 and getPrevDay gives -85400.
     */
    private static final int DAY = 86400;
    
    private int dateUnix = 0;

    private ArrayList<Shift> shifts = new ArrayList<Shift>();
    
    public ShiftList() {
        shifts = new ArrayList<Shift>(0);
    }

    public ShiftList(int count) {
        shifts = new ArrayList<Shift>(count);
    }
    
    public ShiftList(int dateUnix, int size) {
        this.dateUnix = dateUnix;
        shifts = new ArrayList<Shift>(size);
    }

    public String getPlanDateText(Context c) {
        return c.getString(R.string.pay_on) + " " + Utils.unixDate2Text(dateUnix);
    }

    public int getNextDay() {
        return dateUnix + DAY; 
    }

    public int getPrevDay() {
        return dateUnix - DAY; 
    }
    
    public int size() {
        return shifts.size();
    }
    
    /**
     * An out-of-range index gives null instead of throwing.
     */
    public Shift get(int index) {
        if (index >= 0 && index < shifts.size()) {
            return shifts.get(index);
        }
        
        return null;
    }
        
    /**
     * Linear scan that returns the first shift with a matching ID.
     */
    public Shift getById(int id) {
        for (Shift shift : shifts) {
            if (shift.shiftID == id) {
                return shift;
            }
        }
        
        return null;
    }
    
    /**
     * An empty list gives a single caption item with no tag, which the adapter draws disabled and
     * the picker rejects. Otherwise the stored list is reordered as a side effect.
     */
    ArrayList<TMDriverClasses.ListItem> getListItemsForStart(Context c) {
        ArrayList<TMDriverClasses.ListItem> items = new ArrayList<TMDriverClasses.ListItem>();
        
        if (shifts.isEmpty()) {
            items.add(new TMDriverClasses.ListItem(0, c.getString(R.string.s_not_shift)));
        } else {
            sort();
            
            for (Shift shift : shifts) {
                items.add(shift.getListItem());
            }
        }
        
        return items;
    }

    private void sort() {
		Comparator<Shift> compareByStatus = new Comparator<Shift>() {
		    @Override
		    public int compare(Shift shift1, Shift shift2) {
		        // Ascending by status; Collections.sort is stable, so shifts with the same status
		        // keep their insertion order.
		        return ((Integer) shift1.status).compareTo(shift2.status);
		    }
		};

		Collections.sort(shifts, compareByStatus);
	}
    
    public void add(Shift shift) {
        shifts.add(shift);
    }

    /**
     * Replaces the first shift with the same ID at its current position; otherwise appends.
     */
    public void addOrReplace(Shift shift) {
        for (int i = 0; i < size(); i++) {
            if (get(i).shiftID == shift.shiftID) {
                shifts.set(i, shift);
                return;
            }
        }
        add(shift);
    }
}
