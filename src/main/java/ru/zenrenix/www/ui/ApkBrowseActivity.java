/*
 * Opens the BrowseFileAct file browser in the global download folder and hands a tapped file to
 * the system package installer through an ACTION_VIEW intent. show checks for the folder before
 * starting it.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.preferences.PreferencesAct;
import ru.zenrenix.www.utils.Logger;

/**
 * Recovery: lists the saved and downloaded APKs in the download folder; a tap installs one.
 */
public class ApkBrowseActivity extends BrowseFileAct {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Set before super.onCreate runs, so the base class sees the folder during its setup.
		curPath = PreferencesAct.GLOBAL_DOWNLOAD_PATH;
		super.onCreate(savedInstanceState);
	}

	@Override
	protected boolean onFileClick(String path) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
			startActivity(intent);
		} catch (Exception e) {
			Logger.error(e);
		}
		// Returns true even when no app could open the file; that failure is only logged.
		return true;
	}

	/**
	 * A missing folder counts as handled, with a toast and true; false comes only when starting
	 * the activity throws.
	 */
	public static boolean show(Activity activity) {
		// Without the folder the browser would fall back to the root.
		if (!new File(PreferencesAct.GLOBAL_DOWNLOAD_PATH).isDirectory()) {
			Core.showToast(R.string.s_no_data);
			return true;
		}
		try {
			activity.startActivity(new Intent(activity, ApkBrowseActivity.class));
			return true;
		} catch (Exception e) {
			Logger.error(e);
			return false;
		}
	}
}
