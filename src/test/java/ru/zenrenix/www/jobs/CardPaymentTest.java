/*
 * Pays an order of 280, of which the card reader covers 200. The test taps cashless, takes the
 * reader intent from host.outside, and answers it with an APIPaymentResult through Robolectric's
 * receiveResult. It then checks the split on the hand-sum screen and the lines sent when done is
 * tapped.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.jobs.Steps.WAIT;
import static ru.zenrenix.www.jobs.Steps.screen;
import static ru.zenrenix.www.jobs.Steps.tap;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.toucan.api.APIPaymentResult;
import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.ApiAct;
import ru.zenrenix.www.ui.HandSumAct;
import ru.zenrenix.www.ui.ParkListAct;

/** Job 9: the client pays part of the order by card through the card-reader app; the terminate carries the card payment. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {
    @Test
    public void partPaidByCard() throws Exception {
        AppHost host = Steps.handSumWithCardReader("280");
        tap(host, R.id.cash_less);
        host.waitForScreen(ApiAct.class, WAIT);
        host.waitFor("the card reader", WAIT, () -> !host.outside.isEmpty());
        Intent reader = host.outside.get(host.outside.size() - 1);
        assertEquals("ru.toucan.PAYMENT", reader.getAction());
        // 280 times 100 gives 28000 minor units.
        assertEquals(28000, reader.getIntExtra("Amount", 0));
        APIPaymentResult paid = new APIPaymentResult(); // the reader app's answer: 200 of it paid by card
        paid.Payment = 777;
        paid.AuthorizationCode = "A1";
        // Amount is in minor units, so 20000 is 200,00, which leaves 80 of the 280 as cash.
        paid.PaymentInfo.Amount = 20000L;
        paid.PaymentInfo.CardNumber = "4111****1111";
        // receiveResult hands the answer to the top activity as if the reader app had returned it,
        // under the result extra.
        shadowOf(host.top()).receiveResult(reader, Activity.RESULT_OK, new Intent().putExtra("result", paid));
        host.waitForScreen(HandSumAct.class, WAIT);
        host.waitFor("the card part", WAIT, () -> screen(host).contains("[Наличными] [80,00] [Безналично] [0,00] [Картой] [200,00]"));
        // Remembers how many lines the server already had, so only the lines sent after done are
        // checked.
        int before = host.dispatch.received().size();
        tap(host, R.id.goodTermBtn);
        assertNotNull(host.dispatch.await("old 14 terminate 5001 done total 280.0", WAIT));
        String sent = host.dispatch.received().subList(before, host.dispatch.received().size()).toString();
        // The card payment line and the sums line must both follow done; cash 80 plus card 200
        // gives the 280 sum.
        assertTrue(sent, sent.contains("uni 133 payment order 5001 kind 0 amount 200.0 pan 4111****1111 payment 777"));
        assertTrue(sent, sent.contains("uni 109 sums 5001 cash 80.0 cashless 0.0 bonus 0.0 card 200.0 sum 280.0"));
        host.waitForScreen(ParkListAct.class, WAIT);
    }
}
