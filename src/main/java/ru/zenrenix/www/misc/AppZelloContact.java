/*
 * Turns a Zello SDK Contact into the fields a contact list row shows: display name, status text,
 * status icon, whether the contact is selected and whether talking is allowed. All the work
 * happens once, in the constructor, so later changes to the Contact do not show here.
 */
package ru.zenrenix.www.misc;

import android.app.Activity;

import com.zello.sdk.Contact;
import com.zello.sdk.ContactStatus;
import com.zello.sdk.ContactType;

import ru.zenrenix.www.R;

public class AppZelloContact {
    public boolean selected = false;
    public int imgContactStatus = R.drawable.user_offline;
    public String displayName = "";
    public String contactStatus = "";
    public boolean canTalk = false;

    public AppZelloContact(Activity activity, Contact contact) {
        parse(activity, contact);
    }

    /**
     * Контакт выбран, если у него есть имя. Канал или группа без связи (OFFLINE) не принимают сообщение.
     */
    private void parse(Activity activity, Contact contact) {
        String name = contact.getName();
        // A contact without a name is not selected and keeps every default: offline icon, empty
        // texts, canTalk false.
        selected = name != null && name.length() > 0;
        if (!selected)
            return;

        // Falls back to the plain name when there is no display name.
        displayName = contact.getDisplayName() != null ? contact.getDisplayName() : name;
        ContactStatus status = contact.getStatus();
        ContactType type = contact.getType();
        if (type == ContactType.CHANNEL || type == ContactType.GROUP) {
            // CONNECTING counts as not online for the icon and text. canTalk below excludes only
            // OFFLINE, so a connecting channel or group can still talk.
            boolean online = status != ContactStatus.OFFLINE && status != ContactStatus.CONNECTING;
            if (type == ContactType.GROUP)
                imgContactStatus = online ? R.drawable.group_online : R.drawable.channel_offline;
            else
                imgContactStatus = online ? R.drawable.channel_online : R.drawable.channel_offline;
            if (status == ContactStatus.CONNECTING)
                contactStatus = activity.getString(R.string.status_connecting);
            else if (!online)
                contactStatus = activity.getString(R.string.status_offline);
            else
                contactStatus = String.format(activity.getString(type == ContactType.GROUP ? R.string.status_group_users_count : R.string.status_channel_users_count),
                        contact.getUsersCount(), contact.getUsersTotal());
            canTalk = status != ContactStatus.OFFLINE;
        } else {
            // For users and gateways the icon and text follow the status; any status other than
            // BUSY, STANDBY or AVAILABLE shows as offline.
            if (status == ContactStatus.BUSY) {
                imgContactStatus = R.drawable.user_busy;
                contactStatus = activity.getString(R.string.status_busy);
            } else if (status == ContactStatus.STANDBY) {
                imgContactStatus = R.drawable.user_standby;
                contactStatus = activity.getString(R.string.status_standby);
            } else if (status == ContactStatus.AVAILABLE) {
                imgContactStatus = type == ContactType.GATEWAY ? R.drawable.gateway_online : R.drawable.user_online;
                contactStatus = activity.getString(R.string.status_online);
            } else {
                imgContactStatus = R.drawable.user_offline;
                contactStatus = activity.getString(R.string.status_offline);
            }
            // Every contact that is neither a channel nor a group can talk, whatever its status.
            canTalk = true;
        }
    }
}
