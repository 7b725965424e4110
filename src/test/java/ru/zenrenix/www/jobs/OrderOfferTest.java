/*
 * Offers order 5001 to the driver and waits for the card to show the pickup and a countdown on the
 * refuse button. It accepts through the minutes popup, then checks the confirm line with 10
 * minutes, the card switching to the accepted state and the order's state on the server.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static ru.zenrenix.www.jobs.Steps.WAIT;
import static ru.zenrenix.www.jobs.Steps.screen;
import static ru.zenrenix.www.jobs.Steps.tap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.dispatch.DispatchServer;
import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.OrderViewAct;

/** Job 6: an offered order shows on the card with its countdown; the driver accepts it with minutes. */
@RunWith(RobolectricTestRunner.class)
public class OrderOfferTest {
    @Test
    public void acceptsTheOfferWithMinutes() throws Exception {
        AppHost host = Steps.start();
        host.dispatch.command("offer 1001 5001");
        host.waitForScreen(OrderViewAct.class, WAIT);
        host.waitFor("the offer and its countdown", WAIT,
                () -> screen(host).contains("ул. Ленина, 1") && screen(host).matches("(?s).*\\[\\(\\d+\\) Отказ\\].*"));
        tap(host, R.id.minutesButton);
        // Popup buttons are found by tag. min1 is the one labelled 10, the value the confirm line
        // must carry.
        Steps.tap(host, host.top().findViewById(R.id.popupPanel).findViewWithTag("min1")); // "10"
        assertNotNull(host.dispatch.await("old 21 confirm 5001 min 10", WAIT));
        host.waitFor("the accepted order", WAIT, () -> screen(host).contains("до подачи"));
        // The order is ACCEPTED on the server only after the confirm has been handled.
        assertEquals(DispatchServer.ACCEPTED, host.dispatch.order(5001).state);
    }
}
