/*
 * Broadcast receiver that asks the server for its time again, but only while the server connection
 * is up; while disconnected it does nothing.
 */
package ru.zenrenix.www.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.zenrenix.www.Network.Network;

/**
 * On a change of the device date, time or time zone the server time delta is stale, so the
 * server time is asked again (answer id 66 sets Core.setServerTimeDelta).
 */
public class ChangeTimeOrDateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Every exception is logged and dropped, so a failure here never leaves the receiver.
		try {
			Logger.info("ChangeTimeOrDateReceiver " + (intent != null ? intent.getAction() : ""));
			if (Network.getInstance().isConnectionServer())
				Network.getInstance().sendServerTimeReq();
		} catch (Exception e) {
			Logger.error(e);
		}
	}
}
