/*
 * Opens the profile from the menu and waits for the starting balance. It checks the driver, car,
 * bank account and priority lines, then has the server change the balance and waits for the screen
 * to follow.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.ui.ProfileAct;

/** Job 13: the profile shows the driver, the car, the accounts, the priority and the balance the server changes. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Test
    public void showsProfileAndBalance() throws Exception {
        AppHost host = Steps.start();
        Steps.menu(host, "Профиль");
        ProfileAct profile = host.waitForScreen(ProfileAct.class, 20000);
        // Other fields are checked only after the balance shows, as it is the value awaited.
        host.waitFor("the balance", 20000, () -> AppHost.describe(profile).contains("[1500,00]"));
        // One snapshot serves all three checks and doubles as the failure message.
        String shown = AppHost.describe(profile);
        assertTrue(shown, shown.contains("Иванов Иван, позывной 101\nМарка: Lada\nЦвет: белый\nГосномер: А001АА\n"));
        assertTrue(shown, shown.contains("Сбербанк: счёт 40817810000000001001\n"));
        assertTrue(shown, shown.contains("Приоритет: 3/2/5"));
        // The new balance is pushed by the server while the profile stays open.
        host.dispatch.command("balance 1001 2000");
        host.waitFor("the new balance", 20000, () -> AppHost.describe(profile).contains("[2000,00]"));
    }
}
