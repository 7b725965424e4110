/*
 * Display settings screen assembled from two XML files. Its update refreshes seven summaries and
 * pushes the stored language to the application object.
 */
package ru.zenrenix.www.ui.preferences;

import android.content.Context;
import android.os.Bundle;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.TMDriverApplication;

/**
 * Interface settings: theme, font, language, screen timeout and the park grid.
 */
public class PreferencesInterfaceAct extends CommonPreferencesAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_interface);
		addPreferencesFromResource(R.xml.park_preferences);
	}

	@Override
	protected void setViewControls() {
	}

	@Override
	protected void update() {
		// update runs on every resume and every change, so setLocalLanguage is called each time,
		// not only when the language item changes.
		showValues("theme", "font", "lang", "portParkRows", "portParkCols", "landParkRows", "landParkCols");
		// Open screens recreate themselves in the new language on resume.
		((TMDriverApplication) getApplication()).setLocalLanguage(Preferences.getLang());
	}

	public static boolean show(Context context) {
		return show(context, PreferencesInterfaceAct.class);
	}
}
