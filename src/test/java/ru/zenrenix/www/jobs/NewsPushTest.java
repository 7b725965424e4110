/*
 * First the app is started from a news push. The push's extras are set on the host before login,
 * so the launch shows the news item with a start button, which logs in. Then the same push arrives
 * while the app runs; the test finds the notification by its title and sends its content intent,
 * which opens the item without the button. Last, two pushes arrive before any tap, and both the
 * notification and the opened item must follow the second one.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.NewsAct;
import ru.zenrenix.www.ui.ParkListAct;

/**
 * Job 11: a news push that starts the app opens the item; its button then starts the app and logs in.
 * One that comes while the app runs is a notification; tapping it opens the item over the app.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsPushTest {
    @Test
    public void pushOpensTheNews() throws Exception {
        // No constructor argument; the login call below starts the app with the extras set here.
        AppHost host = new AppHost(null);
        host.extras = new Bundle();
        host.extras.putString("type", "driver_news");
        host.extras.putString("news_id", "7");
        host.extras.putString("version", "1");
        host.extras.putString("change_time", "2026-01-10T09:30:00");
        host.extras.putString("header", "Ремонт дороги");
        host.extras.putString("body", "Объезд по ул. Мира");
        host.login("1001", "1234");

        Activity news = host.waitForScreen(NewsAct.class, 20000);
        // The start button shows only when a push launched the app; the later item lacks it.
        assertEquals("NewsAct: [Ремонт дороги] [Объезд по ул. Мира] [Старт]", AppHost.describe(news));
        Steps.tap(host, news.findViewById(R.id.btn_start_app));
        // The start button leads into the normal login.
        Steps.loggedIn(host);

        host.push(host.extras);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification note = newsNotification(manager);
        assertEquals("Объезд по ул. Мира", String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TEXT)));
        note.contentIntent.send();
        assertEquals("NewsAct: [Ремонт дороги] [Объезд по ул. Мира]", AppHost.describe(host.waitForScreen(NewsAct.class, 20000)));
        Steps.back(host, ParkListAct.class);

        // Two pushes before a tap: the notification shows the second, and its tap opens the second.
        host.push(host.extras);
        // A copy of the first push with a different id, header and body, so the two pushes differ
        // only in these fields.
        Bundle second = new Bundle(host.extras);
        second.putString("news_id", "8");
        second.putString("header", "Новый маршрут");
        second.putString("body", "Автобус 5 отменён");
        host.push(second);
        note = newsNotification(manager);
        assertEquals("Автобус 5 отменён", String.valueOf(note.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // Sending the intent must open the second item, not the first.
        note.contentIntent.send();
        assertEquals("NewsAct: [Новый маршрут] [Автобус 5 отменён]", AppHost.describe(host.waitForScreen(NewsAct.class, 20000)));
    }

    private static Notification newsNotification(NotificationManager manager) {
        // Takes the first notification whose title is the news title. get() throws when there is
        // none, which fails the test.
        return shadowOf(manager).getAllNotifications().stream()
                .filter(n -> "Новости".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))).findFirst().get();
    }
}
