/*
 * Starts on shift with a queue limit of one and takes an order from the Центр park. It then opens
 * a Вокзал order and puts it in the queue, checks the toast and the queue line, and finds the
 * order in the queue list from the menu.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.ui.OrdersListAct;

/** Job: on an order, put another park's order into the queue (server allows 1); it shows in the list "in queue". */
@RunWith(RobolectricTestRunner.class)
public class QueueOrdersTest {
    @Test
    public void queuesAnOrderAndListsIt() throws Exception {
        // The limit of one lets exactly one order be queued.
        AppHost host = Steps.onShift("set queue 1");
        Steps.tap(host, Steps.openOrder(host, "Центр", "ул. Ленина, 1\n").findViewById(R.id.minutesButton));
        Steps.click(host, "10");
        // The arrival button shows the driver is on an order, which is what makes the queue button
        // available.
        host.waitFor("the current order", Steps.WAIT, () -> Steps.shows(host, "[Я на месте]"));
        // Going back returns to the parks while the current order stays taken.
        host.top().onBackPressed();
        OrderViewAct card = Steps.openOrder(host, "Вокзал", "Вокзал\n");
        Steps.tap(host, card.findViewById(R.id.btnQueue));
        host.waitFor("the toast", Steps.WAIT, () -> Steps.toast().equals("Заказ в очереди"));
        // The code 0 at the end of the line is matched as sent.
        assertNotNull(host.dispatch.await("queue 5002 code 0", 1000));
        // The orders list opened after queuing is closed before the menu is used.
        host.waitForScreen(OrdersListAct.class, Steps.WAIT).onBackPressed();
        Steps.menu(host, "Очередь");
        host.waitForScreen(OrdersListAct.class, Steps.WAIT);
        host.waitFor("order 5002", Steps.WAIT, () -> Steps.shows(host, "[Очередь] [Вокзал\n"));
    }
}
