/*
 * Opens the crew state screen from the menu while on shift and picks Обед. It then waits for the
 * park list to show that state and for the set crew state line at the server.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.ui.SetCrewStateAct;

/** Job: choose a crew state from the menu panel; the park list shows it and the server records it. */
@RunWith(RobolectricTestRunner.class)
public class CrewStateTest {
    @Test
    public void setsTheCrewState() throws Exception {
        AppHost host = Steps.onShift();
        Steps.menu(host, "Состояние");
        host.waitForScreen(SetCrewStateAct.class, Steps.WAIT);
        Steps.click(host, "Обед");
        host.waitFor("state Обед", Steps.WAIT, () -> Steps.shows(host, "[Обед]"));
        // A 1 s wait is enough, because the screen has already shown the new state by this point.
        assertNotNull(host.dispatch.await("set crew state 2", 1000));
    }
}
