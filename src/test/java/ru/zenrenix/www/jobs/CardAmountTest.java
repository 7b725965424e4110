/*
 * Steps.handSumWithCardReader sets up the hand-sum screen with 280.30. Tapping cashless then sends
 * the card reader intent, whose Amount extra must be the whole sum times 100, with none of it lost
 * to rounding.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static ru.zenrenix.www.jobs.Steps.WAIT;
import static ru.zenrenix.www.jobs.Steps.tap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;

/** Job 9: a sum with kopecks reaches the card reader whole: 280,30 is 28030, not a kopeck less. */
@RunWith(RobolectricTestRunner.class)
public class CardAmountTest {
    @Test
    public void cardAmountKeepsItsKopecks() throws Exception {
        AppHost host = Steps.handSumWithCardReader("280.30");
        tap(host, R.id.cash_less);
        host.waitFor("the card reader", WAIT, () -> !host.outside.isEmpty());
        // The latest outside intent is the reader's. A missing extra would read as the default 0
        // and fail the check.
        assertEquals(28030, host.outside.get(host.outside.size() - 1).getIntExtra("Amount", 0));
    }
}
