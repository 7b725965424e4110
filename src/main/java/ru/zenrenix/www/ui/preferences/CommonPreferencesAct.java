/*
 * Shared lifecycle of the settings screens. onCreate applies the stored theme and the
 * keep-screen-on option, and onPostCreate calls the subclass's setViewControls once its preference
 * XML is in place. While the screen is resumed, a handler registered with Preferences turns each
 * change notice into a call to update; onPause removes the handler and reports the close.
 * Subclasses supply the two abstract methods and open themselves through the protected static
 * show.
 */
package ru.zenrenix.www.ui.preferences;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.WindowManager;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.utils.Logger;

/**
 * Base of the settings screens. Subclasses add their XML in onCreate; setViewControls runs after
 * that, update on resume and on every preference change.
 */
public abstract class CommonPreferencesAct extends PreferenceActivity {

	/**
	 * The message's content is ignored, so any message means refresh. The handler is registered
	 * with Preferences only between onResume and onPause.
	 */
	private final Handler changeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			update();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the window and views created afterwards take this theme.
		setTheme(Preferences.getTheme());
		super.onCreate(savedInstanceState);

		if (Preferences.getNoScreenTimeout()) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setViewControls();
	}

	@Override
	protected void onResume() {
		super.onResume();
		Preferences.setChangeHandler(changeHandler);
		update();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Preferences.setChangeHandler(null);
		// Reconnects when the connection settings were changed.
		Preferences.preferencesWasClosed();
	}

	protected abstract void setViewControls();

	protected abstract void update();

	/**
	 * Shows each preference's value (a list's entry) as its summary.
	 */
	protected void showValues(String... keys) {
		// Keys that findPreference cannot find (null) and preference types other than list and
		// text are skipped.
		for (String key : keys) {
			Preference preference = findPreference(key);
			if (preference instanceof ListPreference) {
				preference.setSummary(((ListPreference) preference).getEntry());
			} else if (preference instanceof EditTextPreference) {
				preference.setSummary(((EditTextPreference) preference).getText());
			}
		}
	}

	/**
	 * Returns true once startActivity has returned, and false only when no activity matches the
	 * intent, which is logged.
	 */
	protected static boolean show(Context context, Class<? extends CommonPreferencesAct> cls) {
		boolean result = false;
		try {
			context.startActivity(new Intent(context, cls));
			result = true;
		} catch (ActivityNotFoundException e) {
			Logger.error(e);
		}
		return result;
	}
}
