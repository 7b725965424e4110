/*
 * Holds one shift's data, with public fields filled in by other code, and turns it into styled
 * text for the current-shift screen, the plan list, the history list and the start-shift picker.
 * Each text method builds a TwoTypesText and adds the name and then the optional parts, each
 * behind its own check. Length appears only for a limited shift with a positive length. The period
 * appears only when both timestamps are positive. A red lease note is added for type 0. The status
 * code picks the picker's label, colour and icon, and history maps the same codes to its own
 * labels.
 */
package ru.zenrenix.www.Storage.Shift;

import android.content.Context;
import android.text.Spannable;

import java.io.Serializable;
import java.util.Locale;

import ru.zenrenix.www.R;
import ru.zenrenix.www.TwoTypesText;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Utils;

public class Shift implements Serializable {
    public int shiftID;
    
    public String name;
    
    public int type;
    /**
     * Unix times passed to Utils.unixDateTime2Text; if either one is zero or negative, every
     * period line is left out.
     */
    public int startTime;
    public int finishTime;
    public int count;
    /**
     * Shift length in hours, shown only when isNotLimeted holds.
     */
    public int smenLength;
    public int smenType; // тип смены (0 — Бесконечная смена)
    public int status; // 0 = в работе, 1 = свободно, 2 = приобретено, 3 = нужно купить
    
    /**
     * Always shown with two decimals using an English locale, so 150.5 prints as "150.50" whatever
     * the device language.
     */
    public float cost;
    
    /**
     * Used for the current-shift screen; unlike the plan and history texts it adds no cost and
     * uses the one-argument TwoTypesText constructor.
     */
    Spannable getTextForCurrentShift(Context c) {
        TwoTypesText text = new TwoTypesText(c);
        
        text.addSecond(name);
        
        addLengthText(text, c);
        
        addPeriodText(text);

        addUseLeaseWithOrderText(text, c);
        
        return text.getSpannable();
    }
    
    public Spannable getTextForPlanShift(Context c) {
        TwoTypesText text = new TwoTypesText(c, false);

        text.addSecond(name);
        
        addLengthText(text, c);
        
        addPeriodText(text);
        
        addCostText(text);
        
        addUseLeaseWithOrderText(text, c);
        
        return text.getSpannable();
    }
    
    /**
     * Puts the status line first and the name on a new line after it; history rows carry no lease
     * note.
     */
    public Spannable getTextForHist(Context c) {
        TwoTypesText text = new TwoTypesText(c, false);

        addStatusForHist(text);
        
        text.addSecond("\n" + name);
        
        addLengthText(text, c);
        
        addPeriodText(text);
        
        addCostText(text);
        
        return text.getSpannable();
    }

    public boolean isCanSellShiftHist() {
        // Смена не начата
        return status == 0;
    }
    
    public boolean isNeedBuy() {
        return status == 3;
    }
    
    /**
     * The picker tells shift rows from caption rows by a non-null tag, so the tag must stay set to
     * this shift.
     */
    public TMDriverClasses.ListItem getListItem() {
        TMDriverClasses.ListItem li = new TMDriverClasses.ListItem();
        li.tag = this;

        return li;
    }

    /**
     * Length and period are added as single prebuilt strings here. After a line break at most one
     * of cost or count follows, because isVisibleCount excludes shifts that need buying: status 3
     * with count 5 shows only the cost, and status 1 with count 5 shows only the count.
     */
    Spannable getTextForStart(Context c) {
        TwoTypesText text = new TwoTypesText(c, false);

        text.setUseOnlyDayTheme(true);

        text.addSecond(name);

        if (isNotLimeted()) {
            text.addFirstWithOneCarryInStart(getLengthText(c));
        }
        
        if (isExistDateTime()) {
            text.addFirstWithOneCarryInStart(getPeriodText(c));
        }

        addUseLeaseWithOrderText(text, c);
        
        if (isNeedBuy() || isVisibleCount()) {
            text.br();
            
            if (isNeedBuy()) {
                text.addSecond(getCostText(c));
            }
            
            if (isVisibleCount()) {
                text.addSecond(getCountText(c));                
            }
        }

        return text.getSpannable();
    }

