/*
 * Accepts order 5001, and the dispatcher changes its destination and price. The test checks the
 * notice, the acknowledgement and the card's new values. Then the dispatcher puts the client
 * inside, and the taximeter screen opens.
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
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.ui.TaximeterAct;

/** Job 7: the dispatcher changes the current order's destination and price, then puts the client inside; the app follows. */
@RunWith(RobolectricTestRunner.class)
public class OrderChangedByDispatcherTest {
    @Test
    public void cardFollowsTheDispatchersChanges() throws Exception {
        AppHost host = Steps.start();
        Steps.acceptOffer(host, 5001);
        // Pipe-separated fields: the filled ones give the new destination and price, and the
        // others stay empty.
        host.dispatch.command("change 1001 |Аэропорт|400|");
        host.waitForScreen(MessageAct.class, WAIT);
        host.waitFor("the changed order's notice", WAIT, () -> screen(host).contains("Данные текущего заказа изменены"));
        assertNotNull(host.dispatch.await("uni 12 ack", WAIT));
        host.waitForScreen(OrderViewAct.class, WAIT);
        // The card shows the price with a decimal comma and two digits, so 400 becomes 400,00.
        host.waitFor("the changed card", WAIT, () -> screen(host).contains("Куда:\nАэропорт") && screen(host).contains("Сумма:\n400,00"));

        host.dispatch.command("inside 1001");
        // Putting the client inside takes the app from the card to the taximeter screen.
        host.waitForScreen(TaximeterAct.class, WAIT);
    }
}
