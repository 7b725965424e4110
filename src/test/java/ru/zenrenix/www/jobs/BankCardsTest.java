/*
 * Runs a bank card through its whole life at the pay gateway that the host serves as host.web. A
 * card is seeded before start, and the profile's card list must show it masked. Adding a card
 * sends the app out to a card page, and that URL holds the new card's id. The gateway then
 * authorizes the card, and the delete button on its row removes it from the screen and at the
 * gateway. host.web.requests() is the log of gateway calls that several waits inspect.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertTrue;
import static ru.zenrenix.www.jobs.Steps.*;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.AddNewBankCardAct;
import ru.zenrenix.www.ui.BankCardListAct;
import ru.zenrenix.www.ui.ProfileAct;

/** Jobs 19/24: "my cards" lists the pay gateway's cards; the driver adds a card, confirms it on the card page and deletes it. */
@RunWith(RobolectricTestRunner.class)
public class BankCardsTest {
    @Test
    public void addsAuthorizesAndDeletesACard() throws Exception {
        AppHost host = new AppHost(null);
        // The card is seeded before the app starts, so the first list the app asks for already
        // holds it.
        host.web.addCard("crew1001", "+79001234567", "5500000000000004");
        start(host, "set topup 1");
        menu(host, "Профиль");
        ProfileAct profile = host.waitForScreen(ProfileAct.class, WAIT);
        // The cards button is clicked only once the profile has made it visible.
        host.waitFor("my cards", WAIT, () -> profile.findViewById(R.id.btn_my_cards).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.btn_my_cards).performClick();
        host.pump();
        BankCardListAct list = host.waitForScreen(BankCardListAct.class, WAIT);
        // The gateway's card is listed, once the lists asked at login and by the profile are in.
        host.waitFor("the gateway's card", WAIT, () -> AppHost.describe(list).contains("550000******0004")
                && host.web.requests().stream().filter(r -> r.startsWith("GET /v1/drivers/cards")).count() >= 2);
        // Gives the app 200 more ms to settle the list before the add row is looked up.
        host.run(200);
        click(host, find(list.getWindow().getDecorView(), "Добавить"));
        host.pump();
        AddNewBankCardAct add = host.waitForScreen(AddNewBankCardAct.class, WAIT);
        ((EditText) add.findViewById(R.id.et_phone)).setText("+79001234567");
        ((EditText) add.findViewById(R.id.et_e_mail)).setText("driver@example.com");
        add.findViewById(R.id.btn_add_new_card).performClick();
        host.waitFor("the card page", WAIT, () -> !host.outside.isEmpty());
        // host.outside collects the intents the app sends outside itself; the first one here
        // carries the card page.
        String page = host.outside.get(0).getDataString();
        assertTrue(page, page.startsWith("https://pay.platform.example/cards/"));
        // Splitting the page URL on slashes gives the scheme, an empty piece, the host and
        // "cards", so element 4 is the card id the gateway needs.
        host.web.authorizeCard(page.split("/")[4], "4111111111111111"); // the driver enters the card there
        // The wait is longer here because the new card appears only after the gateway has
        // authorized it and the app has shown the list again.
        host.waitFor("the card in the list", 40000, () -> AppHost.describe(host.top()).contains("411111******1111"));
        View row = find(host.top().getWindow().getDecorView(), "411111******1111");
        while (row.findViewById(R.id.btn_del) == null) row = (View) row.getParent();
        row.findViewById(R.id.btn_del).performClick();
        ok(host);
        host.waitFor("the card gone", WAIT, () -> !AppHost.describe(host.top()).contains("411111******1111"));
        // The card leaving the screen is not enough on its own; the gateway log must also hold a
        // DELETE for a card.
        host.waitFor("deleted at the gateway", WAIT, () -> host.web.requests().stream().anyMatch(r -> r.startsWith("DELETE /v1/drivers/cards/")));
    }
}
