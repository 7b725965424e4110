/*
 * Message settings screen built from one preference XML; its only refreshed summary is the
 * auto-delete time, and it is opened through the static show.
 */
package ru.zenrenix.www.ui.preferences;

import android.content.Context;
import android.os.Bundle;

import ru.zenrenix.www.R;

/**
 * Message settings: auto-delete time.
 */
public class MessagePreferencesAct extends CommonPreferencesAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.message_preferences);
	}

	@Override
	protected void setViewControls() {
	}

	@Override
	protected void update() {
		// This runs on every resume and every change, so the summary follows the chosen list
		// entry.
		showValues("auto_delete_message_time");
	}

	public static boolean show(Context context) {
		return show(context, MessagePreferencesAct.class);
	}
}
