/*
 * Finishes an order by hand while the dispatch server is stopped, so the finish is cached. After
 * the server restarts, the app logs in again and sends the finish, and the cache empties once it
 * is acknowledged. A forced second login must then not send it again.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static ru.zenrenix.www.jobs.Steps.WAIT;
import static ru.zenrenix.www.jobs.Steps.tap;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.HandSumAct;
import ru.zenrenix.www.ui.ParkListAct;
import ru.zenrenix.www.utils.OrderStorage;

/** Job 9: an order finished while the server is out of reach is sent after the next login, once. */
@RunWith(RobolectricTestRunner.class)
public class OfflineFinishTest {
    @Test
    public void finishMadeOfflineIsSentAfterLogin() throws Exception {
        AppHost host = Steps.start("set taximeter 0");
        Steps.acceptOffer(host, 5001);
        Steps.clientInside(host);
        host.waitForScreen(HandSumAct.class, WAIT);
        host.dispatch.stop();
        // The sum is entered only after the server has seen the driver disconnect, so the finish
        // cannot reach it.
        assertNotNull(host.dispatch.await("1001 disconnected", WAIT));
        ((EditText) host.top().findViewById(R.id.editText)).setText("280");
        tap(host, R.id.goodTermBtn);
        host.waitForScreen(ParkListAct.class, WAIT);

        host.dispatch.start();
        assertNotNull(host.dispatch.await("old 14 terminate 5001 done total 280.0", WAIT));
        // The cached finish leaves storage only once it is acknowledged, so zero means the ack
        // arrived.
        host.waitFor("the ack of the cached finish", WAIT, () -> OrderStorage.getInstance().getSimpleOrderCount() == 0);
        host.dispatch.command("kick 1001");
        // after a login the app sends its cached messages, then asks for its prior orders (park -3)
        host.waitFor("the next login", WAIT, () -> count(host, "old 10 orders of park -3") == 3);
        // Three logins but only one terminate, so the cached finish went out once.
        assertEquals(1, count(host, "terminate 5001"));
    }

    private static long count(AppHost host, String part) {
        // Holds the received list's lock while streaming it, so appends made under the same lock
        // cannot interleave.
        synchronized (host.dispatch.received()) {
            return host.dispatch.received().stream().filter(l -> l.contains(part)).count();
        }
    }
}
