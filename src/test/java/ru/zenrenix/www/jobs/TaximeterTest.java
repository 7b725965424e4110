/*
 * Order 5001 is moved from offer to the client's place by server commands, then metered. First
 * come 330 s of pinged waiting, then two GPS fixes 10 s apart. The sums are checked on the meter,
 * the bill and the server's log, and the order is terminated. A new order on tariff 2 is then
 * created, taken and started, and its meter must show that tariff.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ru.zenrenix.dispatch.DispatchServer;
import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.BillAct;
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.ui.ParkListAct;
import ru.zenrenix.www.ui.TaximeterAct;

/**
 * Job 8: the taximeter of an order. 5.5 min of waiting at the client's place (3 free, so 2 paid at 5)
 * and two GPS fixes 0.005° of latitude apart (0.556 km on the app's earth radius, at 20 a km) after
 * the boarding fee of 100 give the sample tariff's 121.12 on the taximeter, on the bill and at the server.
 * The next order, on tariff 2 (uni 4), is metered by that tariff, not by the driver's tariff 1.
 */
@RunWith(RobolectricTestRunner.class)
public class TaximeterTest {
    @Test
    public void meterCountsWaitingAndDistanceAndBills() throws Exception {
        AppHost host = Steps.start();
        host.dispatch.command("offer 1001 5001");
        host.waitForScreen(OrderViewAct.class, 20000);
        // The server accepts the order and marks the driver at place 1000 ms of app time apart, so
        // the app follows the server's state rather than its own buttons.
        host.dispatch.command("accept 1001");
        host.run(1000);
        host.dispatch.command("atplace 1001");
        host.run(1000);
        DispatchServer.Driver driver = host.dispatch.driver(1001);
        for (int s = 0; s < 330; s += 3) { // the app's clock runs 5.5 min on, each 3 s ping reaching the server
            int pings = driver.pings;
            // Each round moves the main looper 3 s on and waits for the server's ping count to
            // grow, so the clock never runs ahead of the server. 110 rounds cover 330 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            host.waitFor("a ping", 20000, () -> driver.pings > pings);
        }
        host.dispatch.command("inside 1001");
        Steps.tap(host, host.waitForScreen(TaximeterAct.class, 20000).findViewById(R.id.startAndPauseBtn));
        host.waitFor("meter started", 20000, () -> AppHost.describe(host.top()).contains("Пауза"));
        host.gps(55.750, 37.61, 10);
        host.run(10000); // at 36 km/h
        host.gps(55.755, 37.61, 10);
        // 100 boarding plus 2 × 5 for waiting (5.5 min less 3 free, counted in whole minutes) plus
        // 0.556 × 20 = 11.12 for distance gives 121.12.
        host.waitFor("the sum", 20000, () -> AppHost.describe(host.top()).contains("[121.12]"));
        // The meter rounds the distance to one decimal with a comma, 0,6 km, while the bill shows
        // 0.56 km.
        assertTrue(AppHost.describe(host.top()), AppHost.describe(host.top()).contains("[0,6 км] [36 км/ч]"));
        Steps.longPress(host, host.top().findViewById(R.id.calcBtn));
        String text = AppHost.describe(host.waitForScreen(BillAct.class, 20000));
        // The bill lists the distance and waiting lines separately, so each part of 121.12 is
        // checked on its own.
        assertTrue(text, text.contains("[Путь] [0.56 км] [11.12]") && text.contains("[Ожидание] [2 мин] [10.00]")
                && text.contains("[Итого] [121.12]"));
        assertNotNull(host.dispatch.await("calc completed 5001 total 121.12", 20000));
        Steps.tap(host, R.id.goodTermBtn);
        assertNotNull(host.dispatch.await("terminate 5001 done", 20000));
        host.waitForScreen(ParkListAct.class, 20000);
        // The second word of the order command's reply is the new order's number, which
        // acceptOffer then offers and takes.
        Steps.acceptOffer(host, Integer.parseInt(host.dispatch.command("order 1|Вокзал|Дача|500|15|Анна|+79001112233||O|0|2").split(" ")[1]));
        Steps.clientInside(host);
        Steps.tap(host, host.waitForScreen(TaximeterAct.class, 20000).findViewById(R.id.startAndPauseBtn));
        // The meter shows tariff 2's name and its 300.00 boarding fee, not tariff 1's.
        host.waitFor("the order's tariff", 20000, () -> AppHost.describe(host.top()).contains("[Загород] [300.00]"));
    }
}
