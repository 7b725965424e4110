/*
 * Accepts order 5001, and the dispatcher cancels driver 1001's order. The test checks the cancel
 * notice and the app's acknowledgement to the server, and that Back from the notice leads to the
 * park list.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;
import static ru.zenrenix.www.jobs.Steps.WAIT;
import static ru.zenrenix.www.jobs.Steps.screen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.ui.MessageAct;
import ru.zenrenix.www.ui.ParkListAct;

/** Job 7: the dispatcher cancels the current order; the app tells the driver and closes the card. */
@RunWith(RobolectricTestRunner.class)
public class OrderCancelledByDispatcherTest {
    @Test
    public void appDropsTheCancelledOrder() throws Exception {
        AppHost host = Steps.start();
        Steps.acceptOffer(host, 5001);
        host.dispatch.command("cancel 1001");
        host.waitForScreen(MessageAct.class, WAIT);
        host.waitFor("the cancel notice", WAIT, () -> screen(host).contains("Заказ отменён"));
        assertNotNull(host.dispatch.await("old 19 ack", WAIT));
        // The order card has been closed, so Back from the notice ends on the park list rather
        // than the card.
        Steps.back(host, ParkListAct.class);
    }
}
