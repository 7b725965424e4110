/*
 * Takes accepted order 5001 through the current-order buttons in order: call request, at place,
 * client absent, then inside. After each tap it waits for the matching line at the dispatch server
 * and for the screen to respond.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static ru.zenrenix.www.jobs.Steps.WAIT;
import static ru.zenrenix.www.jobs.Steps.screen;
import static ru.zenrenix.www.jobs.Steps.tap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.dispatch.DispatchServer;
import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.TaximeterAct;

/** Job 7: the current order: the driver asks to be put through to the client, is at the place, reports the client absent, then the client gets in. */
@RunWith(RobolectricTestRunner.class)
public class CurrentOrderTest {
    @Test
    public void callAtPlaceClientAbsentInside() throws Exception {
        AppHost host = Steps.start();
        Steps.acceptOffer(host, 5001);
        tap(host, R.id.makeCallButton);
        assertNotNull(host.dispatch.await("uni 116 order 5001", WAIT));
        // The toast is the only sign on screen that the call request went out.
        host.waitFor("the request's toast", WAIT, () -> Steps.toast().contains("Запрос на связь с клиентом отправлен"));

        tap(host, R.id.atPlaceButton);
        assertNotNull(host.dispatch.await("old 28 at place", WAIT));
        // The at-place card shows the free-waiting note and the client-absent button.
        host.waitFor("the at-place card", WAIT, () -> screen(host).contains("бесплатное ожидание") && screen(host).contains("Клиент не вышел"));

        tap(host, R.id.clientAbsentBtn);
        Steps.ok(host);
        assertNotNull(host.dispatch.await("old 32 client absent", WAIT));
        // The button turning disabled is the screen's sign that the report was taken.
        host.waitFor("client absent reported", WAIT, () -> !host.top().findViewById(R.id.clientAbsentBtn).isEnabled());

        tap(host, R.id.insideButton);
        host.waitForScreen(TaximeterAct.class, WAIT);
        assertNotNull(host.dispatch.await("old 29 inside", WAIT));
        // The state is read from the server's own order record, not from the screen.
        assertEquals(DispatchServer.INSIDE, host.dispatch.order(5001).state);
    }
}
