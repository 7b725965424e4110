/*
 * Snapshot of the current Zello message activity for display: whether a message is going out or
 * coming in, the other party's name, a status text and an icon.
 */
package ru.zenrenix.www.misc;

import android.app.Activity;

import com.zello.sdk.Contact;
import com.zello.sdk.MessageIn;
import com.zello.sdk.MessageOut;

import ru.zenrenix.www.R;

public class AppZelloMessage {
    public boolean incoming = false;
    public boolean outgoing = false;
    public String displayName = "";
    public String status = "";
    public int imageID = R.drawable.message_in;

    public AppZelloMessage(Activity activity, MessageIn messageIn, MessageOut messageOut) {
        parse(activity, messageIn, messageOut);
    }

    /**
     * Исходящее сообщение важнее входящего.
     */
    private void parse(Activity activity, MessageIn messageIn, MessageOut messageOut) {
        // Both flags come from the SDK. When neither message is active, the name and status stay
        // empty and the icon stays message_in.
        outgoing = messageOut.isActive();
        incoming = messageIn.isActive();
        if (outgoing) {
            displayName = getName(messageOut.getTo());
            // The text shows whether the outgoing message is still connecting or already sending.
            status = activity.getString(messageOut.isConnecting() ? R.string.message_connecting : R.string.message_sending);
            imageID = R.drawable.message_out;
        } else if (incoming) {
            displayName = getName(messageIn.getFrom());
            status = activity.getString(R.string.message_receiving);
            imageID = R.drawable.message_in;
        }
    }

    /**
     * Uses the display name, then the plain name, then ""; a null contact also gives "".
     */
    private static String getName(Contact contact) {
        if (contact == null)
            return "";
        String name = contact.getDisplayName();
        return name != null ? name : (contact.getName() != null ? contact.getName() : "");
    }
}
