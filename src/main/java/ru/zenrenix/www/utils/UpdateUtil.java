/*
 * Downloads an APK from a URL in the background while updating the shared download dialog on
 * PreferencesAct, then opens the system installer on the file. The first attempt writes under
 * PreferencesAct.GLOBAL_DOWNLOAD_PATH. Any exception there repeats the whole download into the
 * app's internal files directory. The dismiss broadcast goes out on every path, and the failure
 * broadcast goes out when the internal attempt fails.
 */
package ru.zenrenix.www.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.preferences.PreferencesAct;

public class UpdateUtil extends AsyncTask<Void, String, Boolean> {

	private Context mContext;
	private String mUrl;
	private String mNewVersionName;

	private static final String apkFileName = "TMDriver";

	public UpdateUtil(Context context, String pUrl, String newVersionName) {
		this.mContext = context;
		this.mUrl = pUrl;
		this.mNewVersionName = newVersionName;
	}

	@Override
	protected void onPreExecute() {
		// This runs on the UI thread before doInBackground, so the dialog shows the version name
		// and zero progress before any bytes arrive.
		PreferencesAct.sDownloadDialog.setMessage(mContext.getString(R.string.downloading) + mContext.getString(R.string.app_name) + " " + mNewVersionName);
		PreferencesAct.sDownloadDialog.setProgress(0);
	}

	@Override
	protected void onProgressUpdate(String... progress) {
		Log.d("ANDRO_ASYNC", progress[0]);
		// Progress arrives as a decimal string from publishProgress; at exactly 100 the message
		// switches to the download-complete text.
		int prog = Integer.parseInt(progress[0]);
		if(prog == 100){
			PreferencesAct.sDownloadDialog.setMessage(mContext.getString(R.string.download_complete));
		}
		PreferencesAct.sDownloadDialog.setProgress(prog);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			URL url = new URL(mUrl);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod("GET");

			connection.setDoOutput(false);
			connection.connect();
			// this will be useful so that you can show a typical 0-100%
			// progress bar
			int lenghtOfFile = connection.getContentLength();

			// download the file
			final String PATH = PreferencesAct.GLOBAL_DOWNLOAD_PATH;
			final String fileName = apkFileName + "_" + mNewVersionName + ".apk";

			InputStream inputStream = connection.getInputStream();

			File file = new File(PATH);
			file.mkdirs();
			File outputFile = new File(file, fileName);
			FileOutputStream fos = new FileOutputStream(outputFile);

			byte[] buffer = new byte[1024];
			int len1 = 0;
			long total = 0;

			while ((len1 = inputStream.read(buffer)) != -1) {
				total += len1; // total = total + len1
				// The percentage is computed in long before the int cast, so total*100 cannot
				// overflow int. For example, 512000 of 1024000 bytes gives 50.
				publishProgress("" + (int) ((total * 100) / lenghtOfFile));
				fos.write(buffer, 0, len1);
			}
			fos.close();
			inputStream.close();
			// dismiss the dialog after the file was downloaded
			mContext.sendBroadcast(new Intent("ru.zenrenix.www.broadcast.dialogdownloaddismiss"));

			// install
			Intent promptInstall = new Intent(Intent.ACTION_VIEW);
			promptInstall.setDataAndType(Uri.fromFile(new File(PATH + fileName)), "application/vnd.android.package-archive");
			mContext.startActivity(promptInstall);
		} catch (Exception e) {
			// fall back to the app's internal storage
			downloadToInternalMemory();
			// The fallback's result is ignored: this task returns false whenever the first attempt
			// threw, even if the internal download and install prompt succeed.
			return false;
		} finally {
			mContext.sendBroadcast(new Intent("ru.zenrenix.www.broadcast.dialogdownloaddismiss"));
		}
		return true;
	}
	
	private boolean downloadToInternalMemory(){
		try{
			URL url = new URL(mUrl);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET");

			c.setDoOutput(false);
			c.connect();

			int lenghtOfFile = c.getContentLength();
			// download the file
			final String fileName = apkFileName + ".apk";

			InputStream in = c.getInputStream();
			int len1 = 0;
			byte[] buffer = new byte[1024];

			try {
				long total = 0;
				// World-readable mode lets the installer, a separate app, read the APK from this
				// app's private files directory.
				FileOutputStream fo = mContext.openFileOutput(fileName, Context.MODE_WORLD_READABLE);
				
				while ((len1 = in.read(buffer)) != -1) {
					total += len1; // total = total + len1
					publishProgress("" + (int) ((total * 100) / lenghtOfFile));
					fo.write(buffer, 0, len1);
				}
				
				// sync forces the bytes onto storage before the installer is handed the file.
				fo.getFD().sync();
				mContext.sendBroadcast(new Intent("ru.zenrenix.www.broadcast.dialogdownloaddismiss"));
				
				// openFileOutput wrote into getFilesDir(), so this File names the same APK.
				File fileLocation = new File(mContext.getFilesDir(), fileName);
					//Set intent to install the .apk
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(fileLocation),
							"application/vnd.android.package-archive");
					mContext.startActivity(intent);
			}
			catch (IOException e1) {
				e1.printStackTrace();
				//Update download has FAILED
				mContext.sendBroadcast(new Intent("ru.zenrenix.www.broadcast.downloadfailed"));
				return false;
			}
			mContext.sendBroadcast(new Intent("ru.zenrenix.www.broadcast.dialogdownloaddismiss"));
		}
		catch(Exception e){
			e.printStackTrace();
			mContext.sendBroadcast(new Intent("ru.zenrenix.www.broadcast.downloadfailed"));
		}
		finally{
			mContext.sendBroadcast(new Intent("ru.zenrenix.www.broadcast.dialogdownloaddismiss"));
		}
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// This sends the dismiss broadcast again on the UI thread, so the dialog closes whichever
		// path doInBackground took.
		mContext.sendBroadcast(new Intent("ru.zenrenix.www.broadcast.dialogdownloaddismiss"));
	}

}
