/*
 * Checks the two timers that Orders derives from the last accept time: whether a refusal is still
 * allowed, and the arrival countdown in seconds.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The time since an order was accepted, in seconds: the refusal window and the arrival countdown. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    @Test
    public void secondsSinceAcceptAreTakenFromTheWholeMilliseconds() {
        ServerSettings.setAllowOrderRefuseAfterConfirmSec(30);
        Orders.setEnableRefuseAfterConfirm(true);
        OrderListItem accepted = new OrderListItem();
        accepted.id = 5001;
        OrderListItem other = new OrderListItem();
        other.id = 5002;
        Orders.setLastAcceptOrderTime(accepted.id);
        // The 5 is the arrival time in minutes, which the countdown below turns into seconds.
        Orders.setLastConfirmOrder(accepted.id, 5);

        // accepted just now with 5 minutes to arrive
        assertTrue(Orders.getEnableRefuseAfterConfirm(accepted));
        // 5 minutes is 300 s. The delta of 2 absorbs the time the test itself takes.
        assertEquals(300, Orders.calcAcceptTimer(accepted), 2);

        // no accept time (0): the refusal window is long gone and the arrival is long overdue
        assertFalse(Orders.getEnableRefuseAfterConfirm(other));
        // With an accept time of 0 the countdown is 0 minus now, in whole seconds. For example, at
        // 1,000,500 ms the countdown is -1000.
        assertEquals(-System.currentTimeMillis() / 1000, Orders.calcAcceptTimer(other), 2);
    }
}
