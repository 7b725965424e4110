/*
 * Floating notice window with a title, a text and an optional countdown that closes it when time
 * runs out. Data arrives through onReceiveData, which stores the window, resets the timer and
 * writes the title and text. The per-second timer then decrements delay, redraws the title with
 * the remaining seconds and closes the window once delay drops below zero. onShow records the id
 * that the timer closes and wires the two buttons. onClose stops the timer so it does not keep
 * ticking after the window is gone.
 */
package ru.zenrenix.www.standout;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.consts.StandOutFlags;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class StandOutMessage extends StandOutWindow {
	//~ Поля ==========================================================================================================
	
	private int delay = 0;
	private          int    windowId;
	private          String title  = "";
	private          Window window;
	/**
	 * Single timer for this service; it works on the window and windowId last stored by
	 * onReceiveData and onShow.
	 */
	private          EverySecTimer timer = new EverySecTimer() {
		@Override
		public void onTick() {
			delay--;
			setTextInView((TextView) window.findViewById(R.id.tv_title), getTitle());
			
			// With delay 3 the title first shows (3), then (2), (1) and no suffix at 0. The window
			// closes on the fourth tick, where delay becomes -1.
			if (delay < 0) {
				StandOutMessage.this.close(windowId);
			}
		}
	};
	
	//~ Методы ========================================================================================================
	
	private String getTitle() {
		// The suffix appears only while delay is positive; title Notice with delay 5 gives Notice
		// (5).
		return title + ((delay > 0) ? " (" + delay + ")" : "");
	}
	
	@Override
	public int getAppIcon() {
		return R.drawable.icon;
	}
	
	@Override
	public String getAppName() {
		return getString(R.string.app_name);
	}
	
	@Override
	public void createView(final int id, final FrameLayout frame) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.getContext().setTheme(Preferences.getTheme());
		inflater.inflate(R.layout.stand_out_message, frame, true);
	}
	
	@Override
	public StandOutLayoutParams getParams(final int id, final Window window) {
		return new StandOutLayoutParams(id, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public int getFlags(final int id) {
		return super.getFlags(id)
				| StandOutFlags.FLAG_WINDOW_FOCUSABLE_DISABLE
				| StandOutFlags.FLAG_WINDOW_NOTIFICATION_DISABLE;
	}
	
	@Override
	public void onReceiveData(final int id,
							  final int requestCode,
							  final Bundle data,
							  final Class<? extends StandOutWindow> fromCls,
							  final int fromId) {
		super.onReceiveData(id, requestCode, data, fromCls, fromId);
		window = getWindow(id);
		
		if (data != null && window != null) {
			String text = data.getString("text");
			title = data.containsKey("title") ? data.getString("title") : "";
			delay = data.getInt("delay", 0);
			// Stopping first means a new message restarts the countdown instead of running a
			// second one; a delay of 0, or no delay key, leaves the timer stopped.
			timer.stop();
			
			if (delay > 0) {
				timer.start();
			}
			
			setMessage(window, getTitle(), text);
		}
	}
	
	@Override
	public boolean onShow(final int id, final Window window) {
		this.windowId = id;
		configureButtons(id, window);
		return false;
	}
	
	@Override
	public boolean onClose(final int id, final Window window) {
		timer.stop();
		return super.onClose(id, window);
	}
	
	protected void setMessage(Window window, String title, String text) {
		setTextInView((TextView) window.findViewById(R.id.tv_title), title);
		setTextInView((TextView) window.findViewById(R.id.tv_text), text);
	}
	
	private void setTextInView(TextView view, String title) {
		if (view != null) {
			// setText is skipped when the text is unchanged, since the timer calls this every
			// second with mostly the same title.
			if (!view.getText().equals(title)) {
				view.setText(title);
			}
			
			// An empty or null value hides the view, so a message without a title shows only its
			// text.
			view.setVisibility(Utils.isEmpty(title) ? View.GONE : View.VISIBLE);
		}
	}
	
	protected void configureButtons(final int id, Window window) {
		// A layout lacking one of the buttons throws here; the error is logged so the window still
		// shows.
		try {
			window.findViewById(R.id.btn_tmdriver)
				  .setOnClickListener(new View.OnClickListener() {
					  @Override
					  public void onClick(View v) {
						  Core.showTMDriver();
						  close(id);
					  }
				  });
			window.findViewById(R.id.btn_close)
				  .setOnClickListener(new View.OnClickListener() {
					  @Override
					  public void onClick(View v) {
						  close(id);
					  }
				  });
		} catch (Exception e) {
			Logger.error(e);
		}
	}
}
