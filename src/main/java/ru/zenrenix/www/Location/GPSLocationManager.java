/*
 * Collects positions from one of two location sources, filters them, and passes them to the
 * taximeter data, a map overlay consumer and the server. connect picks the Google API source or
 * the standard LocationManager source. It rebuilds the source when location preferences change,
 * and falls back to the standard source when the Google source fails. Two timers, built with the
 * 15 s and 30 s periods, share the wasNewLocation and lastLocation fields with onLocationChanged.
 * One sends the last position to the server; the other clears it when no fix was accepted in its
 * period and plays loss and recovery sounds.
 */
package ru.zenrenix.www.Location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.EverySecTimer;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.interfaces.ChangeLocationListener;
import ru.zenrenix.www.media.SoundEvents;
import ru.zenrenix.www.media.SoundWrapper;
import ru.zenrenix.www.service.TaximeterData;

public class GPSLocationManager implements ChangeLocationListener, IMyLocationProvider {

    /**
     * Fixes whose reported accuracy radius, in meters, is larger than this are dropped in
     * onLocationChanged.
     */
    private final static int RANGE_ACCURACY = 1000;
    private final static int SEND_GPS_TIME = 15 * 1000;//мс
    private final static int LOSE_LOCATION_TIME = 30 * 1000;//мс

    private TaximeterData taximeterData;

    private Context context;

    private IMyLocationConsumer iMyLocationConsumer;
    private int usedSatellitesCount = 0;

    private Location lastTaximeterLocation;
    private Location lastLocation;

    private CommonLocationListener locationListener;

    private boolean wasNewLocation = false;
    private boolean needSoundNewLoacation = true;

