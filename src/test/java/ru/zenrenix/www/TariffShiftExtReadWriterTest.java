/*
 * Checks what the tariff shift script reads for the order that TariffShifts is choosing a tariff
 * for.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The tariff shift script choosing a tariff for a candidate order reads the order's time. */
@RunWith(RobolectricTestRunner.class)
public class TariffShiftExtReadWriterTest {

    @Test
    public void candidateOrdersTimeIsItsSourceTime() {
        OrderListItem order = new OrderListItem();
        order.sourceTime = 1_800_000_000; // local unix seconds, as the server sends it
        // The script reads this static field, so it is set before the script is created.
        TariffShifts.orderForSelectTariff = order;
        TariffShiftExtReadWriter script = new TariffShiftExtReadWriter();
        assertEquals(1_800_000_000, script.onReadI("SourceTime", ""));
        // "Now" gives the candidate order's time, not the clock, so a tariff is chosen for when
        // the order runs.
        assertEquals(1_800_000_000, script.onReadI("Now", ""));
    }
}
