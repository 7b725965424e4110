/*
 * Settings screen assembled from four preference XML files, added in the order they appear in one
 * list. update copies the current values of its list and text items into their summaries, and the
 * navigator summary comes from Preferences.
 */
package ru.zenrenix.www.ui.preferences;

import android.content.Context;
import android.os.Bundle;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

/**
 * Functional settings: start-up, location, printer, sounds, navigation and card readers.
 */
public class PreferencesFunctionalAct extends CommonPreferencesAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_functional);
		addPreferencesFromResource(R.xml.sound_preferences);
		addPreferencesFromResource(R.xml.route_preferences);
		addPreferencesFromResource(R.xml.card_reader_preferences);
	}

	@Override
	protected void setViewControls() {
	}

	@Override
	protected void update() {
		showValues("freeOrderShowMessagePeriod", "printerNameForType", "messageSound", "orderSound", "freeOrderSound",
				"refuseSound", "intMessageSound", "soundAlert", "disconnectSound", "loseLocationSound", "newLocationSound",
				"disconnectSoundDelay", "exportNavitelFile", "exportCityGuideFile");
		// The summary is taken from Preferences.getNavigatorApp via toString, not from the
		// preference's own stored value.
		findPreference("routeApp").setSummary(Preferences.getNavigatorApp().toString());
	}

	public static boolean show(Context context) {
		return show(context, PreferencesFunctionalAct.class);
	}
}