    /**
     * Any code outside 0 to 2, including 3, gets the buy label.
     */
    String getStatusForStart(Context c) {
        switch (status) {
        case 0:
            return c.getString(R.string.s_in_work);
        case 1:
            return c.getString(R.string.s_free_shift);
        case 2:
            return c.getString(R.string.s_bought);
        default:
            return c.getString(R.string.s_buy);
        }
	}
    
    /**
     * Codes 0 and 1 share blue, 2 is green, and every other value, negative ones included, is red.
     */
    int getStatusColor(Context c) {
    	switch (status) {
    	case 0:
    	case 1:
    		return c.getResources().getColor(R.color.dark_blue);
    	case 2:
            return c.getResources().getColor(R.color.c_row_green);
    	default:
    		return c.getResources().getColor(R.color.dark_red);
    	}
	}
    
    /**
     * Follows the same grouping as getStatusColor so the icon matches the text colour.
     */
    int getStatusDrawableId() {
    	switch (status) {
    	case 0:
    	case 1:
    		return R.drawable.shape_blue;
    	case 2:
            return R.drawable.shape_green;
    	default:
    		return R.drawable.shape_red;
    	}
	}
    
    /**
     * History has its own mapping: 0 and 1 read as new, 2 as in work, 3 as success, and any other
     * value as not successful.
     */
    private void addStatusForHist(TwoTypesText text) {
        text.addFirst(R.string.s_state);
        switch (status) {
        case 0:
        case 1:
            text.addSecond(R.string.s_new);
            break;
        case 2:
            text.addSecond(R.string.s_in_work);
            break;
        case 3:
            text.addSecond(R.string.s_success);
            break;
        default:
            text.addSecond(R.string.s_not_success);
            break;
        }
    }
    
    private void addPeriodText(TwoTypesText text) {
        if (isExistDateTime()) {
            text.addFirstWithOneCarry(R.string.s_period);
            text.addSecond(getPeriodDateTimeText());
        }
    }
    
    private void addLengthText(TwoTypesText text, Context c) {
        if (isNotLimeted()) {
            text.addFirstWithOneCarryInStart(R.string.s_length);
            text.addSecond(" " + smenLength + " " + c.getString(R.string.s_hour), true);
        }
    }
    
    private void addCostText(TwoTypesText text) {
        text.addFirstWithOneCarryInStart(R.string.s_cost);
        text.addSecond(" " + String.format(Locale.ENGLISH, "%.2f", cost));
    }

    /**
     * For example, a cost of 12.5 gives the cost label followed by " 12.50 ".
     */
    private String getCostText(Context c) {
        return c.getString(R.string.s_cost) + String.format(Locale.ENGLISH, " %.2f", cost) + " ";
    }
    
    private void addUseLeaseWithOrderText(TwoTypesText text, Context c) {
        if (useLeaseWithOrderText()) {
            // Starts with a newline so the red notice sits on its own line.
            text.addFirst("\n" + c.getString(R.string.s_use_lease_with_order), c.getResources().getColor(R.color.red));
        }
    }

    private String getPeriodText(Context c) {
        return c.getString(R.string.s_period) + " " + getPeriodDateTimeText();
    }
    
    private String getPeriodDateTimeText() {
        String sDate = Utils.unixDateTime2Text(startTime);
        String fDate = Utils.unixDateTime2Text(finishTime);
        
        return sDate + " - " + fDate;
    }
    
    private String getLengthText(Context c) {
        return c.getString(R.string.s_length) + " " + smenLength + " " +
                c.getString(R.string.s_hour);
    }
    
    private String getCountText(Context c) {
        return c.getString(R.string.s_stat_text_count) + ": " + count + " " + c.getString(R.string.s_thing);
    }
    
    private boolean useLeaseWithOrderText() {
        return type == 0;
    }
    
    /**
     * Hidden when the count is zero or the shift must be bought, so the picker never shows both
     * count and cost.
     */
    private boolean isVisibleCount() {
        return count > 0 && !isNeedBuy();
    }

    /**
     * A smenType of 0 marks an endless shift, so only limited shifts with a positive length show a
     * length.
     */
    private boolean isNotLimeted() {
        return smenType != 0 && smenLength > 0;
    }
    
    private boolean isExistDateTime() {
        return startTime > 0 && finishTime > 0;
    }
}
