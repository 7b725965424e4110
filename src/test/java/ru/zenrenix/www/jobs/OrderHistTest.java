/*
 * Places the sample's two past orders inside the current local day, then opens the orders history
 * from the menu. It checks the default and sorted order of rows, stepping a day back and forth
 * (which asks the server for another day), and the prev/next buttons on a past order's card.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.OrderHistAct;
import ru.zenrenix.www.ui.OrderViewAct;

/** Job 14: the orders history of a day from the menu, days back and forth, the sort, a past order's card with prev/next. */
@RunWith(RobolectricTestRunner.class)
public class OrderHistTest {
    @Test
    public void browsesTheHistory() throws Exception {
        AppHost host = Steps.start();
        // the sample's past orders finished 1 and 3 hours ago: put them at 00:10 and 00:20 of this day at any hour
        long now = System.currentTimeMillis();
        // Rounds the local wall-clock time down to a whole day in seconds. For example, with a +3
        // h offset and now at 100,000,000 ms: (100,000,000 + 10,800,000) / 1000 = 110,800 s,
        // floorDiv by 86,400 gives 1, so today is 86,400.
        int today = (int) Math.floorDiv((now + TimeZone.getDefault().getOffset(now)) / 1000, 86400) * 86400;
        // Offsets of 600 and 1200 s from that day start keep both orders in today's history
        // whatever hour the test runs.
        host.dispatch.order(4002).finish = today + 600;
        host.dispatch.order(4001).finish = today + 1200;

        Steps.menu(host, "История заказов");
        Activity hist = host.waitForScreen(OrderHistAct.class, 20000);
        // By default 4002 is listed before 4001, and the header count and sum are matched exactly
        // as shown.
        assertTrue(AppHost.describe(hist), AppHost.describe(hist).matches(
                ".*\\[Количество: 2 Сумма: 270] \\[№4002: Вокзал] \\[320.00] .*\\[№4001: пр. Победы, 3] \\[270.00].*"));
        Steps.tap(host, hist.findViewById(R.id.ib_sort));
        // The sort button reverses the rows.
        assertTrue(AppHost.describe(hist), AppHost.describe(hist).matches(".*\\[№4001: .*\\[№4002: .*"));
        Steps.tap(host, hist.findViewById(R.id.btn_prev_day));
        // Stepping back asks the server for the previous day start, today minus 86,400 s, which
        // holds no orders.
        assertNotNull(host.dispatch.await("orders history " + (today - 86400), 20000));
        host.waitFor("the day before", 20000, () -> AppHost.describe(hist).contains("[Количество: 0 Сумма: 0] [Нет заказов]"));
        Steps.tap(host, hist.findViewById(R.id.btn_next_day));
        // Returning to today shows the rows in the sorted order again, so the sort outlives a day
        // change.
        host.waitFor("this day", 20000, () -> AppHost.describe(hist).matches(".*\\[№4001: .*\\[№4002: .*"));

        Steps.clickRow(host, hist, "№4001");
        Activity card = host.waitForScreen(OrderViewAct.class, 20000);
        assertTrue(AppHost.describe(card), AppHost.describe(card).contains("[Заказ№4001] [Подача:\nпр. Победы, 3\n"));
        assertTrue(AppHost.describe(card), AppHost.describe(card).contains("Сумма:\n270,00"));
        // Next on 4001's card moves to 4002, the following row in the sorted list, whose card
        // shows it as interrupted. Prev then returns to 4001.
        Steps.tap(host, card.findViewById(R.id.btn_next_order));
        assertTrue(AppHost.describe(card), AppHost.describe(card).contains("[Заказ№4002] [Выполнен:\nПрерван\n"));
        Steps.tap(host, card.findViewById(R.id.btn_prev_order));
        assertTrue(AppHost.describe(card), AppHost.describe(card).contains("[Заказ№4001]"));
    }
}
