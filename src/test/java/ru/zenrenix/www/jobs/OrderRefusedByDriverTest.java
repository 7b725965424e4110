/*
 * Has the driver accept order 5001, then cancel it from the card and confirm. It checks the refuse
 * line reached the server, the app returned to the park list and the order is FREE again.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static ru.zenrenix.www.jobs.Steps.WAIT;
import static ru.zenrenix.www.jobs.Steps.tap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.dispatch.DispatchServer;
import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.ParkListAct;

/** Job 7: the driver cancels the accepted order; the card closes and the order is free again. */
@RunWith(RobolectricTestRunner.class)
public class OrderRefusedByDriverTest {
    @Test
    public void driverCancelsTheCurrentOrder() throws Exception {
        AppHost host = Steps.start();
        Steps.acceptOffer(host, 5001);
        tap(host, R.id.refuseButton);
        // The refuse button leads to a confirmation, which Steps.ok answers before anything is
        // awaited.
        Steps.ok(host);
        assertNotNull(host.dispatch.await("old 12 refuse 5001", WAIT));
        host.waitForScreen(ParkListAct.class, WAIT);
        // Cancelling puts the order back among free ones.
        assertEquals(DispatchServer.FREE, host.dispatch.order(5001).state);
    }
}
