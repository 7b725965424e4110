/*
 * Drives the whole app through AppHost against a test dispatcher. It sends the driver's own alarm
 * and checks that it reaches the server. It then plays in other drivers' alarms and checks that
 * each one appears, first as a screen and then, once the app counts as in the background, as a
 * floating window.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.standout.StandOutDriverAlarm;
import ru.zenrenix.www.standout.StandOutWindow;
import ru.zenrenix.www.ui.AlarmAct;
import ru.zenrenix.www.ui.DriverAlarmAct;
import ru.zenrenix.www.ui.ParkListAct;

/**
 * Job 15: the driver's alarm counts down and reaches the server; another driver's alarm shows as a
 * screen, or as a floating window while the app is in the background.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    @Test
    public void alarmGoesOutAndAnotherDriversAlarmShows() throws Exception {
        // Login 1001 is the one the dispatcher later expects in the outgoing ALARM line.
        AppHost host = AppHost.start("1001", "1234");
        ParkListAct parks = host.waitForScreen(ParkListAct.class, 20000);
        // The park list can be on top before login ends; the "Нет смены" text is the sign that
        // login is done.
        host.waitFor("logged in", 20000, () -> AppHost.describe(host.top()).contains("Нет смены"));
        parks.findViewById(R.id.alarmBtn).performClick();
        host.waitForScreen(AlarmAct.class, 20000);
        // Waiting for ParkListAct again means the alarm screen finished and the app came back.
        host.waitForScreen(ParkListAct.class, 20000);
        // The test treats a null result as the ALARM line from 1001 not arriving within 20
        // seconds.
        assertNotNull(host.dispatch.await("<- 1001 old 26 ALARM", 20000));

        // The alarm of login 1002 must show as crew 102 with that driver's name.
        host.dispatch.command("alarm 1002");
        host.waitForScreen(DriverAlarmAct.class, 20000);
        assertTrue(AppHost.describe(host.top()).contains("Тревога! Экипаж 102, водитель Петров Пётр"));
        host.dispatch.command("alarm 1003"); // a second alarm while the first is shown
        // DriverAlarmAct is already on top, so the wait checks that its text changes to crew 103.
        host.waitFor("the second alarm", 20000, () -> AppHost.describe(host.top()).contains("Тревога! Экипаж 103, водитель Сидоров Сидор"));

        ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
        other.processName = "launcher";
        Context app = RuntimeEnvironment.getApplication();
        // Only another process is listed, so the app's own process is not in the foreground and
        // the app counts as in the background.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(other));
        host.dispatch.command("alarm 1002");
        // This time the same alarm opens the StandOutDriverAlarm window with id 4 instead of a
        // screen.
        host.waitFor("alarm window", 20000, () -> StandOutWindow.isExistingId(StandOutDriverAlarm.class, 4));
        List<View> windows = ((ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The newest view added to the window manager is taken to be the alarm window.
        TextView text = windows.get(windows.size() - 1).findViewById(R.id.tv_text);
        assertTrue(text.getText().toString().contains("Тревога! Экипаж 102, водитель Петров Пётр"));
    }
}
