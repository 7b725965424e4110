/*
 * Goes on shift and waits for the app to ask for markets and market tariffs and to store market 1
 * with tariff 7 and its one city. The dispatcher then creates an order and ties it to that market
 * and tariff. The driver reaches the order through the menu's order list. The test checks the
 * row's icon, the card's text and button, and finally the tariff screen's exact text.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Market.MarketsStorage;
import ru.zenrenix.www.ui.MarketTariffAct;
import ru.zenrenix.www.ui.MenuAct;
import ru.zenrenix.www.ui.OrderViewAct;
import ru.zenrenix.www.ui.OrdersListAct;

/**
 * Job 27: market orders. After login the app asks the stand-in for the order markets (uni 106) and
 * their tariffs (uni 89, cities uni 96) whose versions it lacks; the dispatcher makes a new order
 * the market's, the driver finds it in the park's orders (the market order's icon), opens its card
 * (creator taxi shown, as the market allows; no local tariff) and taps the market tariff button: MarketTariffAct shows the tariff with the order's values.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketOrderTest {
    @Test
    public void marketOrderCardShowsTheMarketTariff() throws Exception {
        AppHost host = Steps.onShift();
        assertNotNull(host.dispatch.await("markets?", Steps.WAIT));
        assertNotNull(host.dispatch.await("market tariffs?", Steps.WAIT));
        // The storage is filled from the server's answers after the requests, so it is polled
        // rather than read once.
        host.waitFor("the market and its tariff stored", Steps.WAIT,
                () -> MarketsStorage.getMarketById(1) != null && MarketsStorage.getMarketTariff(1, 7) != null
                        && MarketsStorage.getMarketTariff(1, 7).cities.size() == 1);

        // The reply's second word is the order's id; this order line carries fewer fields than a
        // full one.
        String order = host.dispatch.command("order 1|Тверская, 7|Шереметьево|1500|30|Дарья|+79007778899||O").split(" ")[1];
        // Arguments: the order id, market 1 and tariff 7 as stored above, the creator taxi's name,
        // then the order's tariff values as KEY=value pairs separated by semicolons.
        assertEquals("market order " + order, host.dispatch.command("market " + order + " 1 7 Такси Ромашка|KM=30;NIGHT=true"));

        Steps.click(host, "Центр");
        host.waitForScreen(MenuAct.class, Steps.WAIT);
        Steps.click(host, "Заказы");
        OrdersListAct list = host.waitForScreen(OrdersListAct.class, Steps.WAIT);
        // The row is fetched to check its icon before the same row is clicked.
        View row = Steps.row(host, list, "Тверская, 7");
        assertEquals(R.drawable.oec, shadowOf(((ImageView) row.findViewById(R.id.img_1)).getDrawable()).getCreatedFromResId());
        Steps.click(host, "Тверская, 7");
        OrderViewAct card = host.waitForScreen(OrderViewAct.class, Steps.WAIT);
        String text = ((TextView) card.findViewById(R.id.orderText)).getText().toString();
        assertTrue(text, text.contains("Служба:\nТакси Ромашка"));
        // A market order's card must show no local tariff line.
        assertTrue(text, !text.contains("Тариф:"));
        View button = card.findViewById(R.id.btnMarketTariff);
        assertEquals(View.VISIBLE, button.getVisibility());

        Steps.tap(host, button);
        MarketTariffAct tariff = host.waitForScreen(MarketTariffAct.class, Steps.WAIT);
        // KM=30 and NIGHT=true show up as the per-km price of 30 and night tariff "yes". Lines end
        // with \r\n, and the whole text is compared exactly.
        assertEquals("Тариф:Межгород ЕДС\r\n\r\nЦена за км: 30\r\nОжидание, мин: 5\r\nНочной тариф: Да",
                ((TextView) tariff.findViewById(R.id.orderText)).getText().toString());
    }
}
