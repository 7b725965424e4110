package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertTrue;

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

import java.util.ArrayList;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.AddNewBankCardAct;
import ru.zenrenix.www.ui.BankCardListAct;
import ru.zenrenix.www.ui.ParkListAct;
import ru.zenrenix.www.ui.ProfileAct;

/** Jobs 19/24: "my cards" lists the pay gateway's cards; the driver adds a card, confirms it on the card page and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class BankCardsTest {
    @Test
    public void addsAuthorizesAndDeletesACard() throws Exception {
        AppHost host = AppHost.start("1001", "1234");
        host.waitFor("logged in", 20000, () -> AppHost.describe(host.top()).contains("Нет смены"));
        host.dispatch.command("set topup 1");
        host.dispatch.command("kick 1001");
        host.waitFor("logged in again", 30000, () -> new ArrayList<>(host.dispatch.received()).stream().filter(l -> l.contains("login 1001 ok")).count() == 2);
        menu(host, "Профиль");
        ProfileAct profile = host.waitForScreen(ProfileAct.class, 20000);
        host.waitFor("my cards", 20000, () -> profile.findViewById(R.id.btn_my_cards).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.btn_my_cards).performClick();
        host.pump();
        click(find(host.waitForScreen(BankCardListAct.class, 20000).getWindow().getDecorView(), "Добавить"));
        host.pump();
        AddNewBankCardAct add = host.waitForScreen(AddNewBankCardAct.class, 20000);
        ((EditText) add.findViewById(R.id.et_phone)).setText("+79001234567");
        ((EditText) add.findViewById(R.id.et_e_mail)).setText("driver@example.com");
        add.findViewById(R.id.btn_add_new_card).performClick();
        host.waitFor("the card page", 20000, () -> !host.outside.isEmpty());
        String page = host.outside.get(0).getDataString();
        assertTrue(page, page.startsWith("https://pay.platform.example/cards/"));
        host.web.authorizeCard(page.split("/")[4], "4111111111111111");
        host.waitFor("the card in the list", 40000, () -> AppHost.describe(host.top()).contains("411111******1111"));
        View row = find(host.top().getWindow().getDecorView(), "411111******1111");
        while (row.findViewById(R.id.btn_del) == null) row = (View) row.getParent();
        row.findViewById(R.id.btn_del).performClick();
        host.run(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        host.waitFor("the card gone", 20000, () -> !AppHost.describe(host.top()).contains("411111******1111"));
        host.waitFor("deleted at the gateway", 20000, () -> host.web.requests().stream().anyMatch(r -> r.startsWith("DELETE /v1/drivers/cards/")));
    }

    private static void menu(AppHost host, String item) {
        host.waitForScreen(ParkListAct.class, 20000).findViewById(R.id.moreBtn).performClick();
        click(find(host.top().findViewById(R.id.menuPanel), item));
        host.pump();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static void click(View view) {
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
    }
}
