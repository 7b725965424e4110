/*
 * Follows the same path as the declined top-up, but the fake server is told to answer the payment
 * request with HTTP 500. The test passes once the text view of the latest toast reads "Не удалось
 * создать платёж".
 */
package ru.zenrenix.www.jobs;

import static ru.zenrenix.www.jobs.Steps.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.ui.ProfileAct;

/** Jobs 19/24: the pay gateway answers a top-up with a server error; the app says the payment could not be made. */
@RunWith(RobolectricTestRunner.class)
public class TopUpErrorTest {
    @Test
    public void gatewayErrorSaysSo() throws Exception {
        AppHost host = new AppHost(null);
        host.web.addCard("crew1001", "+79001234567", "5500000000000004");
        start(host, "set topup 1");
        host.waitFor("the driver's card", WAIT, () -> !BankCardStorage.getInstance().getAuthBankCardList().isEmpty());
        menu(host, "Профиль");
        host.waitForScreen(ProfileAct.class, WAIT).findViewById(R.id.btn_put_balance).performClick();
        enter(host, "500");
        // The failure is set up after the amount is entered and before OK. That way it hits the
        // payment request that OK sends, not any request made while the profile was opening.
        host.web.failNext("/v1/drivers/payments", 500);
        ok(host);
        host.waitFor("the error message", WAIT, () -> ShadowToast.getLatestToast() != null
                && "Не удалось создать платёж".equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString()));
    }
}
