package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.dispatch.DispatchServer;
import ru.zenrenix.www.AppHost;

/** Job 26: a GPS fix of the phone reaches the dispatch server (uni 127, sent every 15 s) with its speed. */
@RunWith(RobolectricTestRunner.class)
public class GpsPositionTest {
    @Test
    public void positionReachesTheServer() throws Exception {
        AppHost host = AppHost.start("1001", "1234");
        host.waitFor("logged in", 20000, () -> AppHost.describe(host.top()).contains("Нет смены"));
        LocationManager gps = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(55.7512);
        fix.setLongitude(37.6184);
        fix.setSpeed(10);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).simulateLocation(fix);
        DispatchServer.Driver driver = host.dispatch.driver(1001);
        host.waitFor("the position at the server", 40000, () -> driver.lat != 0);
        assertEquals(55.7512f, driver.lat, 0);
        assertEquals(37.6184f, driver.lon, 0);
        assertEquals(36f, driver.speed, 0.001f);
    }
}
