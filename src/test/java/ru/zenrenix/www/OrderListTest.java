/*
 * Pins down when OrderList.isChanged reports a changed queue. It is given the new order list and
 * the list of orders the driver rejected.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The queue's change check (Orders.checkQueueOrderList tells the driver "the queue changed"). */
@RunWith(RobolectricTestRunner.class)
public class OrderListTest {

    @Test
    public void onlyAnOrderThatLeftUnrejectedChangesTheQueue() {
        // The queue as it stood before, holding orders 1 and 2.
        OrderList queue = new OrderList(list(order(1), order(2)));
        assertFalse("same queue", queue.isChanged(list(order(1), order(2)), list()));
        // Order 2 is gone from the new list but is in the rejected list, so it does not count as a
        // change.
        assertFalse("the driver rejected order 2", queue.isChanged(list(order(1)), list(order(2))));
        // With an empty rejected list, the same missing order 2 now counts as a change.
        assertTrue("order 2 was taken away", queue.isChanged(list(order(1)), list()));
    }

    /**
     * Only id is set, so these comparisons depend on the id alone.
     */
    private static OrderListItem order(int id) {
        OrderListItem o = new OrderListItem();
        o.id = id;
        return o;
    }

    private static ArrayList<OrderListItem> list(OrderListItem... orders) {
        return new ArrayList<>(Arrays.asList(orders));
    }
}
