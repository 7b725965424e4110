/*
 * Tops up the balance twice from the profile. The first top-up uses the use2CanReader preference
 * and a secure code, and the test answers the reader intent by hand. The second uses the
 * useLifePayReader preference, with the payment set up in advance through host.lifePayPays, so the
 * test only enters the sum. Each time it waits for the kind 1 payment line at the dispatch server,
 * carrying the amount, the masked card and the payment id.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.jobs.Steps.*;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.toucan.api.APIPaymentResult;
import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.ApiAct;
import ru.zenrenix.www.ui.ProfileAct;

/** Jobs 19/24: the driver tops up the balance with the 2Can card reader, then with LifePay's; each payment reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderTopUpTest {
    @Test
    public void cardReaderPaymentReachesTheServer() throws Exception {
        // Both values are committed before start, so the first top-up goes to the first reader
        // with this secure code.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use2CanReader", true).putString("touCanSecureCode", "4321").commit();
        AppHost host = start("set topup 2");
        menu(host, "Профиль");
        host.waitForScreen(ProfileAct.class, WAIT).findViewById(R.id.btn_put_balance).performClick();
        enter(host, "500");
        ApiAct api = host.waitForScreen(ApiAct.class, WAIT);
        host.waitFor("the card reader app", WAIT, () -> !host.outside.isEmpty());
        Intent pay = host.outside.get(0);
        assertEquals("ru.toucan.PAYMENT", pay.getAction());
        // 500 is passed as 50000 minor units, and the secure code from the preferences travels as
        // an extra.
        assertEquals(50000, pay.getIntExtra("Amount", 0));
        assertEquals("4321", pay.getStringExtra("SecureCode"));
        // The card reader app: the driver's card paid 500.
        APIPaymentResult paid = new APIPaymentResult();
        paid.Payment = 7001;
        paid.AuthorizationCode = "A1B2C3";
        paid.PaymentInfo.Amount = 50000L;
        paid.PaymentInfo.CardNumber = "411111******1111";
        // The result goes to ApiAct, the screen that launched the reader.
        shadowOf(api).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("result", paid));
        // Lets the app process the delivered result before the server log is awaited.
        host.pump();
        assertNotNull(host.dispatch.await("kind 1 amount 500.0 pan 411111******1111 payment 7001", WAIT));
        // Once through the LifePay app, which pays 300 with the driver's card.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use2CanReader", false).putBoolean("useLifePayReader", true).commit();
        // The payment is arranged before the tap, because this reader is not answered by hand
        // below.
        host.lifePayPays("522222******2222", "L1", "8001");
        menu(host, "Профиль");
        host.waitForScreen(ProfileAct.class, WAIT).findViewById(R.id.btn_put_balance).performClick();
        enter(host, "300");
        assertNotNull(host.dispatch.await("kind 1 amount 300.0 pan 522222******2222 payment 8001", WAIT));
    }
}
