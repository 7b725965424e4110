/*
 * Goes on shift, opens the free prior orders and takes order 5004 from its card, checking the
 * assignment notice and the take message. Then the free list and its count on the park list drop
 * to zero. Last, the order shows in the menu's own prior-orders list.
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

/** Job: take a free prior order for later; it shows in the list "my prior" (menu panel). */
@RunWith(RobolectricTestRunner.class)
public class MyPriorOrdersTest {
    @Test
    public void takesAPriorOrderIntoMyPriorOrders() throws Exception {
        AppHost host = Steps.onShift();
        Steps.click(host, "Свободные предварительные\n(1)");
        host.waitForScreen(OrdersListAct.class, Steps.WAIT);
        Steps.click(host, "Аэропорт\n");
        Steps.tap(host, host.waitForScreen(OrderViewAct.class, Steps.WAIT).findViewById(R.id.getButton));
        host.waitFor("the notice", Steps.WAIT, () -> Steps.shows(host, "Вам назначен предварительный заказ"));
        // A short wait is enough here, because the notice has already appeared.
        assertNotNull(host.dispatch.await("take prior 5004", 1000));
        host.top().onBackPressed();
        host.waitForScreen(OrdersListAct.class, Steps.WAIT);
        // The taken order leaves the free list, which then shows its empty-list text.
        host.waitFor("the empty list", Steps.WAIT, () -> Steps.shows(host, "[Свободные предварительные] [Нет заказов]"));
        host.top().onBackPressed();
        // The button's count drops from (1) to (0) once the order is taken.
        host.waitFor("no free prior orders", Steps.WAIT, () -> Steps.shows(host, "[Свободные предварительные\n(0)]"));
        Steps.menu(host, "Мои предварительные");
        host.waitForScreen(OrdersListAct.class, Steps.WAIT);
        host.waitFor("order 5004", Steps.WAIT, () -> Steps.shows(host, "[Мои предварительные] [Аэропорт\n"));
    }
}
