/*
 * Registers the driver on the Центр park through the park button's menu and waits for the queue
 * figures on the button. It then leaves the park the same way, checking each step's line on the
 * server.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.ui.MenuAct;

/** Job: register on a park from its button's menu (a long press, the server's default), see the queue position on the button, and leave it. */
@RunWith(RobolectricTestRunner.class)
public class ParkRegisterTest {
    @Test
    public void registersOnAParkAndLeavesIt() throws Exception {
        AppHost host = Steps.onShift();
        parkMenu(host, "Встать на стоянку");
        // The button shows the park name over its queue figures: 1/1:1 after registering, 0:1
        // after leaving.
        host.waitFor("queue position 1", Steps.WAIT, () -> Steps.shows(host, "[Центр\n1/1:1]"));
        assertNotNull(host.dispatch.await("register park 1", 1000));
        parkMenu(host, "Покинуть стоянку");
        host.waitFor("off the park", Steps.WAIT, () -> Steps.shows(host, "[Центр\n0:1]"));
        // Leaving is sent as register park -1.
        assertNotNull(host.dispatch.await("register park -1", 1000));
    }

    /**
     * Opens the Центр park's menu and long-presses the named item, the gesture the server's
     * default setting uses for menu actions.
     */
    private static void parkMenu(AppHost host, String item) {
        Steps.click(host, "Центр");
        host.waitForScreen(MenuAct.class, Steps.WAIT);
        Steps.longPress(host, Steps.text(host, host.top(), item));
    }
}
