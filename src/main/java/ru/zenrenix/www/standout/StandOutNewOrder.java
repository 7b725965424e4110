/*
 * Floating window that announces a new order or a queued order. It shows a caption, the order
 * text, a refuse button labelled with the remaining time, and a button that opens the main screen.
 * onReceiveData copies each bundle's caption, text, queue flag and order id into the views and
 * fields. onShow wires the buttons, whose listeners read orderId and newOrderInQueue only when
 * tapped, so refusing uses the values from the latest bundle. Each key is applied only if present,
 * so a partial bundle leaves the other views as they were.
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
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.consts.StandOutFlags;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.view.ImgButton;

public class StandOutNewOrder extends StandOutWindow {
	//~ Поля ==========================================================================================================
	
	private int     orderId = 0;
	private boolean newOrderInQueue = false;
	
	//~ Методы ========================================================================================================
	
	@Override
	public int getAppIcon() {
		return R.drawable.border_men;
	}
	
	@Override
	public String getAppName() {
		return getString(R.string.app_name);
	}
	
	@Override
	public void createView(final int id, final FrameLayout frame) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.getContext().setTheme(Preferences.getTheme());
		inflater.inflate(R.layout.stand_out_new_order, frame, true);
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
		
		if (data != null) {
			Window window = getWindow(id);
			
			if (window != null) {
				TextView tvCaption = (TextView) window.findViewById(R.id.tv_caption);
				TextView tvText = (TextView) window.findViewById(R.id.tv_text);
				ImgButton btnRefuse = (ImgButton) window.findViewById(R.id.btn_refuse);
				
				// Text is replaced only when it differs, because the same caption and order text
				// are resent on every timer tick.
				if (tvCaption != null &&
						data.containsKey("caption") &&
							! tvCaption.getText().equals(data.getString("caption"))) {
					tvCaption.setText(data.getString("caption"));
				}
				
				if (tvText != null &&
						data.containsKey("text") &&
							! tvText.getText().equals(data.getString("text"))) {
					tvText.setText(data.getString("text"));
				}
				
				if (data.containsKey("newOrderInQueue")) {
					newOrderInQueue = data.getBoolean("newOrderInQueue");
				}
				
				// Order id, enabled state and label change only when both timeSec and orderId are
				// present.
				if (btnRefuse != null && data.containsKey("timeSec") && data.containsKey("orderId")) {
					orderId = data.getInt("orderId", 0);
					// Refuse is disabled when the order equals Core.sDriverCancelOrderId, unless
					// it is a queued order. For example, orderId 42 with sDriverCancelOrderId 42
					// and not queued disables it, while queued it stays enabled.
					btnRefuse.setEnabled((Core.sDriverCancelOrderId != orderId || newOrderInQueue));
					
					int timeSec = data.getInt("timeSec", 0);
					// The remaining seconds are turned into the button label by
					// Orders.timeSecToStrForRefuse.
					btnRefuse.setText(Orders.timeSecToStrForRefuse(this, timeSec));
				}
			}
		}
	}
	
	@Override
	public boolean onShow(final int id, final Window window) {
		try {
			ImgButton btnRefuse = (ImgButton) window.findViewById(R.id.btn_refuse);
			
			if (btnRefuse != null) {
				btnRefuse.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Cancels with the order id and queue flag from the latest bundle, then
						// closes this window.
						Core.cancelOrder(orderId, false, newOrderInQueue);
						close(id);
					}
				});
			}
			
			ImgButton btnMyOrder = (ImgButton) window.findViewById(R.id.btn_my_order);
			
			if (btnMyOrder != null) {
				btnMyOrder.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Core.showTMDriver();
						close(id);
					}
				});
			}
		} catch (Exception e) {
			// A button of the wrong view type is logged, and the parent's onShow still runs.
			Logger.error(e);
		}
		
		return super.onShow(id, window);
	}
}
