/*
 * Tracks which outgoing messages a delivery ack marks, across two conversations that share one
 * queue of undelivered messages.
 */
package ru.zenrenix.www;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Rules of DrvMessages (messages part). */
@RunWith(RobolectricTestRunner.class)
public class DrvMessagesTest {
    /** Each delivery ack marks the oldest undelivered outgoing message, whoever it went to, and no incoming one. */
    @Test
    public void deliveryAckMarksTheOldestUndeliveredOutgoingMessage() {
        DrvMessages.send("Disp", "first");
        DrvMessages.addIncomingMessage("Disp", "answer", System.currentTimeMillis());
        DrvMessages.send("102", "second");
        // The first ack goes to "first" to Disp, the oldest outgoing message, and skips the
        // incoming "answer" even though "second" was sent after it.
        DrvMessages.messageDelivered();
        // The Disp conversation lists "first" and then "answer", so its flags read delivered, then
        // not delivered.
        assertEquals("[true, false]", delivered("Disp") + "");
        assertEquals("[false]", delivered("102") + "");
        // The second ack reaches the only undelivered message left, "second" to 102.
        DrvMessages.messageDelivered();
        assertEquals("[true]", delivered("102") + "");
    }

    /**
     * Collects the delivered flags in the order the conversation returns them, so the assertions
     * can compare them as text such as "[true, false]".
     */
    private static List<Boolean> delivered(String opponent) {
        List<Boolean> l = new ArrayList<>();
        for (DrvMessages.PersonalMessage m : DrvMessages.getPersonalMessages(opponent)) {
            l.add(m.delivered);
        }
        return l;
    }
}
