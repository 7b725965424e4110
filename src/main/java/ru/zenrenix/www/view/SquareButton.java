/*
 * onMeasure lets Button measure as usual, then sets both dimensions to the smaller side; for
 * example, 120 by 80 becomes 80 by 80.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Square button: the side is the smaller of the measured width and height (the height is already
 * capped by setMaxHeight).
 */
public class SquareButton extends Button {

	public SquareButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
		setMeasuredDimension(size, size);
	}
}
