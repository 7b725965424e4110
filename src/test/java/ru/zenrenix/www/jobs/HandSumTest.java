/*
 * Starts with the taximeter off, accepts order 5002 and seats the client, which leads to the
 * hand-sum screen. After 350 is entered, it checks how the screen splits the sum and taps the
 * good-termination button. It then expects the sums message and the terminate message at the
 * server before the park list returns.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;
import static ru.zenrenix.www.jobs.Steps.WAIT;
import static ru.zenrenix.www.jobs.Steps.screen;
import static ru.zenrenix.www.jobs.Steps.tap;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.HandSumAct;
import ru.zenrenix.www.ui.ParkListAct;

/** Job 9: without the taximeter the driver enters the sum by hand; the cashless order is terminated with it. */
@RunWith(RobolectricTestRunner.class)
public class HandSumTest {
    @Test
    public void handSumAndTerminate() throws Exception {
        AppHost host = Steps.start("set taximeter 0");
        Steps.acceptOffer(host, 5002);
        Steps.clientInside(host);
        host.waitForScreen(HandSumAct.class, WAIT);
        ((EditText) host.top().findViewById(R.id.editText)).setText("350");
        // The order is cashless, so all 350 goes to the cashless part and cash stays 0,00; the
        // screen writes decimals with a comma.
        host.waitFor("the sum's parts", WAIT, () -> screen(host).contains("[Наличными] [0,00] [Безналично] [350,00]"));
        tap(host, R.id.goodTermBtn);
        // Each message is matched by its exact text, so any change to the field order or number
        // format fails here.
        assertNotNull(host.dispatch.await("uni 109 sums 5002 cash 0.0 cashless 350.0 bonus 0.0 card 0.0 sum 350.0", WAIT));
        assertNotNull(host.dispatch.await("old 14 terminate 5002 done total 350.0", WAIT));
        host.waitForScreen(ParkListAct.class, WAIT);
    }
}
