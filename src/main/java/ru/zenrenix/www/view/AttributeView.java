/*
 * Shows one attribute as a compact, bold, single-line label: its short name in the attribute's
 * text color over a rounded rectangle filled with its background color. Every constructor runs
 * init, which builds the shape, so setAttribute can always recolor it.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.www.Storage.Attributes.Attribute;

/**
 * One attribute view
 */
public class AttributeView extends TextView {
	
	private final static int ANGEL=10;
	private ShapeDrawable shape;

	public AttributeView(Context context) {
		super(context);
		init();
	}
	
	public AttributeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public AttributeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	public AttributeView(Context context, Attribute attribute) {
		this(context);
		setAttribute(attribute);
	}
	

	
	/**
	 * Can be called again to reuse the view for another attribute; only the text and the two
	 * colors change.
	 */
	public void setAttribute(Attribute attribute){
		setText(attribute.shortName);
		setTextColor(attribute.getTextColor());
		setShapeColor(attribute.getBackgroundColor());
	}

	private void setShapeColor(int backgroundColor) {
		shape.getPaint().setColor(backgroundColor);				
	}

	/**
	 * The layout params assume a LinearLayout parent: wrap content, centered vertically, with a 2
	 * px gap to the right neighbour.
	 */
	private void init(){
		LinearLayout.LayoutParams lpView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lpView.gravity = Gravity.CENTER_VERTICAL;
		lpView.rightMargin = 2;
				
		// The eight radii give the x and y radius for each of the four corners, all 10. The null
		// inset and inner radii make a solid filled shape.
		shape=new ShapeDrawable(new RoundRectShape(new float[]{ANGEL,ANGEL,ANGEL,ANGEL,ANGEL,ANGEL,ANGEL,ANGEL},null,null));				
		shape.setPadding(5, 3, 5, 3);
		setBackgroundDrawable(shape);
		
		setLayoutParams(lpView);
		setLines(1);
		setGravity(Gravity.CENTER);
		setTypeface(null, Typeface.BOLD);
		
	}
}
