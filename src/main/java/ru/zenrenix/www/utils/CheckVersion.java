/*
 * Background task that downloads the package into the cache directory, reads its versionName
 * through the package manager, and deletes the file. It then compares that version with the app's
 * own version on the main thread to choose which broadcast to send. The stored context is used in
 * both doInBackground and onPostExecute, and as with any AsyncTask an instance runs once.
 */
package ru.zenrenix.www.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.zenrenix.www.R;
import ru.zenrenix.www.consts.IBroadcast;

/**
 * Проверка новой версии: скачивает APK по download_url (тот же, что качает UpdateUtil) и берёт
 * из него versionName. Новее app_version - TMDRIVER_NEED_TO_UPDATE с "versionName", иначе
 * TMDRIVER_DONT_UPDATE; диалог проверки закрывается всегда.
 */
public class CheckVersion extends AsyncTask<Void, Void, String> {

	private Context mContext;

	public CheckVersion(Context context) {
		this.mContext = context;
	}

	@Override
	protected String doInBackground(Void... params) {
		// The file name is fixed, so each run overwrites the last one, and the outer finally
		// removes the file whether the check succeeds or fails.
		File apk = new File(mContext.getCacheDir(), "check_version.apk");
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(mContext.getString(R.string.download_url)).openConnection();
			try {
				InputStream in = connection.getInputStream();
				FileOutputStream out = new FileOutputStream(apk);
				try {
					byte[] buffer = new byte[8192];
					int len;
					while ((len = in.read(buffer)) != -1)
						out.write(buffer, 0, len);
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}
			PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
			// getPackageArchiveInfo gives null when the downloaded file is not a parsable package,
			// and that is reported as no version.
			return info != null ? info.versionName : null;
		} catch (Exception e) {
			Logger.error(e);
			return null;
		} finally {
			apk.delete();
		}
	}

	@Override
	protected void onPostExecute(String versionName) {
		// Sent before the result broadcasts, on every path including a failed download.
		mContext.sendBroadcast(new Intent(IBroadcast.DIALOG_UPDATE_DISMISS));
		if (versionName == null) {
			Logger.error("CheckVersion: no version");
		} else if (Utils.checkVersion(versionName, mContext.getString(R.string.app_version)) == 1) {
			mContext.sendBroadcast(new Intent(IBroadcast.TMDRIVER_NEED_TO_UPDATE).putExtra("versionName", versionName));
		} else {
			mContext.sendBroadcast(new Intent(IBroadcast.TMDRIVER_DONT_UPDATE));
		}
	}
}
