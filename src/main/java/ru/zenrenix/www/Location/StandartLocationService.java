/*
 * Standard location source. After construction, connect subscribes to both the GPS and network
 * providers with zero minimum time and distance. Each fix is forwarded to the
 * ChangeLocationListener together with whether GPS is currently enabled, and satellite counts come
 * from the base class. destroy removes the status listener and the location updates and then
 * clears the manager, so each instance serves a single connection; GPSLocationManager builds a new
 * one on each connect.
 */
package ru.zenrenix.www.Location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;

import ru.zenrenix.www.interfaces.ChangeLocationListener;
import ru.zenrenix.www.utils.Logger;

class StandartLocationService extends CommonLocationListener implements LocationListener{

    StandartLocationService(@NonNull Context context, @NonNull ChangeLocationListener changeLocationListener){
        super(context, changeLocationListener);
    }

    @Override
    protected void connect(@NonNull Context context) {
        // A failure of either request, such as a SecurityException, is only logged. Because both
        // requests share one try, a failure on the GPS request also skips the network request.
        try {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        changeLocationListener.onLocationChanged(location, isGPSProviderEnabled());
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.info("onProviderEnabled " + provider);
    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void destroy(){
        super.destroy();
        locationManager.removeUpdates(this);
        locationManager = null;
    }
}
