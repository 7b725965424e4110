/*
 * Goes on shift and opens order 5001's card from the Центр park's order list. It takes the order
 * by choosing 10 minutes in the minutes panel. The card must then show the current order, and the
 * server must log the take.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.OrderViewAct;

/** Job: take an order from a park's list with arrival minutes (the order card's minutes panel). */
@RunWith(RobolectricTestRunner.class)
public class TakeOrderTest {
    @Test
    public void takesAnOrderWithMinutes() throws Exception {
        AppHost host = Steps.onShift();
        // The trailing line break in the row text means only an address followed by a new line
        // matches it.
        OrderViewAct card = Steps.openOrder(host, "Центр", "ул. Ленина, 1\n");
        org.junit.Assert.assertFalse(AppHost.describe(card), card.findViewById(R.id.byTimeButton).isShown()); // no quick-take without uni 111
        Steps.tap(host, card.findViewById(R.id.minutesButton));
        // Clicks the panel entry whose text begins with 10, waiting for it to appear first.
        Steps.click(host, "10");
        host.waitFor("the current order", Steps.WAIT, () -> Steps.shows(host, "[Заказ№5001  до подачи ")
                && Steps.shows(host, "[Я на месте]"));
        assertNotNull(host.dispatch.await("take 5001 min 10", 1000));
    }
}
