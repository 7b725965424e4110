/*
 * Puts the crew into the Центр park queue with a long press on Встать на стоянку. It then opens
 * that park's menu again and picks Машины. The crews list must show the crew, and the server must
 * have been asked for the crews of park 1.
 */
package ru.zenrenix.www.jobs;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.www.AppHost;
import ru.zenrenix.www.ui.CrewsListAct;
import ru.zenrenix.www.ui.MenuAct;

/** Job: the crews of a park (CrewsListAct from the park button's menu "cars"). */
@RunWith(RobolectricTestRunner.class)
public class CrewsListTest {
    @Test
    public void showsTheCrewsOfAPark() throws Exception {
        AppHost host = Steps.onShift();
        Steps.click(host, "Центр");
        host.waitForScreen(MenuAct.class, Steps.WAIT);
        Steps.longPress(host, Steps.text(host, host.top(), "Встать на стоянку"));
        // Waiting for the park button's queue text makes sure the crew has joined before the list
        // is opened.
        host.waitFor("queue position 1", Steps.WAIT, () -> Steps.shows(host, "[Центр\n1/1:1]"));
        Steps.click(host, "Центр");
        host.waitForScreen(MenuAct.class, Steps.WAIT);
        Steps.click(host, "Машины");
        host.waitForScreen(CrewsListAct.class, Steps.WAIT);
        host.waitFor("the crew", Steps.WAIT, () -> Steps.shows(host, "[101 Иванов Иван"));
        // The server line is awaited only after the list has shown the crew, so a short wait is
        // enough.
        assertNotNull(host.dispatch.await("crews of park 1", 1000));
    }
}
