/*
 * Adds a card for crew1001 to the fake web server and starts the app with the "set topup 1"
 * argument. Once the card storage holds the card, the test opens the profile, enters 500 and
 * confirms. The MessageAct screen must then say the payment did not go through with "Недостаточно
 * средств", and the server log must hold the payment POST with amount 500.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertTrue;
import static ru.zenrenix.www.jobs.Steps.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.ui.MessageAct;
import ru.zenrenix.www.ui.ProfileAct;

/** Jobs 19/24: a balance top-up with the driver's card is declined by the pay gateway and the app says why. */
@RunWith(RobolectricTestRunner.class)
public class TopUpDeclinedTest {
    @Test
    public void declinedTopUpSaysSo() throws Exception {
        AppHost host = new AppHost(null);
        host.web.addCard("crew1001", "+79001234567", "5500000000000004");
        start(host, "set topup 1");
        // Waiting for the card first keeps the top-up from starting before the driver's card is
        // known to the app.
        host.waitFor("the driver's card", WAIT, () -> !BankCardStorage.getInstance().getAuthBankCardList().isEmpty());
        menu(host, "Профиль");
        host.waitForScreen(ProfileAct.class, WAIT).findViewById(R.id.btn_put_balance).performClick();
        enter(host, "500");
        ok(host);
        String text = AppHost.describe(host.waitForScreen(MessageAct.class, WAIT));
        assertTrue(text, text.contains("не прошла") && text.contains("Недостаточно средств"));
        assertTrue(host.web.requests().stream().anyMatch(r -> r.startsWith("POST /v1/drivers/payments") && r.contains("\"amount\":500")));
    }
}
