/*
 * Takes offer 5001 through to the client inside, then long-presses calculate to open the bill. It
 * checks the bill's number and its cash and cashless split. It then taps done and checks both the
 * terminate line and the sums line that the dispatch server received.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static ru.zenrenix.www.jobs.Steps.WAIT;
import static ru.zenrenix.www.jobs.Steps.screen;
import static ru.zenrenix.www.jobs.Steps.tap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.BillAct;
import ru.zenrenix.www.ui.ParkListAct;
import ru.zenrenix.www.ui.TaximeterAct;

/** Job 9: "calculate" on the taximeter opens the bill; "done" terminates the cash order with its sums. */
@RunWith(RobolectricTestRunner.class)
public class BillTest {
    @Test
    public void billAndTerminate() throws Exception {
        AppHost host = Steps.start();
        Steps.acceptOffer(host, 5001);
        Steps.clientInside(host);
        host.waitForScreen(TaximeterAct.class, WAIT);
        // Calculate is triggered by a long press, not a tap.
        Steps.longPress(host, host.top().findViewById(R.id.calcBtn));
        host.waitForScreen(BillAct.class, WAIT);
        // The whole 100 is cash because the order is paid in cash; cashless stays 0.
        host.waitFor("the bill", WAIT, () -> screen(host).contains("[Счёт №5001]") && screen(host).contains("[Наличными] [100,00] [Безналично] [0,00]"));
        // Remembers how many lines the server already had, so the sums check below looks only at
        // lines sent after done.
        int before = host.dispatch.received().size();
        tap(host, R.id.goodTermBtn);
        assertNotNull(host.dispatch.await("old 14 terminate 5001 done total 100.0", WAIT));
        assertTrue(host.dispatch.received().subList(before, host.dispatch.received().size())
                .contains("<- 1001 uni 109 sums 5001 cash 100.0 cashless 0.0 bonus 0.0 card 0.0 sum 100.0"));
        // Terminating returns the driver to the park list.
        host.waitForScreen(ParkListAct.class, WAIT);
    }
}
