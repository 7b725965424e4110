/*
 * Goes on shift and checks the online message. It then ends the shift from the menu and checks the
 * off-shift state and the offline message.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;

/** Job: go on shift from the park list and see the parks; go off shift from the menu panel. */
@RunWith(RobolectricTestRunner.class)
public class OnOffShiftTest {
    @Test
    public void goesOnAndOffShift() throws Exception {
        AppHost host = Steps.onShift();
        // A short wait is enough, because going on shift already happened inside onShift.
        assertNotNull(host.dispatch.await("old 16 online", 1000));
        Steps.menu(host, "Закончить смену");
        host.waitFor("off shift", Steps.WAIT, () -> Steps.shows(host, "[Нет смены]"));
        assertNotNull(host.dispatch.await("old 17 offline", 1000));
    }
}
