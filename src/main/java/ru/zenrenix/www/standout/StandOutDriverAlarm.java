/*
 * Floating alarm window built on the message window. It inflates its own layout and fills itself
 * from a driver alarm bundle, keeping the parent's flags, timer and close handling. Each bundle
 * goes through the parent's handling first. It is then parsed into DriverAlarmInfo, whose text and
 * phone fill the message and the call button, and the parent's button wiring is applied again for
 * the new view set.
 */
package ru.zenrenix.www.standout;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class StandOutDriverAlarm extends StandOutMessage {
	//~ Методы ========================================================================================================
	
	@Override
	public void createView(final int id, final FrameLayout frame) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.getContext().setTheme(Preferences.getTheme());
		inflater.inflate(R.layout.stand_out_driver_alarm, frame, true);
	}
	
	@Override
	public void onReceiveData(final int id,
							  final int requestCode,
							  final Bundle data,
							  final Class<? extends StandOutWindow> fromCls,
							  final int fromId) {
		// The parent stores the window and reads its own keys (text, title, delay) before this
		// override replaces the shown title and text.
		super.onReceiveData(id, requestCode, data, fromCls, fromId);
		Window window = getWindow(id);
		
		if (data != null && window != null) {
			try {
				TMDriverClasses.DriverAlarmInfo driverAlarmInfo = new TMDriverClasses.DriverAlarmInfo(data);
				
				setMessage(window, getString(R.string.s_header_alarm), driverAlarmInfo.getText(this));
				setCallDriverButton(id, window, driverAlarmInfo.driverPhone);
				configureButtons(id, window);
			} catch (Exception e) {
				Logger.error(e);
			}
		}
	}
	
	private void setCallDriverButton(final int id, Window window, final String phone) {
		// An empty phone hides the call button, so an alarm without a number offers only the
		// inherited buttons.
		window.findViewById(R.id.btn_call_driver).setVisibility(Utils.isEmpty(phone) ? View.GONE : View.VISIBLE);
		
		window.findViewById(R.id.btn_call_driver).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Core.makeCall(phone);
				// The overlay is closed right after the call is placed.
				close(id);
			}
		});
	}
}
