/*
 * Base for location sources: the constructor gets the system LocationManager and registers itself
 * as a GPS status listener. Each satellite-status event counts the satellites used in the current
 * fix and reports that count to the ChangeLocationListener. Subclasses supply connect, which the
 * owner calls after construction to start location updates. destroy unregisters the status
 * listener and must be called before an instance is dropped, or it stays registered.
 */
package ru.zenrenix.www.Location;

import android.content.Context;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.support.annotation.NonNull;

import ru.zenrenix.www.interfaces.ChangeLocationListener;

abstract class CommonLocationListener implements GpsStatus.Listener{

    ChangeLocationListener changeLocationListener;
    LocationManager locationManager;

    abstract protected void connect(@NonNull Context context);

    CommonLocationListener(@NonNull Context context, @NonNull ChangeLocationListener changeLocationListener){
        this.changeLocationListener = changeLocationListener;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        locationManager.addGpsStatusListener(this);
    }

    /**
     * Returns false instead of throwing once a subclass has cleared locationManager in destroy.
     */
    boolean isGPSProviderEnabled() {
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    public void onGpsStatusChanged(int status) {
        // Start, stop and first-fix events are ignored; only satellite updates produce a count.
        if (status == GpsStatus.GPS_EVENT_SATELLITE_STATUS) {

            int usedSatellitesCount = 0;
            Iterable<GpsSatellite> list = locationManager.getGpsStatus(null).getSatellites();
            for (GpsSatellite satellite : list) {
                if (satellite.usedInFix())
                    usedSatellitesCount++;
            }
            changeLocationListener.onChangedSatellitesCount(usedSatellitesCount);
        }
    }

    public void destroy(){
        locationManager.removeGpsStatusListener(this);
    }
}
