package ru.zenrenix.www.jobs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.BankCard.BankCardStorage;
import ru.zenrenix.www.ui.ParkListAct;
import ru.zenrenix.www.ui.ProfileAct;

/** Jobs 19/24: the pay gateway answers a top-up with a server error; the app says the payment could not be made. */
@RunWith(RobolectricTestRunner.class)
public class TopUpErrorTest {
    @Test
    public void gatewayErrorSaysSo() throws Exception {
        AppHost host = AppHost.start("1001", "1234");
        host.waitFor("logged in", 20000, () -> AppHost.describe(host.top()).contains("Нет смены"));
        host.web.addCard("crew1001", "+79001234567", "5500000000000004");
        host.dispatch.command("set topup 1");
        host.dispatch.command("kick 1001");
        host.waitFor("the driver's card", 30000, () -> !BankCardStorage.getInstance().getAuthBankCardList().isEmpty());
        host.waitForScreen(ParkListAct.class, 20000).findViewById(R.id.moreBtn).performClick();
        click(find(host.top().findViewById(R.id.menuPanel), "Профиль"));
        host.pump();
        host.waitForScreen(ProfileAct.class, 20000).findViewById(R.id.btn_put_balance).performClick();
        host.run(200);
        AlertDialog sum = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) find(sum.getWindow().getDecorView(), EditText.class)).setText("500");
        sum.getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.run(200);
        host.web.failNext("/v1/drivers/payments", 500);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.waitFor("the error message", 20000, () -> ShadowToast.getLatestToast() != null
                && "Не удалось создать платёж".equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString()));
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
