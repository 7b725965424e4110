package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import ru.toucan.api.APIPaymentResult;
import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.ApiAct;
import ru.zenrenix.www.ui.ParkListAct;
import ru.zenrenix.www.ui.ProfileAct;

/** Jobs 19/24: the driver tops up the balance with the 2Can card reader; its payment reaches the server. */
@RunWith(RobolectricTestRunner.class)
public class CardReaderTopUpTest {
    @Test
    public void cardReaderPaymentReachesTheServer() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("use2CanReader", true).putString("touCanSecureCode", "4321").commit();
        AppHost host = AppHost.start("1001", "1234");
        host.waitFor("logged in", 20000, () -> AppHost.describe(host.top()).contains("Нет смены"));
        host.dispatch.command("set topup 2");
        host.dispatch.command("kick 1001");
        host.waitFor("logged in again", 30000, () -> new ArrayList<>(host.dispatch.received()).stream().filter(l -> l.contains("login 1001 ok")).count() == 2);
        host.waitForScreen(ParkListAct.class, 20000).findViewById(R.id.moreBtn).performClick();
        click(find(host.top().findViewById(R.id.menuPanel), "Профиль"));
        host.pump();
        host.waitForScreen(ProfileAct.class, 20000).findViewById(R.id.btn_put_balance).performClick();
        host.run(200);
        AlertDialog sum = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(sum.getWindow().getDecorView(), EditText.class)).setText("500");
        sum.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ApiAct api = host.waitForScreen(ApiAct.class, 20000);
        host.waitFor("the card reader app", 20000, () -> !host.outside.isEmpty());
        Intent pay = host.outside.get(0);
        assertEquals("ru.toucan.PAYMENT", pay.getAction());
        assertEquals(50000, pay.getIntExtra("Amount", 0));
        assertEquals("4321", pay.getStringExtra("SecureCode"));
        // The card reader app: the driver's card paid 500.
        APIPaymentResult paid = new APIPaymentResult();
        paid.Payment = 7001;
        paid.AuthorizationCode = "A1B2C3";
        paid.PaymentInfo.Amount = 50000L;
        paid.PaymentInfo.CardNumber = "411111******1111";
        shadowOf(api).receiveResult(pay, Activity.RESULT_OK, new Intent().putExtra("result", paid));
        host.pump();
        assertNotNull(host.dispatch.await("kind 1 amount 500.0 pan 411111******1111 payment 7001", 20000));
    }

    private static View find(View view, Object what) {
        if (what instanceof Class ? ((Class<?>) what).isInstance(view)
                : view instanceof TextView && ((TextView) view).getText().toString().equals(what)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), what);
                if (found != null) return found;
            }
        return null;
    }

    private static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }
}
