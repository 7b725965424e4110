package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.BillAct;
import ru.zenrenix.www.ui.ListAct;
import ru.zenrenix.www.ui.MenuAct;
import ru.zenrenix.www.ui.ParkListAct;
import ru.zenrenix.www.ui.TaximeterAct;

/**
 * Job 8: a border (off-order) trip in the city started from the menu: the meter starts, the tariff's
 * "Багаж +50" button (ButtonClick) adds 50 to the boarding fee, the stoppage mode (the script has no
 * StartStop) switches the script to StepCalcStop, pause stops it; the bill lists the baggage, the server
 * gets the trip's start and close with its sum.
 */
@RunWith(RobolectricTestRunner.class)
public class BorderTripTest {
    @Test
    public void borderTripWithTariffButtonStoppageAndPause() throws Exception {
        AppHost host = AppHost.start("1001", "1234");
        startCityTrip(host);
        assertNotNull(host.dispatch.await("border start type 0", 20000));
        host.click("Старт");
        host.waitFor("meter started", 20000, () -> AppHost.describe(host.top()).contains("[В пути] [100.00]"));
        host.click("Ещё");
        host.waitForScreen(ListAct.class, 20000);
        host.click("Багаж +50");
        host.waitFor("baggage added", 20000, () -> AppHost.describe(host.top()).contains("[150.00]"));
        host.press(host.top().findViewById(R.id.stoppingBtn), 1500);
        host.waitFor("stoppage", 20000, () -> AppHost.describe(host.top()).contains("[Остановка] [150.00]"));
        host.click("Пауза");
        host.waitFor("paused", 20000, () -> AppHost.describe(host.top()).contains("[Старт]"));
        assertNotNull(host.dispatch.await("taximeter stopped", 20000));
        host.press(host.top().findViewById(R.id.calcBtn), 1500);
        String bill = AppHost.describe(host.waitForScreen(BillAct.class, 20000));
        assertTrue(bill, bill.contains("[Багаж] [1 шт] [50.00] [Итого] [150.00]"));
        host.click("Выполнено");
        host.waitForScreen(ParkListAct.class, 20000);
        assertNotNull(host.dispatch.await("border close type 0 sum 150.0", 20000));
    }

    /** Logged in, the driver starts a shift and a border trip in the city from the menu. */
    static void startCityTrip(AppHost host) {
        host.waitFor("logged in", 20000, () -> AppHost.describe(host.top()).contains("Нет смены"));
        host.click("Начать смену");
        host.waitFor("on shift", 20000, () -> host.dispatch.driver(1001).online);
        host.click("Ещё");
        host.click("Бордюр");
        host.waitForScreen(MenuAct.class, 20000);
        host.click("Город");
        host.waitForScreen(TaximeterAct.class, 20000);
    }
}
