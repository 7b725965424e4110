/*
 * Checks that with the authBeforeStart preference set, the authorization screen comes up first,
 * and that the login sent to the dispatch server is the one typed into it rather than the one
 * passed to AppHost.start.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;

import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.AuthorizationAct;
import ru.zenrenix.www.ui.ParkListAct;

/** Job: with "authorisation before start" the login screen comes first and logs in with what the driver types. */
@RunWith(RobolectricTestRunner.class)
public class AuthBeforeStartTest {
    @Test
    public void logsInWithTheTypedLogin() throws Exception {
        // The preference is committed synchronously before AppHost.start, so it is already stored
        // when the app launches.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("authBeforeStart", true).commit();
        // These start credentials differ from the typed 1001, so the await at the end passes only
        // if the typed login was the one sent.
        AppHost host = AppHost.start("1002", "0000");
        AuthorizationAct auth = host.waitForScreen(AuthorizationAct.class, 20000);
        ((EditText) auth.findViewById(R.id.editId)).setText("1001");
        ((EditText) auth.findViewById(R.id.editPassword)).setText("1234");
        auth.findViewById(R.id.btnOk).performClick();
        host.waitForScreen(ParkListAct.class, 20000);
        host.waitFor("logged in, off shift", 20000, () -> AppHost.describe(host.top()).contains("Нет смены"));
        // A 1 s wait is enough here, because the park list already showed the off-shift state
        // after login.
        assertNotNull(host.dispatch.await("login 1001 ok", 1000));
    }
}
