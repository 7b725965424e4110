/*
 * Starts with the server's tariff shift set to 1, waits for the app to ask for tariff shifts, then
 * takes order 5003 through the meter to the bill. The 300.00 must show as the running sum and as
 * the bill's total. The server must log the tariff used and the completed calculation.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.www.jobs.Steps.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.BillAct;
import ru.zenrenix.www.ui.TaximeterAct;

/**
 * Job 8: the driver works on the server's tariff shift 1, whose SelectTariff script picks tariff 2
 * ("Загород", boarding 300) for an out-of-town order (type O) that comes without a tariff: the
 * taximeter of order 5003 runs with it, bills 300 and tells the server it used tariff 2.
 */
@RunWith(RobolectricTestRunner.class)
public class TariffShiftTest {
    @Test
    public void shiftScriptSelectsTheOrdersTariff() throws Exception {
        AppHost host = start("set tshift 1");
        // Awaiting the request means the app has asked for the tariff shifts before order 5003 is
        // offered.
        assertNotNull(host.dispatch.await("tariff shifts?", WAIT));
        acceptOffer(host, 5003);
        clientInside(host);
        host.waitForScreen(TaximeterAct.class, WAIT);
        tap(host, R.id.startAndPauseBtn);
        // The meter's first sum is tariff 2's boarding fee of 300, shown next to its name.
        host.waitFor("the shift's tariff", WAIT, () -> screen(host).contains("[Загород] [300.00]"));
        longPress(host, host.top().findViewById(R.id.calcBtn));
        String bill = AppHost.describe(host.waitForScreen(BillAct.class, WAIT));
        assertTrue(bill, bill.contains("[Итого] [300.00]"));
        // uni 136 reports the tariff the app used: 2 here, not the driver's own tariff 1.
        assertNotNull(host.dispatch.await("uni 136 tariff 2", WAIT));
        assertNotNull(host.dispatch.await("calc completed 5003 total 300", WAIT));
    }
}
