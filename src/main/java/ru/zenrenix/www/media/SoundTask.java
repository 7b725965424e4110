/*
 * Describes one sound and turns it into a MediaPlayer. There are three possible sources: an
 * absolute file path, a file in the app's private storage, and a raw resource id.
 * createMediaPlayer takes the first source that is set, in that order, and the private checks
 * below decide what counts as set.
 */
package ru.zenrenix.www.media;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.FileDescriptor;
import java.io.FileInputStream;

import ru.zenrenix.www.utils.Logger;

public class SoundTask {
	private int resId = 0;
	private String file = "";
	private String resFile = "";
	
	public SoundTask(int pResId, String pResFile) {
		resId = pResId;
		resFile = pResFile;
	}
	
	public SoundTask(int pResId, String pFile, String pResFile) {
		resId = pResId;
		resFile = pResFile;
		file = pFile;
	}

	@Override
	public String toString() {
		return "SoundPlay [" + resId + "; " + file + "; " + resFile + "]";
	}

    /**
     * Returns a prepared player. Returns null when no source is set or when any step throws.
     * Errors are logged together with toString, so the log shows the failing task's sources.
     */
    public MediaPlayer createMediaPlayer(Context context) {
        MediaPlayer mediaPlayer = null;
        try {
            if (isFileNotNull()) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(file);
                mediaPlayer.prepare();
            } else if (isResFileNotNull()) {
                mediaPlayer = new MediaPlayer();
                // resFile is a name in the app's private files directory, opened through
                // Context.openFileInput, not a full path.
                FileInputStream fis = context.openFileInput(resFile);
                FileDescriptor fd = fis.getFD();
                mediaPlayer.setDataSource(fd);
                mediaPlayer.prepare();
            } else if (isResIdNotNull()) {
                // MediaPlayer.create prepares the player itself, so no prepare call follows on
                // this branch.
                mediaPlayer = MediaPlayer.create(context, resId);
            }
        } catch (Exception e) {
            Logger.error("playHandler " + this.toString() + " error: " + e.toString());
            mediaPlayer = null;
        }
        return mediaPlayer;
    }

	/**
	 * Only the two string sources count here; a resource id alone gives false.
	 */
	public boolean isFileOrResFileNotNull() {
		return isResFileNotNull() || isFileNotNull();
	}
	
	private boolean isResFileNotNull() {
		return resFile != null && !resFile.equals("");
	}
	
	private boolean isFileNotNull() {
		return file != null && !file.equals("");
	}
	
	private boolean isResIdNotNull() {
		// Zero and negative ids count as unset, so a task built with -1 never falls back to a
		// resource.
		return resId > 0;
	}
}
