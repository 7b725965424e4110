/*
 * Draggable floating taximeter badge whose background colour shows the meter state and whose label
 * shows the current sum. The requestCode of each data delivery picks a TaximeterStateWindowEnum
 * member, and that member's colour resource tints the layout. The bundle's text key fills the
 * label. The position is read from Preferences when the window is laid out and written back on
 * close, so the badge reopens where it was last dragged. Tapping it opens the main screen.
 */
package ru.zenrenix.www.standout;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.consts.StandOutFlags;
import ru.zenrenix.www.utils.Logger;

public class StandOutTaximeter extends StandOutWindow {
	//~ Методы ========================================================================================================
	
	@Override
	public String getAppName() {
		return getString(R.string.app_name);
	}
	
	@Override
	public int getAppIcon() {
		return R.drawable.icon;
	}
	
	@Override
	public void createView(final int id, final FrameLayout frame) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		inflater.inflate(R.layout.stand_out_taximeter, frame, true);
	}
	
	@Override
	public StandOutLayoutParams getParams(final int id, final Window window) {
		// Uses the same two keys that onClose writes; with nothing saved, x falls back to
		// Integer.MIN_VALUE and y to 0.
		return new StandOutLayoutParams(id, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Preferences.getInt("StandOutTaximeter.x", Integer.MIN_VALUE),
				Preferences.getInt("StandOutTaximeter.y", 0));
	}
	
	@Override
	public int getFlags(final int id) {
		// Body dragging is added, and the drop-down, focus and notification features are disabled
		// on top of the base flags.
		return super.getFlags(id)
				| StandOutFlags.FLAG_BODY_MOVE_ENABLE
				| StandOutFlags.FLAG_ADD_FUNCTIONALITY_DROP_DOWN_DISABLE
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
		
		Window window = getWindow(id);
		
		if (data != null && window != null) {
			// requestCode carries the meter state: 0 start, 1 stop, 2 pause, and any other value
			// falls back to start.
			setColorInLayout(window, TaximeterStateWindowEnum.parseOf(requestCode).getColor());
			setText(window, data.getString("text"));
		}
	}
	
	@Override
	public void onTap(final int id, final Window window, final View view, final MotionEvent event) {
		Core.showTMDriver();
	}
	
	@Override
	public boolean onClose(final int id, final Window window) {
		try {
			// Saving originalParams keeps the dragged position for the next getParams; an error
			// here is logged and the close goes on.
			Preferences.setValue("StandOutTaximeter.x", window.originalParams.x);
			Preferences.setValue("StandOutTaximeter.y", window.originalParams.y);
		} catch (Exception e) {
			Logger.error(e);
		}
		
		return super.onClose(id, window);
	}
	
	private void setColorInLayout(Window window, int idColor) {
		View layout = window.findViewById(R.id.layout);
		
		if (layout != null) {
			// idColor is a resource id, so it is resolved to an actual colour value before
			// painting.
			layout.setBackgroundColor(getResources().getColor(idColor));
		}
	}
	
	private void setText(Window window, String text) {
		TextView tvText = (TextView) window.findViewById(R.id.tv_text);
		
		if (tvText != null) {
			// With no text key this sets null, which a TextView shows as empty.
			tvText.setText(text);
		}
	}
	
	//~ Внутренние классы =============================================================================================
	
	public enum TaximeterStateWindowEnum {
		//~ Статические поля/инициализаторы ===========================================================================
		
		start(0, R.color.c_translucent_green),
		stop(1, R.color.c_translucent_yelloo),
		pause(2, R.color.c_translucent_red);
		
		//~ Поля ======================================================================================================
		
		private int number;
		/**
		 * Colour resource id, not a colour value; setColorInLayout resolves it.
		 */
		private int color;
		
		//~ Конструкторы ==============================================================================================
		
		TaximeterStateWindowEnum(int number, int color) {
			this.number = number;
			this.color = color;
		}
		
		//~ Методы ====================================================================================================
		
		public static TaximeterStateWindowEnum parseOf(int v) {
			// Linear search over the three members by number; an unmatched value returns start
			// rather than null.
			for (TaximeterStateWindowEnum tswe : values()) {
				if (tswe.number == v) {
					return tswe;
				}
			}
			
			return start;
		}
		
		public int getNumber() {
			return number;
		}
		
		public int getColor() {
			return color;
		}
	}
}