    /**
     * Runs only if 30 s pass after the loss tick posted message 0 without a new fix removing it.
     * The loss sound therefore comes about one period after position loss was noticed, and it also
     * arms the next recovery sound.
     */
    private Handler loseLocationHandler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            needSoundNewLoacation = true;
            SoundWrapper.getInstance().playEvent(SoundEvents.LoseLocation);
        }
    };


    public GPSLocationManager(final Context context, final TaximeterData taximeterData){

        this.context = context;
        this.taximeterData = taximeterData;

        new EverySecTimer(SEND_GPS_TIME) {

            @Override
            public void onTick() {
                // With an active order, a network fix is sent only if the server allows network
                // positions in the taximeter. With no order, or no fix yet, sending is attempted,
                // and sendLocationInServer skips it when there are no coordinates.
                if (lastLocation != null &&  taximeterData.isExistOrder()) {
                    if (isCanUseLocationInOrder(lastLocation)) {
                        sendLocationInServer();
                    }
                } else
                    sendLocationInServer();
            }

        }.start();

        new EverySecTimer(LOSE_LOCATION_TIME) {// timer for new coordinates

            @Override
            public void onTick() {
                // Each accepted fix sets wasNewLocation and this tick resets it, so this branch
                // means at least one fix was accepted since the previous tick.
                if(wasNewLocation) {
                    wasNewLocation = false;

                    if(loseLocationHandler.hasMessages(0))
                        loseLocationHandler.removeMessages(0);

                    if (needSoundNewLoacation) {
                        needSoundNewLoacation = false;
                        SoundWrapper.getInstance().playEvent(SoundEvents.NewLocation);
                    }
                } else {
                    // Passing null as the new location tells the taximeter the position is lost.
                    if (taximeterData != null) {
                        taximeterData.updateLocation(lastLocation, null);
                    }

                    // The message is posted only while a position was still held. lastLocation is
                    // null on later empty ticks, so they don't queue more loss messages.
                    if(lastLocation != null)
                        loseLocationHandler.sendEmptyMessageDelayed(0, LOSE_LOCATION_TIME);

                    lastLocation = null;
                }
            }
        }.start();

        Preferences.setLocationPrefWasChangedHandler(new Handler(){
            @Override
            public void handleMessage(Message msg) {
                connect();
            }
        });

        connect();
    }

    public float getLat() {
        return (lastLocation == null ? 0 : (float)lastLocation.getLatitude());
    }

    public float getLon() {
        return (lastLocation == null ? 0 : (float)lastLocation.getLongitude());
    }

    public GeoPoint getGeoPoint(){
        return (lastLocation == null ? new GeoPoint(0,0) : new GeoPoint(lastLocation));
    }

    /**
     * A fix exactly on the equator or the prime meridian also counts as missing, because 0 is the
     * value used for absence.
     */
    public boolean isExistCoord(){
        return (getLat() != 0 && getLon() != 0);
    }

    /**
     * Maps the active source and fix to the code sent to the server. For example, the Google
     * source with 2 satellites in use gives googleApiUnknown (4), and with 3 or more it gives
     * googleApiGPS (3).
     */
    private LocationProvider getProvider() {
        return locationListener instanceof StandartLocationService && isNetworkProvider(lastLocation)
                ? LocationProvider.standardNetwork
                : locationListener instanceof StandartLocationService
                ? LocationProvider.standardGPS
                : (usedSatellitesCount >= 3
                ? LocationProvider.googleApiGPS
                : LocationProvider.googleApiUnknown);
    }

    /**
     * The map consumer receives every fix first. Fixes are then dropped when GPS is disabled, when
     * a network fix isn't allowed by the server settings, when accuracy exceeds 1000 m, or when a
     * network fix arrives while 3 or more satellites are in the fix.
     */
    @Override
    public void onLocationChanged(Location location, boolean gpsProviderEnabled) {

        if(iMyLocationConsumer != null)
            iMyLocationConsumer.onLocationChanged(location, GPSLocationManager.this);

        if(!gpsProviderEnabled) return;

        if(isNetworkProvider(location) && !ServerSettings.isUseAGPS())
            return;

        if(location != null && location.getAccuracy() > RANGE_ACCURACY)
            return;

        if(isNetworkProvider(location) && usedSatellitesCount >= 3)
            return;

        wasNewLocation = true;

        // A null fix also takes this branch, because isNetworkProvider(null) is false. The
        // taximeter then receives the previous fix paired with null, and the stored previous fix
        // is cleared.
        if (taximeterData != null && isCanUseLocationInOrder(location)) {
            taximeterData.updateLocation(lastTaximeterLocation, location);
            // The taximeter always gets the previous taximeter fix together with the new one, so
            // consecutive fixes reach it as pairs.
            lastTaximeterLocation = location;
        }
        else if(taximeterData != null && location == null) {
            taximeterData.updateLocation(lastTaximeterLocation, null);
            lastTaximeterLocation = null;
        }

        lastLocation = location;
    }

    @Override
    public void onChangedSatellitesCount(int satellitesCount) {
        usedSatellitesCount = satellitesCount;
        taximeterData.setSatellitesCount(satellitesCount);
    }

    @Override
    public void onConnectionFailed(boolean needUpdateGoogleService) {
        if(needUpdateGoogleService)
            Core.needUpdateGoogleService = true;
        else
            connectAfterFailed();
    }

    @Override
    public boolean startLocationProvider(IMyLocationConsumer myLocationConsumer) {
        iMyLocationConsumer = myLocationConsumer;

        return true;
    }

    @Override
    public void stopLocationProvider() {
        iMyLocationConsumer = null;
    }

    @Override
    public Location getLastKnownLocation() {
        return lastLocation;
    }

    /**
     * The current source is torn down first, so only one source stays registered with the system.
     * The Google source is chosen only on API 15 or later with the preference on.
     */
    private void connect() {
        disconnect();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Preferences.isUseGoogleService())
            locationListener = new MyGoogleApiService(context, this);
        else
            locationListener = new StandartLocationService(context, this);

        locationListener.connect(context);
    }

    private void connectAfterFailed() {
        disconnect();

        locationListener = new StandartLocationService(context, this);
        locationListener.connect(context);
    }

    private void disconnect() {
        if(locationListener != null) {
            locationListener.destroy();
            locationListener = null;
        }
    }

    private void sendLocationInServer() {
        if (isExistCoord()) {
            // Location speed is in meters per second and 3.6 converts it to km/h; for example, 10
            // m/s is sent as 36.
            Network.getInstance().sendGPS((float) lastLocation.getLongitude(),
                    (float) lastLocation.getLatitude(), (float) (lastLocation.getSpeed() * 3.6),
                    getProvider().constantValue);
        }
    }

    /**
     * True for GPS and null fixes; a network fix passes only if the server setting allows it in
     * the taximeter.
     */
    private boolean isCanUseLocationInOrder(Location location){
        return !isNetworkProvider(location) || (isNetworkProvider(location) && ServerSettings.isUseAGPSInTaximeter());
    }

    private boolean isNetworkProvider(Location location){
        return location != null && LocationManager.NETWORK_PROVIDER.equals(location.getProvider());
    }

    /**
     * The byte values are the provider codes passed to sendGPS.
     */
    private enum LocationProvider{
        standardGPS((byte)1),//провайдер LocationService, используется gps
        standardNetwork((byte) 2),//провайдер LocationService, используется сеть
        googleApiGPS((byte) 3),//провайдер Google API, используется gps
        googleApiUnknown((byte) 4);//Используются Google GPS/Network

        byte constantValue;

        LocationProvider(byte value) {
            this.constantValue = value;
        }
    }
}
