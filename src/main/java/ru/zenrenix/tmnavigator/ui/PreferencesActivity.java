/*
 * Settings screen loaded from the nav_preferences XML, built on CommonPreferencesAct through its
 * setViewControls and update hooks. When the custom tile host string resource is non-empty, the
 * map type choice is disabled and labelled as custom. Otherwise its summary shows the selected
 * entry. The "openGPS" item opens the system location settings.
 */
package ru.zenrenix.tmnavigator.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;

import ru.taxi.zvezda.R;
import ru.zenrenix.www.ui.preferences.CommonPreferencesAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class PreferencesActivity extends CommonPreferencesAct {
	
	@Override
	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.nav_preferences);
	}

	@Override
	protected void setViewControls() {	
		String customUrlTile = getString(R.string.custom_tile_host);
		
		if (!Utils.isEmpty(customUrlTile)){
			// A configured custom tile host takes the place of the map type, so the list is
			// locked.
			findPreference("mapType").setEnabled(false);
			findPreference("mapType").setSummary(R.string.nav_str_custom);
		}
		
		findPreference("openGPS").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){			
			@Override
			public boolean onPreferenceClick(Preference pPreference) {	
				try{
					startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				} catch (ActivityNotFoundException e){
					Logger.error(e);
				}			
				return true;
			}			
		});		
	}	

	@Override
	protected void update() {
		String customUrlTile = getString(R.string.custom_tile_host);
		ListPreference mapType = (ListPreference) findPreference("mapType");
		// Skipped when a custom host is set, so the custom summary set in setViewControls stays.
		if (Utils.isEmpty(customUrlTile))
			mapType.setSummary(mapType.getEntry());		
	}	
}
