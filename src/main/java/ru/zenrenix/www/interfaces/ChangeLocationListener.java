/*
 * Callbacks for location updates: a new fix with the GPS provider state, a change in the satellite
 * count, and a connection failure.
 */
package ru.zenrenix.www.interfaces;

import android.location.Location;

public interface ChangeLocationListener {
	void onLocationChanged(Location location, boolean gpsProviderEnabled);

	void onChangedSatellitesCount(int satellitesCount);

	void onConnectionFailed(boolean needUpdateGoogleService);
}
