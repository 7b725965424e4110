/*
 * Opens order 5001 from a park on shift and opens the minutes popup. While the popup is open, the
 * order is handed to driver 1002 on the server. Choosing 10 then has to make the app report the
 * expired offer and fall back to the orders list.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.dispatch.DispatchServer;
import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.ui.OrdersListAct;

/** Job: the order the driver asks for went to another driver first; the app says so and closes the card. */
@RunWith(RobolectricTestRunner.class)
public class OrderTakenByAnotherTest {
    @Test
    public void saysTheOrderIsGone() throws Exception {
        AppHost host = Steps.onShift();
        OrderViewAct card = Steps.openOrder(host, "Центр", "ул. Ленина, 1\n");
        Steps.tap(host, card.findViewById(R.id.minutesButton));
        // The hand-over sits between opening the popup and choosing minutes, so the take request
        // meets an order that is already accepted. Both fields change under one lock, so they are
        // seen together.
        synchronized (host.dispatch) { // driver 1002 got it meanwhile
            DispatchServer.Order order = host.dispatch.order(5001);
            order.driver = host.dispatch.driver(1002);
            order.state = DispatchServer.ACCEPTED;
        }
        Steps.click(host, "10");
        host.waitFor("the toast", Steps.WAIT, () -> Steps.toast().equals("Время истекло"));
        host.waitForScreen(OrdersListAct.class, Steps.WAIT);
        // The take request was still sent, carrying the 10 minutes that were picked.
        assertNotNull(host.dispatch.await("take 5001 min 10", 1000));
    }
}
