/*
 * Puts the driver on order 5001, has the dispatcher finish it, and checks three things: the finish
 * notice appears, the server records a uni 57 ack line, and dismissing the message returns to the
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

/** Job 7: the dispatcher finishes the current order; the app tells the driver and closes the card. */
@RunWith(RobolectricTestRunner.class)
public class OrderFinishedByDispatcherTest {
    @Test
    public void appDropsTheFinishedOrder() throws Exception {
        AppHost host = Steps.start();
        Steps.acceptOffer(host, 5001);
        host.dispatch.command("finish 1001");
        host.waitForScreen(MessageAct.class, WAIT);
        host.waitFor("the finish notice", WAIT, () -> screen(host).contains("Заказ успешно завершён"));
        // await yields null when nothing matching arrives within WAIT, so assertNotNull fails on a
        // missing reply.
        assertNotNull(host.dispatch.await("uni 57 ack", WAIT));
        Steps.back(host, ParkListAct.class);
    }
}
