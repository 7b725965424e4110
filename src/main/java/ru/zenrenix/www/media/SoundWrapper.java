/*
 * A process-wide front end to one Player: it turns prices, stored sound files and sound events
 * into SoundTask objects, queues them and starts playback. The singleton holds the current
 * SoundsParams and currency, which later playEvent and playPrice calls read. The Player is built
 * from Core.getApplication() when the instance is first created, so the application must exist by
 * then. Alarm playback uses its own Player call and blocks ordinary events while it is active.
 */
package ru.zenrenix.www.media;

import ru.zenrenix.www.Core;

public class SoundWrapper {
    private volatile static SoundWrapper instance = null;

    /**
     * Double-checked locking: the volatile field makes a fully built instance visible to other
     * threads, and the local copy keeps the fast path to one volatile read.
     */
    public static SoundWrapper getInstance() {
        SoundWrapper localInstance = instance;
        if (localInstance == null) {
            synchronized (SoundWrapper.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new SoundWrapper();
                }
            }
        }
        return localInstance;
    }
    private SoundsParams soundsParams = new SoundsParams();
    private Currency currency = Currency.rub;
    private Player player = new Player(Core.getApplication());

    public void setSoundsParams(SoundsParams soundsParams) {
        this.soundsParams = soundsParams;
    }

    public void setCurrencyName(String currencyName) {
        this.currency = Currency.parse(currencyName);
    }

    public void stop() {
        player.stop();
    }

    /**
     * The price rule expands the amount and currency into several tasks, which are queued together
     * before play starts.
     */
    public void playPrice(double price) {
        PricePlayRule priceRule = new PricePlayRule(price, currency);
        player.add(priceRule.getSoundTasks());
        player.play();
    }

    public void playResFile(String resFile) {
        // A resource id of -1 counts as unset in SoundTask, so only the stored file is tried.
        player.add(new SoundTask(-1, resFile));
        player.play();
    }


    public void playAlert() {
        player.playAlarm(createSoundTaskBySoundEvents(SoundEvents.Alarm));
    }

    public void playEvent(SoundEvents soundEvents) {
        // Events are dropped, not queued, while the player reports an alarm.
        if (!player.isAlarm()) {
            player.add(createSoundTaskBySoundEvents(soundEvents));
            player.play();
        }
    }

    /**
     * All three sources are filled in. SoundTask prefers the event's file, then the custom stored
     * file from soundsParams (null when none applies), then the built-in resource.
     */
    private SoundTask createSoundTaskBySoundEvents(SoundEvents soundEvents) {
        return new SoundTask(soundEvents.getResId(Core.getApplication()), soundEvents.getFile(), soundsParams.getSoundFileNameByEvent(soundEvents));
    }
}
