/*
 * Location source whose connect attempt never starts updates and only reports failure to the
 * change listener.
 */
package ru.zenrenix.www.Location;

import android.content.Context;
import android.support.annotation.NonNull;

import ru.zenrenix.www.interfaces.ChangeLocationListener;
import ru.zenrenix.www.utils.Logger;

/**
 * The fused location of Google Play services. The build has no Play services, so the connection
 * fails as on a phone without them, and GPSLocationManager falls back to StandartLocationService.
 */
class MyGoogleApiService extends CommonLocationListener {

    MyGoogleApiService(@NonNull Context context, @NonNull ChangeLocationListener changeLocationListener) {
        super(context, changeLocationListener);
    }

    @Override
    protected void connect(@NonNull Context context) {
        Logger.info("MyGoogleApiService: Google Play services not available");
        // Reported on every connect call, so no location ever comes from this class.
        changeLocationListener.onConnectionFailed(false);
    }
}
