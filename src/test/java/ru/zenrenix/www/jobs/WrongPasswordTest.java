/*
 * Logs in as 1001 with password 0000, which the server rejects. The park list's status line must
 * show the authorisation error, and the dispatch log must hold the auth error line. After a
 * further run of the host, the shift button must still be absent and no "<- 1001" line may appear
 * in the dispatch log.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.ui.ParkListAct;

/** Job: a wrong password: the server's auth error (uni 26) shows on the park list's status line; the app stays off line. */
@RunWith(RobolectricTestRunner.class)
public class WrongPasswordTest {
    @Test
    public void showsTheAuthErrorAndStaysOffLine() throws Exception {
        AppHost host = AppHost.start("1001", "0000");
        host.waitForScreen(ParkListAct.class, 20000);
        host.waitFor("the auth error", 20000, () -> AppHost.describe(host.top())
                .contains("[Нет соединения\nОшибка авторизации.\nНеверный логин или пароль]"));
        assertNotNull(host.dispatch.await("login 1001 auth error 1", 1000));
        host.run(3000);
        assertFalse(AppHost.describe(host.top()).contains("Начать смену"));
        assertFalse(host.dispatch.received().toString().contains("<- 1001"));
    }
}
