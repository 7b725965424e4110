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
        AppHost host = ParkSteps.onShift();
        OrderViewAct card = ParkSteps.openOrder(host, "Центр", "ул. Ленина, 1\n");
        org.junit.Assert.assertFalse(AppHost.describe(card), card.findViewById(R.id.byTimeButton).isShown()); // no quick-take without uni 111
        ParkSteps.tap(host, card.findViewById(R.id.minutesButton));
        ParkSteps.click(host, "10");
        host.waitFor("the current order", ParkSteps.WAIT, () -> ParkSteps.shows(host, "[Заказ№5001  до подачи ")
                && ParkSteps.shows(host, "[Я на месте]"));
        assertNotNull(host.dispatch.await("take 5001 min 10", 1000));
    }
}
