/*
 * Starts on shift with the fast-take option set, opens a park's menu and its orders list, and
 * waits for the list heading. It checks the server was asked for that park's orders, then takes
 * order 5002 with the row's 5-minute button.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.ui.MenuAct;
import ru.zenrenix.www.ui.OrdersListAct;

/** Job: a park's orders (OrdersListAct from the park button's menu "orders"); one taken with its row's fast-take button (uni 111). */
@RunWith(RobolectricTestRunner.class)
public class ParkOrdersTest {
    @Test
    public void showsTheOrdersOfAPark() throws Exception {
        // The start command sets the row button to 5 minutes, which is the label clicked later.
        AppHost host = Steps.onShift("set fasttake 5");
        Steps.click(host, "Вокзал");
        host.waitForScreen(MenuAct.class, Steps.WAIT);
        Steps.click(host, "Заказы");
        host.waitForScreen(OrdersListAct.class, Steps.WAIT);
        host.waitFor("order 5002", Steps.WAIT, () -> Steps.shows(host, "[Заказы стоянки] [Вокзал\n"));
        // The short wait suffices because the list has already appeared.
        assertNotNull(host.dispatch.await("orders of park 2", 1000));
        Steps.click(host, "5 мин");
        host.waitFor("the current order", Steps.WAIT, () -> Steps.shows(host, "[Заказ№5002  до подачи "));
        // The take carries the 5 minutes from the button.
        assertNotNull(host.dispatch.await("take 5002 min 5", 1000));
    }
}
