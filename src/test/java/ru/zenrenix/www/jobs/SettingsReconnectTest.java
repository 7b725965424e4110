/*
 * Opens the main settings from the park list's menu and types a new login and password into their
 * dialogs. It then closes the screen and waits for the server to log a successful login as 1002.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;
import static ru.zenrenix.www.jobs.Steps.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.ui.preferences.PreferencesAct;
import ru.zenrenix.www.ui.preferences.PreferencesMainAct;

/** Job 18: the driver changes the login and password in the settings; on leaving them the app reconnects as the new driver. */
@RunWith(RobolectricTestRunner.class)
public class SettingsReconnectTest {
    @Test
    public void changedLoginReconnects() throws Exception {
        AppHost host = start();
        menu(host, "Настройки");
        // The pump lets the main settings screen open before the wait picks it up as the top
        // screen.
        clickPreference(host.waitForScreen(PreferencesAct.class, WAIT), "preferences_main");
        host.pump();
        PreferencesMainAct main = host.waitForScreen(PreferencesMainAct.class, WAIT);
        clickPreference(main, "login");
        enter(host, "1002");
        clickPreference(main, "password");
        enter(host, "1234");
        // Leaving the settings screen is what the reconnect hangs on, so the screen is finished
        // before the server's log is awaited. The pump runs the app's work for the closed screen.
        main.finish();
        host.pump();
        assertNotNull(host.dispatch.await("login 1002 ok", WAIT));
    }
}
