/*
 * Builds styled text by appending plain ("first") text to one buffer and recording character
 * ranges for "second" text. Each range carries an optional color and a small-text flag.
 * getSpannable applies a base text appearance to the whole string, then a selection appearance
 * and, if the color is non-zero, a foreground color to each range. Styles come from the day/night
 * preference, which can be forced to day, and from the font-size preference.
 */
package ru.zenrenix.www;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.TextAppearanceSpan;

import java.util.ArrayList;

public class TwoTypesText {
	
	/**
	 * Selection offsets index into this buffer, so text must only ever be appended.
	 */
	private StringBuilder sb = new StringBuilder();
	private ArrayList<Selection> sels = new ArrayList<Selection>();
	private Context context = null;
	private boolean useLargeSeletionText = true;
	private boolean useOnlyDayTheme = false;
	
	public TwoTypesText(Context context) {
		this.context = context;
	}

	public TwoTypesText(Context context, boolean isLargeSeletionText) {
		this.context = context;
		setSecondType(isLargeSeletionText);
	}

	/**
	 * Small ranges get the medium style. Other ranges get the large Norm or Big style by font
	 * preference when large selection text is on, or the medium style when it is off. For example,
	 * night theme with the big font and large text on gives LargeTextAppBig_secNight.
	 */
	private int getStyleSeletionText(boolean isSmallText) {		
		// Every branch below overwrites this initial value.
		int result = R.style.MediumTextAppNorm_secDay;
		
		if (isSmallText) {
			
			if (isUseDayThene()) {
				result = R.style.MediumTextAppNorm_secDay;
			} else {
				result = R.style.MediumTextAppNorm_secNight;
			}
			
		} else {
			
			if (useLargeSeletionText) {
				
				if (Preferences.isNormFontTheme()) {					
					
					if (isUseDayThene()) {
						result = R.style.LargeTextAppNorm_secDay;
					} else{
						result = R.style.LargeTextAppNorm_secNight;
					}
					
				} else {
					
					if (isUseDayThene()) {
						result = R.style.LargeTextAppBig_secDay;
					} else{
						result = R.style.LargeTextAppBig_secNight;
					}					
				}
				
			} else {
				
				if (isUseDayThene()) {
					result = R.style.MediumTextAppNorm_secDay;
				} else {
					result = R.style.MediumTextAppNorm_secNight;
				}
				
			}
		}		
		
		return result;
	}

	private int getStyleText() {		
		// Also only an initial value, since both font branches assign a result.
		int result = R.style.LargeTextAppBig_secDay;
		
		if (Preferences.isNormFontTheme()) {
			
			if (isUseDayThene()) {
				result = R.style.SmallTextAppNorm_secDay;
			} else {
				result = R.style.SmallTextAppNorm_secNight;
			}
			
		} else {			
			
			if (isUseDayThene()) {
				result = R.style.SmallTextAppBig_secDay;
			} else {
				result = R.style.SmallTextAppBig_secNight;
			}			
		}		
		
		return result;
	}

	private boolean isUseDayThene() {		
		// Forcing the day theme wins over a night preference.
		return Preferences.isDayTheme() || useOnlyDayTheme;
	}

	public void setSecondType(boolean isLarge) {
		useLargeSeletionText = isLarge;
	}
	
	public void setUseOnlyDayTheme(boolean isUseOnlyDayTheme) {
		this.useOnlyDayTheme = isUseOnlyDayTheme;
	}
	
	public void br() {
		sb.append("\n");
	}

	public void addFirst(int res_id) {
		sb.append(context.getString(res_id));
	}

	public void addFirst(String str) {
		sb.append(str);
	}
    
    public void addFirstWithOneCarryInStart(int res_id) {
        addFirstWithOneCarryInStart(context.getString(res_id));    
    }
    
    /**
     * Adds a line break only before the text, unlike addFirstWithOneCarry, which also adds one
     * after it.
     */
    public void addFirstWithOneCarryInStart(String str) {
        sb.append("\n").append(str);   
    }

	public void addFirstWithOneCarry(int res_id) {		
		sb.append("\n").
		append(context.getString(res_id)).
		append("\n");		
	}
	
	/**
	 * Leaves a blank line before the text and ends it with a colon and a newline.
	 */
	void addFirstWithCarryСolon(int res_id) {
		sb.append("\n\n").
		append(context.getString(res_id)).		
		append(":\n");
	}

	/**
	 * Despite its name, this records a selection range with the small selection style, so the text
	 * is styled like second text.
	 */
	public void addFirst(String str, int color) {	
		Selection sel = new Selection();
		sel.begin = sb.length();
		sb.append(str);
		// The end is exclusive, matching SPAN_EXCLUSIVE_EXCLUSIVE. After "ab", appending "cde"
		// gives begin 2 and end 5.
		sel.end = sb.length();		
		sel.color = color;	
		sel.smallText = true;
		
		sels.add(sel);
	}

	public void addSecond(String str) {
		// Color 0 means no foreground color span is applied.
		addSecond(str, 0);
	}

	public void addSecond(int res_id) {
		addSecond(context.getString(res_id), 0);
	}
	
	void addSecond(String str, int color) {			
		addSecond(str, color, false);		
	}

	public void addSecond(String str, boolean smallText) {			
		addSecond(str, 0, smallText);		
	}
	
	private void addSecond(String str, int color, boolean smallText) {			
		Selection sel = new Selection();	
	
		sel.begin = sb.length();
		sb.append(str);
		sel.end = sb.length();
		sel.color = color;
		sel.smallText = smallText;
		sels.add(sel);
	}
	    
    void addWarning(String str) {
        addSecond(str, context.getResources().getColor(R.color.red), false);
        // The two line breaks are appended after the range, so they take only the base style.
        sb.append("\n").append("\n");
    }
	 
     public void addSecondOnBlue(String str) {
         	addSecond(str, context.getResources().getColor(R.color.test_blue), true);
     }
     
     public void addSecondOnGreen(String str) {
     	addSecond(str, context.getResources().getColor(R.color.c_green_price), true);
     }
	
     public void addSecondOnRed(String str) {
      	addSecond(str, context.getResources().getColor(R.color.red), true);
      }
	public Spannable getSpannable(){
        // Takes a snapshot of the buffer, so later appends do not change the returned text.
        Spannable sp = (Spannable) new SpannableString(sb.toString());

        // Without a context the TextAppearanceSpans cannot be created, so the text is returned
        // unstyled.
        if (context != null) {
        	if (sels != null) {
        		// The whole text gets the base style first, and the range spans are set afterwards
        		// over parts of the same characters.
        		sp.setSpan(new TextAppearanceSpan(context, getStyleText()), 0, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	            for (int i= 0; i < sels.size(); i++) {
	                sp.setSpan(new TextAppearanceSpan(context, getStyleSeletionText(sels.get(i).smallText)), sels.get(i).begin, sels.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	                if (sels.get(i).color != 0) {
	                    sp.setSpan(new ForegroundColorSpan(sels.get(i).color), sels.get(i).begin, sels.get(i).end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	                }
	            }
        	}
        }

        return sp;
    }
    
    private class Selection {
    	/**
    	 * A color of 0 means "no color"; see getSpannable.
    	 */
    	int begin, end, color = 0;
    	boolean smallText = false;
    }
}
