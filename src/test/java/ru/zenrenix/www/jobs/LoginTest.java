package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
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
        System.out.println(AppHost.describe(host.top()));
    }
}
