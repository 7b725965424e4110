/*
 * A serializable list that maps sound event numbers to sound ids, used to find a custom sound file
 * for an event. Entries are appended without deduplication and are searched in insertion order.
 */
package ru.zenrenix.www.media;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import ru.zenrenix.www.utils.Utils;

public class SoundsParams implements Serializable {
    private ArrayList<SoundsParam> soundsParams;

    public SoundsParams() {
        soundsParams = new ArrayList<SoundsParam>();
    }

    public SoundsParams(int size) {
        soundsParams = new ArrayList<SoundsParam>(size);
    }

    /**
     * Returns "<soundId>.s" for the first entry that matches a custom event and whose file exists;
     * for example soundId 42 gives "42.s". Entries whose file is missing are skipped, so a later
     * duplicate can still match. Non-custom events and a null list give null.
     */
    public String getSoundFileNameByEvent(SoundEvents soundEvent) {
        if (soundsParams != null) {
            if (soundEvent.isCustomEvent()) {
                for (SoundsParam param : soundsParams) {
                    if (param.equals(soundEvent)) {
                        if (Utils.isExistFile(param.soundId + ".s"))
                            return param.soundId + ".s";
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    public void add(int soundEventId, int soundsId) {
        soundsParams.add(new SoundsParam(soundEventId, soundsId));
    }

    private class SoundsParam implements Serializable {
        public int soundEvents = -1;
        public int soundId = -1;

        private SoundsParam(int soundsEventId, int soundsId) {
            this.soundEvents = soundsEventId;
            this.soundId = soundsId;
        }

        /**
         * Overloads Object.equals rather than overriding it, and compares only the stored event
         * number with the event's number field.
         */
        public boolean equals(SoundEvents soundEvents) {
            return (this.soundEvents == soundEvents.number);
        }
    }

}
