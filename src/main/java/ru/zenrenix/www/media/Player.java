/*
 * Plays a queue of SoundTask items one after another on a single MediaPlayer, driven by messages
 * sent to playHandler. While a clip plays, the head of soundTasks is its task. Each message
 * releases that player, drops the head and starts the next task. In alarm mode the queue is
 * replaced by the alarm task on every message, so the alarm repeats until stop() clears the flag.
 */
package ru.zenrenix.www.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import java.util.ArrayList;

public class Player {
    private MediaPlayer player;
    private Context context;

    private SoundTask alarmSoundTask;

    /**
     * If a MediaPlayer can't be created, the task is dropped and another message is posted, so the
     * queue moves past it instead of stalling.
     */
    private Handler playHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (player != null) {
                player.release();
                player = null;
                soundTasks.remove(0);
            }

            if (alarm) {
                soundTasks.clear();
                soundTasks.add(alarmSoundTask);
            }

            if (!soundTasks.isEmpty()) {

                final SoundTask soundTask = soundTasks.get(0);
                player = soundTask.createMediaPlayer(context);

                if (player != null) {
                    startPlayerAndSetOnPlayerComplete();
                } else {
                    clearPlayerAndDeleteCurrentSound();
                }

            }
        }
    };

    private MediaPlayer.OnCompletionListener onPlayerComplete = new MediaPlayer.OnCompletionListener() {

        @Override
        public void onCompletion(MediaPlayer mp) {
            // The delay is start time plus duration minus now, so the next message arrives at the
            // planned end of the clip; Handler treats a negative delay as zero.
            playHandler.sendEmptyMessageDelayed(0, startPlayingTime + player.getDuration() - SystemClock.uptimeMillis());
        }

    };

    private long startPlayingTime = 0;
    private boolean alarm = false;
    private ArrayList<SoundTask> soundTasks = new ArrayList<SoundTask>();

    public Player(Context context) {
        this.context = context;
    }

    public boolean isAlarm() {
        return alarm;
    }

    public void playAlarm(SoundTask soundTask) {
        if (soundTask.isFileOrResFileNotNull()) {
            alarmSoundTask = soundTask;
            alarm = true;
            play();
        } else {
            alarm = false;
        }
    }

    /**
     * removeMessages keeps at most one message pending, so repeated calls made while nothing plays
     * start playback only once.
     */
    public void play() {
        if (player == null || !player.isPlaying()) {
            playHandler.removeMessages(0);
            playHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Releases the current clip and drops its task; any tasks still queued stay for the next
     * play().
     */
    public void stop() {
        alarm = false;

        if (player != null) {
            player.release();
            player = null;
            soundTasks.remove(0);
        }
    }

    public void add(SoundTask soundTask) {
        soundTasks.add(soundTask);
    }

    public void add(ArrayList<SoundTask> soundTasks) {
        this.soundTasks.addAll(soundTasks);
    }

    private void startPlayerAndSetOnPlayerComplete() {
        player.start();
        player.setVolume(100, 100);
        // Recorded just after start() so that onPlayerComplete can measure the end of the clip
        // from it.
        startPlayingTime = SystemClock.uptimeMillis();
        player.setOnCompletionListener(onPlayerComplete);
    }

    private void clearPlayerAndDeleteCurrentSound() {
        player = null;
        soundTasks.remove(0);
        playHandler.sendEmptyMessage(0);
    }
}
