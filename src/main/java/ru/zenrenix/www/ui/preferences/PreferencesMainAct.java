/*
 * Connection settings screen. The address and port items exist only when build resources enable
 * them, so update looks them up through a null-tolerant helper. The password dialog's text is
 * never persisted by the preference framework: a change listener hands it to
 * Preferences.setPassword and vetoes the raw value. The summary then reports only whether a
 * non-zero hash is stored.
 */
package ru.zenrenix.www.ui.preferences;

import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Utils;

/**
 * Connection settings: login, password, car id and, where the build allows, address and port.
 */
public class PreferencesMainAct extends CommonPreferencesAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_main);

		// Build-time boolean resources decide whether the address and port items are on this
		// screen at all.
		if (getResources().getBoolean(R.bool.is_available_address)) {
			addPreferencesFromResource(R.xml.preferences_address);
		}

		if (getResources().getBoolean(R.bool.is_available_port)) {
			addPreferencesFromResource(R.xml.preferences_port);
		}
	}

	@Override
	protected void setViewControls() {
		// Only the hash is stored (it is what connect sends); the plain text is not kept.
		findPreference("password").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Preferences.setPassword((String) newValue);
				// Returning false keeps the preference framework from saving the typed text under
				// the password key.
				return false;
			}
		});
	}

	@Override
	protected void update() {
		showValues("login", "carid");
		// Reads the stored hash: any non-zero value shows the entered text, while zero or an
		// absent key shows the empty one.
		findPreference("password").setSummary(Preferences.getInt("passwordHash", 0) != 0 ? R.string.s_password_is_entered : R.string.s_password_is_empty);
		setEnteredSummary("address", R.string.pref_adres_is_entered);
		setEnteredSummary("port", R.string.pref_port_is_entered);
	}

	private void setEnteredSummary(String key, int resId) {
		Preference preference = findPreference(key);
		// The preference is null when the build resources left this item out, and then nothing is
		// set.
		if (preference != null) {
			// Only whether a value is set is shown, never the address or port itself; an empty
			// stored string clears the summary.
			preference.setSummary(Utils.isEmpty(Preferences.getString(key, "")) ? "" : getString(resId));
		}
	}

	public static boolean show(Context context) {
		return show(context, PreferencesMainAct.class);
	}
}
