package ru.zenrenix.www.Storage.BankCard;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import ru.zenrenix.httpstub.Redirect;
import ru.zenrenix.httpstub.WebServices;
import ru.zenrenix.www.Core;
import ru.zenrenix.www.utils.ApiWrapper;

/** A card whose delete the pay gateway refused is shown again (hidden only while the delete runs). */
@RunWith(RobolectricTestRunner.class)
public class BankCardStorageTest {

    @Test
    public void cardComesBackWhenTheDeleteFails() throws Exception {
        WebServices web = new WebServices(0);
        Redirect.install(web.start());
        try {
            // The card and the storage both use this crew id, which ties the created card to the
            // list requested below.
            Core.marketCrewId = "crew-7";
            BankCard added = new BankCard();
            added.phone = "79001234567";
            added.marketCrewId = Core.marketCrewId;
            CountDownLatch created = new CountDownLatch(1);
            // createBankCard returns at once and reports through the callback, which releases the
            // latch. The wait gives up after 10 s.
            ApiWrapper.createBankCard(RuntimeEnvironment.getApplication(), added, ok -> created.countDown());
            assertTrue(created.await(10, TimeUnit.SECONDS));
            BankCardStorage cards = BankCardStorage.getInstance();
            // The card list loads in the background, so the check polls until exactly one card is
            // listed.
            cards.requestBankCards();
            waitFor("the card list", () -> cards.getNotDeleteBankCardList().size() == 1);
            BankCard shown = cards.getNotDeleteBankCardList().get(0);

            // Only the next request to the cards path gets a 500, so this delete is the one that
            // fails.
            web.failNext("/v1/drivers/cards", 500);
            cards.deleteBankCards(shown);

            // contains checks by equals, and the card must come back to the list after the failed
            // delete.
            waitFor("the card shown again", () -> cards.getNotDeleteBankCardList().contains(shown));
        } finally {
            web.stop();
        }
    }

    /**
     * Checks the condition every 20 ms and fails with the given description once 10 s have passed.
     */
    private static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }
}
