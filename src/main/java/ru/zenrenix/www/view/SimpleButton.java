/*
 * Button subclass that adds no behavior, inflated from layout XML through its two-argument
 * constructor.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Plain button of the order list rows (the fast take button).
 */
public class SimpleButton extends Button {

	public SimpleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
