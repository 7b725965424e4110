/*
 * A single-line button with an icon on top that drives a custom long press and a timed blink. On
 * touch down a linked AnimLongClickView starts a one-second countdown. When the countdown ends it
 * calls doLongClick, which runs the real long-click listeners and marks the next click as
 * consumed. The platform's own long press only stops blinking. startBlink saves the button's look
 * and alternates it with green once a second through a handler. The first draw after each change
 * recomputes the top padding so the icon and text sit centered.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.Button;

import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.Utils;

public class ImgButton extends Button{
	private boolean isAdjusted=false;
	private boolean isLongClicked=false;
	/**
	 * Static, so it is shared by every ImgButton: a click within 500 ms of any button's last
	 * accepted click is dropped.
	 */
	private static long lastClickTime=0;
	private AnimLongClickView animView;
	private int blinkSecond=0;
	private Drawable oldBackgroundDrawable;
	private ColorStateList oldTextColor;

	Handler blinkHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			blink();
			if (isNeedBlinked()) sendEmptyMessageDelayed(0, 1000);
		}
	};

	public ImgButton(Context context) {
		super(context);
		init();
	}
	
	public ImgButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public ImgButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * Disabling the button also ends the blink on its next tick.
	 */
	private boolean isNeedBlinked(){
		return blinkSecond>0&&isEnabled();
	}

	public void setAnimView(AnimLongClickView view){
		animView=view;
	}

	
	@Override
	protected void onDraw(Canvas canvas) {
		if (!isAdjusted) adjust(canvas);
		super.onDraw(canvas);
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch(event.getAction()){
			case MotionEvent.ACTION_DOWN:
				if (isLongClickable()){
					stopBlink();
					startAnimView(event);
				}
				break;
			case MotionEvent.ACTION_MOVE:
				break;
			default:
				// Any action other than down and move, such as up or cancel, stops the countdown
				// before it can fire.
				if (animView!=null&&isLongClickable()) animView.cancel();				
		}
		return super.onTouchEvent(event);
	}
	
	
	
	@Override
	public boolean performClick() {
		boolean ret=false;
		stopBlink();
		// A click that follows a completed custom long press is swallowed once and the flag is
		// reset, so releasing a long press does not also click.
		if (!isLongClicked&&SystemClock.uptimeMillis()-lastClickTime>500){
			lastClickTime=SystemClock.uptimeMillis();
			isLongClicked=false;
			ret=super.performClick();			
		} else isLongClicked=false;
		return ret;
	}
	
	@Override
	public boolean performLongClick() {
		stopBlink();
		return false;
	}
	
	private void startAnimView(MotionEvent event){
		if (animView!=null&&isEnabled()){
			int[] arr=getOffsetOnScreen();
			int dx=arr[0];
			int dy=arr[1];
			// The touch point is converted to window coordinates, which AnimLongClickView maps
			// back into its own space.
			animView.start(dx+event.getX(), dy+event.getY(),this);
		}
	}
	
	/**
	 * Calling blink after zeroing the counter takes it below zero, so blink restores the saved
	 * look.
	 */
	public void stopBlink(){
		if (isNeedBlinked()){
			blinkSecond=0;
			blink();	
			blinkHandler.removeMessages(0);
		}
	}
	
	public void startBlink(int second){
		stopBlink();
		blinkSecond=second;
		oldBackgroundDrawable=getBackground();
		oldTextColor=getTextColors();
		if (isNeedBlinked()) blinkHandler.sendEmptyMessageDelayed(0, 1000);
	}
	
	/**
	 * Trace for startBlink(3): the ticks leave 2 (saved look), then 1 (green), then 0 (saved look,
	 * no further tick). The height is read before the restyle and set again after it, and the
	 * padding is marked for recomputation.
	 */
	private void blink(){
		blinkSecond--;
		int h=getHeight();
		if (!isNeedBlinked()){
			setBackgroundDrawable(oldBackgroundDrawable);			
			setTextColor(oldTextColor);						
		}
		else
		if ((blinkSecond%2)!=0) Utils.setButtonColor(this, Enums.ButtonColorEnum.green);
			else {
				setBackgroundDrawable(oldBackgroundDrawable);			
				setTextColor(oldTextColor);
			}		
		isAdjusted=false;
		setHeight(h);
	}

	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
	}
	
	public void doLongClick(){
		isLongClicked=super.performLongClick();
	}
	
	private void init() {
		setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);
        setGravity(Gravity.CENTER_HORIZONTAL|Gravity.TOP);
    }
	
	private void adjust(Canvas canvas) {
		isAdjusted=true;
		
        // Uses the canvas clip height as the button height on the first draw after a change.
        setPadding(getPaddingLeft(), getMyPaddingTop(canvas.getClipBounds().height()) , getPaddingRight(), getPaddingBottom());
    }
	
	private int[] getOffsetOnScreen(){
		int[] result=new int[2];
		this.getLocationInWindow(result);
		return result;
	}

	private int getMyPaddingTop(int height) {
		int retPaddingTop;
		Drawable ico = getCompoundDrawables()[1];
        if (ico != null) {  
        	// For example, height 120, icon height 48 and text size 32 give (120 - 48 - 32) / 2 =
        	// 20. A result below 8 keeps the current top padding.
        	retPaddingTop = (int)(((height - ico.getBounds().height() - getTextSize())/2.0F));
        	if( retPaddingTop < 8)
        		retPaddingTop = getPaddingTop();
        } else 
        	retPaddingTop = getPaddingTop();
        
        return retPaddingTop;
	}	
}
