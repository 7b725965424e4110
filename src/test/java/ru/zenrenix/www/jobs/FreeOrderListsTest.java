/*
 * Goes on shift, then opens the two counted order lists from the park list in turn. Each time it
 * waits for the list screen and for its header and first row. It returns to the park list between
 * them by pressing Back.
 */
package ru.zenrenix.www.jobs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.ui.OrdersListAct;

/** Job: the lists of orders without a park and of free prior orders, from the park list's buttons. */
@RunWith(RobolectricTestRunner.class)
public class FreeOrderListsTest {
    @Test
    public void showsOrdersWithoutAParkAndFreePriorOrders() throws Exception {
        AppHost host = Steps.onShift();
        // The label includes the order count, so "(1)" must match the number of such orders in the
        // test data exactly.
        Steps.click(host, "Без стоянки\n(1)");
        host.waitForScreen(OrdersListAct.class, Steps.WAIT);
        host.waitFor("order 5003", Steps.WAIT, () -> Steps.shows(host, "[Без стоянки] [ул. Садовая, 5\n"));
        host.top().onBackPressed();
        Steps.click(host, "Свободные предварительные\n(1)");
        host.waitForScreen(OrdersListAct.class, Steps.WAIT);
        host.waitFor("order 5004", Steps.WAIT, () -> Steps.shows(host, "[Свободные предварительные] [Аэропорт\n"));
    }
}
