/*
 * Draws a growing translucent green pie slice around a touch point as a one-second long-press
 * countdown, then fires the owning button's long click. start records the point and starts a
 * handler loop. On its first message the loop stamps the start time, then repaints every 50 ms.
 * onDraw turns the elapsed time into the slice's sweep, and cancel stops both the loop and the
 * drawing.
 */
package ru.zenrenix.www.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class AnimLongClickView extends View {
	private ImgButton owner; 
	private boolean isAnim=false;
	
	private boolean inited=false;
	private boolean isWorking=false;
	private float fx,fy;
	private int dx,dy;
	private int radius=OUTER_R;
	private Paint paint;
	private long startAnimTime;
	
	private final static long ANIM_LENGTH=1000;
	private final static int OUTER_R=80;
	
	/**
	 * Loops only while isWorking is set. After cancel, the next message neither reposts nor
	 * repaints, so the loop ends on its own.
	 */
	private Handler animHandler=new Handler(){

		@Override
		public void handleMessage(Message msg) {
			if (isWorking){
				if (!isAnim){
					startAnimTime=SystemClock.uptimeMillis();
					isAnim=true;
				}
				sendEmptyMessageDelayed(0, 50);
				invalidate();
			}
		}		
	};

	public AnimLongClickView(Context context) {
		super(context);
	}
	
	public AnimLongClickView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AnimLongClickView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (isAnim){
			long cur=SystemClock.uptimeMillis();
			// Past 1000 ms the countdown ends. cancel clears the flags first, so a later draw does
			// not fire the long click again.
			if (cur>startAnimTime+ANIM_LENGTH){
				cancel();
				owner.doLongClick();
			} else{
				if (!inited) init();
				// The sweep grows clockwise from the top and starts 30 degrees open. For example,
				// 500 ms elapsed gives 180 + 30 = 210 degrees.
				int sweep=(int)(360.0*(cur-startAnimTime)/ANIM_LENGTH);
				sweep+=30;
				// fx and fy are window coordinates. Subtracting this view's own window offset (dx,
				// dy) maps them onto this canvas.
				canvas.drawArc(new RectF(fx-dx-radius, fy-dy-radius, fx-dx+radius, fy-dy+radius), -90, sweep,true, paint);
			}
		}
	}

	/**
	 * Runs lazily on the first animated draw, when the view has a window position to read. For
	 * example, density 2.0 gives a radius of 160 px.
	 */
	private void init(){
		int []arr=new int[2];
		getLocationInWindow(arr);
		dx=arr[0];
		dy=arr[1];
		paint=new Paint();
		paint.setColor(0xA0009933);
		paint.setAntiAlias(true);
		radius=(int)getResources().getDisplayMetrics().density*OUTER_R;
	}
	
	
	public void start(float x,float y,ImgButton button){
		isWorking=true;
		animHandler.sendEmptyMessage(0);
		fx=x;
		fy=y;
		owner=button;
	}
	
	public void cancel(){
		isWorking=false;
		isAnim=false;
		invalidate();		
	}


}
