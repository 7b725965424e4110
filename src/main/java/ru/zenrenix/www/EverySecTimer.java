/*
 * Repeating timer that calls onTick every interval milliseconds (1001 by default) until stop,
 * using a Handler created on the constructing thread.
 */
package ru.zenrenix.www;

import android.os.Handler;
import android.os.Message;

/**
 * Срабатывает каждую секунду
 * Аналог System.Windows.Forms.Timer
 */
public abstract class EverySecTimer {

    private boolean stoped;
    private Handler handler;
    private int interval;

    public EverySecTimer() {
        this(1001);
    }

    public EverySecTimer(int millisec) {
        interval = millisec;
        stoped = true;

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (stoped || (EverySecTimer.this == null)) return;
                // The next tick is queued before onTick runs, so a stop() called inside onTick
                // removes it and halts the timer.
                sendEmptyMessageDelayed(0, interval);
                onTick();
            }
        };
    }

    public void start() {
        // When already running, start does nothing, so repeated calls do not shift the tick phase.
        if (stoped) {
            stoped = false;
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, interval);
        }
    }

    /**
     * Ticks immediately and restarts the schedule, even when the timer is already running.
     */
    public void startNow() {
        stoped = false;
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }

    public void stop() {
        stoped = true;
        handler.removeMessages(0);
    }

    public boolean isLaunched() {
        return !stoped;
    }

    abstract public void onTick();

}
