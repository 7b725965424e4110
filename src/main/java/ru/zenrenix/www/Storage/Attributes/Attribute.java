/*
 * Serializable attribute record whose packed colour, with red in the lowest byte, yields a
 * background colour and a contrasting text colour.
 */
package ru.zenrenix.www.Storage.Attributes;

import android.graphics.Color;

import java.io.Serializable;

public class Attribute implements Serializable {

	public int id;
	public String name;
	public String shortName;
	public float sum;
	public float percent;
	public int rgbColor;

	public boolean isExistShortName() {
		return shortName != null && !"".equals(shortName);
	}

	/**
	 * The weighted brightness picks the text colour: white gives 255*1000 = 255000, which is at
	 * least 130000, so the text is black; pure blue gives 255*123 = 31365, so the text is white.
	 */
	public int getTextColor() {
		int blue = (rgbColor >> 16) & 0xff;
		int green = (rgbColor >> 8) & 0xff;
		int red = rgbColor & 0xff;
		final int THRESHOLD = 130000;
		// dark text on bright backgrounds, light text otherwise
		if (red*290 + green*587 + blue*123 >= THRESHOLD)
			return 0xff000000;
		return 0xffffffff;
	}

	public int getBackgroundColor() {
		int blue = (rgbColor >> 16) & 0xff;
		int green = (rgbColor >> 8) & 0xff;
		int red = rgbColor & 0xff;
		return Color.rgb(red, green, blue);
	}

	}
