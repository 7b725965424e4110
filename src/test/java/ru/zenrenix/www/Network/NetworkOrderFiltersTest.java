/*
 * Checks one filter's values through a full trip: they are sent by sendOrderFilters, fed back
 * unchanged through the private receive, and read from the storage. This proves the send and the
 * receive join and split with the same separator.
 */
package ru.zenrenix.www.Network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import ru.zenrenix.www.Storage.OrderFilter.OrderFilter;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.Storage.OrderFilter.OrderFiltersEnum;

/** Filter values go out joined and come back split with one and the same separator. */
@RunWith(RobolectricTestRunner.class)
public class NetworkOrderFiltersTest {
    @Test
    public void filterValuesSentJoinedAreReadBackSplit() throws Exception {
        OrderFilter distances = new OrderFilter(OrderFiltersEnum.OrderDistances.getNumber(), true);
        distances.values.addAll(List.of("3", "10", "25"));
        Network network = Network.getInstance();
        // The message this builds ends up last in outMessages, where the next step reads it.
        network.sendOrderFilters(new ArrayList<>(List.of(distances)));

        // What went out (less the 7-byte head: marker, id, length) comes in as the server's uni 125.
        byte[] sent = ((LinkedList<OutMessage>) field("outMessages").get(network)).getLast().getBuffer();
        // Copies only the payload into the start of inBuffer, so a payload of N bytes comes from
        // sent.length - 7 bytes starting at offset 7.
        System.arraycopy(sent, 7, (byte[]) field("inBuffer").get(network), 0, sent.length - 7);
        // recvOrderFilters is private, so reflection is needed. It reads the buffer filled in the
        // step before.
        Method recv = Network.class.getDeclaredMethod("recvOrderFilters");
        recv.setAccessible(true);
        recv.invoke(network);
        // Runs the tasks queued on the main looper, so any work the receive handed to the main
        // thread is done before the check.
        shadowOf(Looper.getMainLooper()).idle();

        // The one filter sent is at index 0, and its three values come back in order: "3", "10",
        // "25".
        assertEquals(List.of("3", "10", "25"), OrderFilterStorage.getFiltersAllowedList()[0].values);
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = Network.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
