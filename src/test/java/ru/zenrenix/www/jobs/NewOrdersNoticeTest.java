/*
 * Sets the new-order notice period to 10 before the app starts, then goes on shift with notices
 * turned on. The dispatcher adds an order to park 3, and the test checks the notice and then the
 * park's count on the park list.
 */
package ru.zenrenix.www.jobs;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.ui.MessageAct;

/** Job: the dispatcher adds an order to a park; the driver (notices on, shown 10 s) is told of it. */
@RunWith(RobolectricTestRunner.class)
public class NewOrdersNoticeTest {
    @Test
    public void tellsOfANewOrderInAPark() throws Exception {
        // commit writes synchronously, so the value is stored before the app starts and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("freeOrderShowMessagePeriod", "10").commit();
        AppHost host = Steps.onShift("set notify 1");
        host.dispatch.command("order 3|ул. Новая, 7|Вокзал|200");
        host.waitForScreen(MessageAct.class, Steps.WAIT);
        host.waitFor("the notice", Steps.WAIT, () -> Steps.shows(host, "[Новый заказ: \nАэропорт: 1]"));
        host.top().onBackPressed();
        // After the notice is closed, the park list shows the park with its new count.
        host.waitFor("the park's count", Steps.WAIT, () -> Steps.shows(host, "[Аэропорт\n0:1]"));
    }
}
