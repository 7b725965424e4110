/*
 * Starts the app, checks that no server time request has gone out yet, then broadcasts
 * ACTION_TIME_CHANGED and expects the dispatch link to receive "uni 66 time?".
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static ru.zenrenix.www.jobs.Steps.*;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import ru.zenrenix.www.AppHost;

/** Job 27: when the phone's time is changed the app asks the server's time again. */
@RunWith(RobolectricTestRunner.class)
public class TimeChangeTest {
    @Test
    public void timeChangeAsksTheServerTime() throws Exception {
        AppHost host = start();
        // This is the baseline, and the scan runs on a copy of the received lines. Without this
        // check, a time request sent at start-up would be enough to satisfy the await below.
        assertFalse(new ArrayList<>(host.dispatch.received()).stream().anyMatch(l -> l.contains("time?")));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        host.run(200);
        assertNotNull(host.dispatch.await("uni 66 time?", WAIT));
    }
}
