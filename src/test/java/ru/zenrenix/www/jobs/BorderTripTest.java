/*
 * Runs a border trip from start to finish. startCityTrip opens the taximeter from a new shift. The
 * test then taps start, adds baggage through the tariff's extra list, long-presses stoppage,
 * pauses, long-presses calculate and finishes from the bill. Each step waits on the top screen's
 * text from AppHost.describe or on the dispatch server's log, so every tap starts from the state
 * the previous wait confirmed.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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
        AppHost host = Steps.start();
        Activity meter = startCityTrip(host);
        // The border start reaches the server as soon as the taximeter opens, before the meter is
        // started.
        assertNotNull(host.dispatch.await("border start type 0", 20000));
        // meter keeps the taximeter activity from startCityTrip, and its buttons are tapped again
        // after the extra list has closed.
        Steps.tap(host, meter.findViewById(R.id.startAndPauseBtn));
        host.waitFor("meter started", 20000, () -> AppHost.describe(host.top()).contains("[В пути] [100.00]"));
        Steps.tap(host, meter.findViewById(R.id.btn_more));
        Steps.tap(host, Steps.text(host, host.waitForScreen(ListAct.class, 20000), "Багаж +50"));
        // The 100 boarding fee plus 50 for baggage gives 150.00.
        host.waitFor("baggage added", 20000, () -> AppHost.describe(host.top()).contains("[150.00]"));
        Steps.longPress(host, meter.findViewById(R.id.stoppingBtn));
        // Stoppage switches the mode label, but the sum stays at 150.00.
        host.waitFor("stoppage", 20000, () -> AppHost.describe(host.top()).contains("[Остановка] [150.00]"));
        Steps.tap(host, meter.findViewById(R.id.startAndPauseBtn));
        host.waitFor("paused", 20000, () -> AppHost.describe(host.top()).contains("[Старт]"));
        // Pausing also reports to the server that the taximeter stopped.
        assertNotNull(host.dispatch.await("taximeter stopped", 20000));
        Steps.longPress(host, meter.findViewById(R.id.calcBtn));
        Activity bill = host.waitForScreen(BillAct.class, 20000);
        // The bill lists one piece of baggage at 50.00 within the 150.00 total.
        assertTrue(AppHost.describe(bill), AppHost.describe(bill).contains("[Багаж] [1 шт] [50.00] [Итого] [150.00]"));
        Steps.tap(host, bill.findViewById(R.id.goodTermBtn));
        host.waitForScreen(ParkListAct.class, 20000);
        // The close line carries the same 150 the bill showed.
        assertNotNull(host.dispatch.await("border close type 0 sum 150.0", 20000));
    }

    /** Logged in, the driver starts a shift and a border trip in the city from the menu; returns the taximeter. */
    static Activity startCityTrip(AppHost host) {
        // Expects the logged-in park list on top, since it taps that screen's start shift button.
        Steps.tap(host, host.top().findViewById(R.id.btn_start_shift));
        // The shift counts as started when the server marks driver 1001 online.
        host.waitFor("on shift", 20000, () -> host.dispatch.driver(1001).online);
        Steps.menu(host, "Бордюр");
        Steps.tap(host, Steps.text(host, host.waitForScreen(MenuAct.class, 20000), "Город"));
        return host.waitForScreen(TaximeterAct.class, 20000);
    }
}
