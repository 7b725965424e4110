/*
 * Logs in and gives the phone one GPS fix. It then waits until the dispatch server's record of
 * driver 1001 has a non-zero latitude, and checks the coordinates and speed the server holds.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.dispatch.DispatchServer;
import ru.zenrenix.www.AppHost;

/** Job 26: a GPS fix of the phone reaches the dispatch server (uni 127, sent every 15 s) with its speed. */
@RunWith(RobolectricTestRunner.class)
public class GpsPositionTest {
    @Test
    public void positionReachesTheServer() throws Exception {
        AppHost host = AppHost.start("1001", "1234");
        host.waitFor("logged in", 20000, () -> AppHost.describe(host.top()).contains("Нет смены"));
        host.gps(55.7512, 37.6184, 10);
        DispatchServer.Driver driver = host.dispatch.driver(1001);
        // A latitude of zero means no position yet, so the wait ends at the first report that
        // arrives.
        host.waitFor("the position at the server", 40000, () -> driver.lat != 0);
        assertEquals(55.7512f, driver.lat, 0);
        assertEquals(37.6184f, driver.lon, 0);
        // The fix's speed of 10 arrives as 36, so it is multiplied by 3.6 on its way (10 × 3.6 =
        // 36).
        assertEquals(36f, driver.speed, 0.001f);
    }
}
