/*
 * Opens the news list from the menu and waits for the data file's item. The dispatcher then
 * publishes another item, which must appear by its header only. The test opens it and goes back to
 * find its body now shown in the list.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.ui.NewsAct;
import ru.zenrenix.www.ui.NewsListAct;

/** Job 11: the news list from the menu with the data file's news, news the dispatcher publishes arriving unread, an item read. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {
    @Test
    public void readsTheNews() throws Exception {
        AppHost host = Steps.start();
        Steps.menu(host, "Новости");
        Activity list = host.waitForScreen(NewsListAct.class, 20000);
        host.waitFor("the data file's news", 20000, () -> AppHost.describe(list).contains("Добро пожаловать"));
        host.dispatch.command("news Тарифы|Новые тарифы с понедельника");
        host.waitFor("published news", 20000, () -> AppHost.describe(list).contains("Тарифы"));
        // Unread news shows only its header; the body is absent until the item is read.
        assertFalse(AppHost.describe(list).contains("Новые тарифы с понедельника"));
        Steps.clickRow(host, list, "Тарифы");
        // Opening the item asks the server for it by number, here 2.
        assertNotNull(host.dispatch.await("news item 2", 20000));
        host.waitFor("the item", 20000, () -> AppHost.describe(host.top()).equals("NewsAct: [Тарифы] [Новые тарифы с понедельника]"));
        host.waitForScreen(NewsAct.class, 1000).onBackPressed();
        // Both conditions must hold: the list is on top again, and it now shows the read item's
        // body.
        host.waitFor("read in the list", 20000, () -> host.top() == list && AppHost.describe(list).contains("Новые тарифы с понедельника"));
        // This text must never show in the list.
        assertFalse(AppHost.describe(list).contains("Сервис работает в тестовом режиме."));
    }
}
