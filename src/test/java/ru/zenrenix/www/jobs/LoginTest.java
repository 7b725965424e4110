/*
 * Starts the app with login 1001 and password 1234 and waits for the park list in its off-shift
 * state. It then checks that the server logged the login answer. Last, it waits for the web
 * service to register the push token under this device's id.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.google.firebase.iid.FirebaseInstanceId;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.fcm.FCMManager;
import ru.zenrenix.www.ui.ParkListAct;

/** Job 1: the app starts, logs in with the settings' login and password and shows the parks. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void logsInAndShowsTheParks() throws Exception {
        AppHost host = AppHost.start("1001", "1234");
        host.dispatch.echo = true;
        host.waitForScreen(ParkListAct.class, 20000);
        host.waitFor("logged in, off shift", 20000, () -> AppHost.describe(host.top()).contains("Нет смены"));
        assertTrue(host.dispatch.received().contains("<- ? old 4 login 1001 ok"));
        String device = FCMManager.getInstance().getDeviceId(RuntimeEnvironment.getApplication()); // push registration after the token
        // The registered token must be the one Firebase holds for this app, looked up in the web
        // service's device map by the device id.
        host.waitFor("the push registration", 20000, () -> FirebaseInstanceId.getInstance().getToken().equals(host.web.devices().get(device)));
        // Prints the last screen's description to the test output.
        System.out.println(AppHost.describe(host.top()));
    }
}
