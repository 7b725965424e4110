/*
 * Lists the app's sound events and, for each one, where its sound comes from: a built-in raw
 * resource through getResId, or a file path stored in Preferences through getFile. The number
 * field separates events with a configurable sound from the rest, which carry -1.
 */
package ru.zenrenix.www.media;

import android.content.Context;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;

public enum SoundEvents {
    None(-1),
    CachedPacket(-1),
    PrizeOrder(-1),
    Message(0),
    IncomingOrder(1),
    FreeOrder(2),
    RefuseOrder(3),
    InternalMessage(4),
    NewLocation(5),
    LoseLocation(6),
    Disconnect(7),
    Alarm(8);

    /**
     * Values 0 to 8 mark events with a configurable sound, which isCustomEvent tests for; None,
     * CachedPacket and PrizeOrder carry -1.
     */
    public int number = -1;

    SoundEvents(int number) {
        this.number = number;
    }

    public boolean isCustomEvent() {
        return number >= 0;
    }

    /**
     * Returns -1 for None, CachedPacket and Alarm, which have no built-in sound here. The two
     * location events also give -1 unless the boolean resource use_special_sound_for_location is
     * true. PrizeOrder has a built-in sound even though it is not custom.
     */
    public int getResId(Context context) {
        int resId = -1;
        switch (this) {
            case FreeOrder:
                resId = R.raw.event_free_order;
                break;

            case Message:
                resId = R.raw.event_message;
                break;

            case RefuseOrder:
                resId = R.raw.event_refuse_order;
                break;

            case PrizeOrder:
                resId = R.raw.event_prize_order;
                break;

            case IncomingOrder:
                resId = R.raw.event_incoming_order;
                break;

            case InternalMessage:
                resId = R.raw.event_internal_message;
                break;

            case Disconnect:
                resId = R.raw.event_disconnect;
                break;

            case LoseLocation:
                if (context.getResources().getBoolean(R.bool.use_special_sound_for_location))
                    resId = R.raw.event_lose_location;
                break;

            case NewLocation:
                if (context.getResources().getBoolean(R.bool.use_special_sound_for_location))
                    resId = R.raw.event_new_location;
                break;
        }

        return resId;
    }

    /**
     * Returns null for None, CachedPacket and PrizeOrder. Every other event, Alarm included, reads
     * its stored sound from Preferences.
     */
    public String getFile() {
        switch (this) {
            case FreeOrder:
                return Preferences.getFreeOrderSound();
            case Message:
                return Preferences.getMessageSound();
            case RefuseOrder:
                return Preferences.getRefuseSound();
            case IncomingOrder:
                return Preferences.getOrderSound();
            case InternalMessage:
                return Preferences.getIntMessageSound();
            case Disconnect:
                return Preferences.getDisconnectSound();
            case LoseLocation:
                return Preferences.getLoseLocationSound();
            case NewLocation:
                return Preferences.getNewLocationSound();
            case Alarm:
                return Preferences.getAlertSound();
        }

        return null;
    }

}
