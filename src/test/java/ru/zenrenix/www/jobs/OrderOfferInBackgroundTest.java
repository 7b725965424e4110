/*
 * Makes the app see itself out of the foreground, then offers an order. It waits for the floating
 * StandOutWindow to show the offer with a countdown and taps refuse there. It then checks the
 * refusal line reached the server, the window went away and the order is free again.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static ru.zenrenix.www.jobs.Steps.WAIT;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import ru.zenrenix.dispatch.DispatchServer;
import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.standout.StandOutWindow;

import java.util.List;

/** Job 6: with the app in the background the offer shows in a floating window with its countdown; the driver refuses it there. */
@RunWith(RobolectricTestRunner.class)
public class OrderOfferInBackgroundTest {
    @Test
    public void refusesTheOfferInTheFloatingWindow() throws Exception {
        AppHost host = Steps.start();
        ActivityManager.RunningAppProcessInfo launcher = new ActivityManager.RunningAppProcessInfo();
        launcher.processName = "launcher"; // the driver turned to another app
        // Only a process named launcher is reported as running, so the app's own process is not
        // listed among the running ones.
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(launcher));
        host.dispatch.command("offer 1001 5001");
        // (?s) lets .* cross the line break after the title, and \(\d+\) accepts the countdown
        // whatever number remains.
        host.waitFor("the new-order window", WAIT, () -> window() != null
                && Steps.texts(window()).matches("(?s)Новый заказ ул. Ленина, 1\\n.* \\(\\d+\\) Отказ .*"));
        Steps.tap(host, window().findViewById(R.id.btn_refuse));
        assertNotNull(host.dispatch.await("old 12 refuse 5001", WAIT));
        // window() is polled afresh on each check, because the view is removed once refused.
        host.waitFor("the window closed", WAIT, () -> window() == null);
        // A refused offer puts the order back to FREE on the server.
        assertEquals(DispatchServer.FREE, host.dispatch.order(5001).state);
    }

    /**
     * Scans the views the shadow window manager holds and returns the first StandOutWindow.Window,
     * or null when none is attached.
     */
    private static View window() {
        WindowManager windows = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) shadowOf(windows)).getViews()) {
            if (view instanceof StandOutWindow.Window) return view;
        }
        return null;
    }
}
