/*
 * Moves order 5001 to the client inside using dispatch commands, then opens the release screen
 * from the taximeter. It picks the Вокзал park and the min1 time button, and checks the release
 * line the server gets once the driver goes back.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.TimeZone;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.DriverReleaseTimeAct;
import ru.zenrenix.www.ui.TaximeterAct;

/** Job 16: on an order the driver tells where (a park) and in how many minutes he will be free. */
@RunWith(RobolectricTestRunner.class)
public class DriverReleaseTest {
    @Test
    public void releaseParkAndTimeReachTheServer() throws Exception {
        AppHost host = Steps.start();
        host.dispatch.command("offer 1001 5001");
        // The offer is sent straight from the server, and the screen is waited on before it is
        // accepted.
        host.waitFor("the offer", 20000, () -> AppHost.describe(host.top()).contains("5001"));
        host.dispatch.command("accept 1001");
        host.dispatch.command("inside 1001");
        host.waitForScreen(TaximeterAct.class, 20000).findViewById(R.id.btn_release).performClick();

        host.waitForScreen(DriverReleaseTimeAct.class, 20000);
        Steps.pause(host);
        host.top().findViewById(R.id.changeBtn).performClick();
        host.waitFor("the parks", 20000, () -> AppHost.describe(host.top()).contains("[Вокзал\n"));
        Steps.text(host, host.top(), "Вокзал").performClick();
        // The min1 button in the popup sets the time to 10 minutes, as the check below shows.
        host.top().findViewById(R.id.popupPanel).findViewWithTag("min1").performClick();
        host.pump();
        assertEquals("10", ((TextView) host.top().findViewById(R.id.btn_time)).getText().toString());
        // Going back to the taximeter is what sends the release to the server.
        Steps.back(host, TaximeterAct.class);

        String sent = host.dispatch.await("release park 2 time ", 20000);
        assertNotNull(sent);
        long now = System.currentTimeMillis();
        // The line ends in local seconds: UTC millis plus the zone offset, divided by 1000, plus
        // 600 for the 10 minutes. At a local 12:00:00, for instance, the expected value is the
        // second count for 12:10:00.
        long free = (now + TimeZone.getDefault().getOffset(now)) / 1000 + 600;
        // The 120 s slack covers the time that passes between the pick and this check.
        assertTrue(sent, Math.abs(Long.parseLong(sent.substring(sent.lastIndexOf(' ') + 1)) - free) < 120);
    }
}
