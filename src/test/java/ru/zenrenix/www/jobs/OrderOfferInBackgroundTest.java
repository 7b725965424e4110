package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static ru.zenrenix.www.jobs.OrderSteps.WAIT;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.dispatch.DispatchServer;
import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.standout.StandOutWindow;

/** Job 6: with the app in the background the offer shows in a floating window with its countdown; the driver refuses it there. */
@RunWith(RobolectricTestRunner.class)
public class OrderOfferInBackgroundTest {
    @Test
    public void refusesTheOfferInTheFloatingWindow() throws Exception {
        AppHost host = OrderSteps.loggedIn();
        host.background();
        host.dispatch.command("offer 1001 5001");
        host.waitFor("the new-order window", WAIT, () -> window(host) != null
                && AppHost.texts(window(host)).matches("(?s) \\[Новый заказ\\] \\[ул. Ленина, 1\\n.*\\] \\[\\(\\d+\\) Отказ\\].*"));
        OrderSteps.tap(host, window(host).findViewById(R.id.btn_refuse));
        assertNotNull(host.dispatch.await("old 12 refuse 5001", WAIT));
        host.waitFor("the window closed", WAIT, () -> window(host) == null);
        assertEquals(DispatchServer.FREE, host.dispatch.order(5001).state);
    }

    private static View window(AppHost host) {
        for (View view : host.windows()) {
            if (view instanceof StandOutWindow.Window) return view;
        }
        return null;
    }
}
