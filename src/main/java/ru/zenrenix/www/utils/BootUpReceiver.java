/*
 * Reopens the app's main screen after the device finishes booting, but only when the default
 * shared preferences hold restartTMDriver set to true.
 */
package ru.zenrenix.www.utils;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootUpReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			if (intent.getAction() != null &&
				context != null &&
				intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
		        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		        // The flag defaults to false, so nothing starts unless it was saved earlier.
		        if (sp.getBoolean("restartTMDriver", false)) {
		        	// Reuses the received boot intent, retargeted at the activity. NEW_TASK is
		        	// required because a receiver's context has no activity task to start into.
		        	intent.setClassName(context.getPackageName(), "ru.zenrenix.www.ui.MainAct").
		        	addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).
		        	addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).
		        	addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		            context.startActivity(intent);
		        }
			}
		} catch (ActivityNotFoundException e) {
			Logger.error(e);
		}
	}
}
