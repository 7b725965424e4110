/*
 * Root settings screen that links to the main, interface and functional sub-screens and can apply
 * settings from SMS. Only when the is_available_update flag resource is true does it add an update
 * check and a recovery entry. The update check runs CheckVersion, and results come back as
 * broadcasts that updateReceiver, registered from onResume to onPause, turns into a new-version
 * dialog, toasts or dialog dismissals. Progress dialogs use the activity's managed dialog ids, and
 * isShowDialog gates onCreateDialog so a dialog is built only right after this class requests one.
 */
package ru.zenrenix.www.ui.preferences;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.ApkBrowseActivity;
import ru.zenrenix.www.utils.CheckVersion;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.UpdateUtil;
import ru.zenrenix.www.utils.Utils;

public class PreferencesAct extends CommonPreferencesAct {
	/**
	 * Built from the external storage root when the class loads; exportToSdcard writes its backup
	 * APK into this folder.
	 */
	public static final String GLOBAL_DOWNLOAD_PATH = Environment.getExternalStorageDirectory() + "/TMDriver/downloads/";
	/**
	 * Dialog ids passed to showDialog and dismissDialog.
	 */
	public final int DIALOG_UPDATE_PROGRESS = 0;
	public final int DIALOG_DOWNLOAD_PROGRESS = 1;
	/**
	 * Set just before showDialog and cleared inside onCreateDialog, so onCreateDialog returns null
	 * unless a show was requested.
	 */
	private boolean isShowDialog = false;
	/**
	 * Read from the launching intent in onCreate and cleared after its first use in onResume.
	 */
	private boolean needShowPreferenceMainAct = false;

	/**
	 * Version name from the last "need to update" broadcast; used in the download dialog's
	 * message.
	 */
	private static String sNewVersionName;
	/**
	 * Static and public, so the download dialog can be reached from outside this instance while a
	 * download runs.
	 */
	public static ProgressDialog sDownloadDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		// setViewControls checks the same flag before looking up these entries, since they exist
		// only when it is true.
		if (getResources().getBoolean(R.bool.is_available_update)) {
			addPreferencesFromResource(R.xml.preferences_update_and_recovery);
		}
		
		// False when the extra is absent or set to false.
		needShowPreferenceMainAct = getIntent().hasExtra("needShowPreferenceMainAct") && getIntent().getBooleanExtra("needShowPreferenceMainAct", false);
	}

	@Override
	protected void onResume() {
		super.onResume();

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("ru.zenrenix.www.broadcast.tmdriverneedtoupdate");
		intentFilter.addAction("ru.zenrenix.www.broadcast.tmdriverdontupdate");
		intentFilter.addAction("ru.zenrenix.www.broadcast.dialogupdatedismiss");
		intentFilter.addAction("ru.zenrenix.www.broadcast.dialogdownloaddismiss");
		intentFilter.addAction("ru.zenrenix.www.broadcast.downloadfailed");

		// Registered here and unregistered in onPause, so broadcasts arriving while the screen is
		// paused are not handled.
		registerReceiver(updateReceiver, intentFilter);

		if (needShowPreferenceMainAct) {
			PreferencesMainAct.show(this);
			// Cleared so returning to this screen later does not open the main settings again.
			needShowPreferenceMainAct = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(updateReceiver);
	}

	@Override
	protected void update() {

	}

	@Override
	protected void setViewControls() {
		findPreference("preferences_main").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Each link returns its show result, which is false when the target activity could
				// not be started.
				return PreferencesMainAct.show(PreferencesAct.this);
			}
		});

		findPreference("preferences_interface").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return PreferencesInterfaceAct.show(PreferencesAct.this);
			}
		});

		findPreference("preferences_functional").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				return PreferencesFunctionalAct.show(PreferencesAct.this);
			}
		});

		findPreference("setSettingFromSMS").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Utils.setSettingFromSMS();
				return true;
			}
		});

		if (getResources().getBoolean(R.bool.is_available_update)) {
			// The summary is the current_version text followed directly by app_version.
			findPreference("appUpdater").setSummary(getString(R.string.current_version) + getString(R.string.app_version));

			findPreference("appUpdater").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try {
						// The flag is set before showDialog so onCreateDialog builds the checking
						// dialog; CheckVersion reports back through broadcasts handled by
						// updateReceiver.
						isShowDialog = true;
						showDialog(DIALOG_UPDATE_PROGRESS);
						CheckVersion checkVersion = new CheckVersion(PreferencesAct.this);
						checkVersion.execute();
					}
					catch (Exception e) {
						Logger.error(e);
					}

					return true;
				}
			});

			findPreference("recoveryTm").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					return ApkBrowseActivity.show(PreferencesAct.this);
				}
			});
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Without a pending request no dialog is built and null is returned.
		if (isShowDialog) {
			switch (id) {
				case DIALOG_UPDATE_PROGRESS:
					ProgressDialog progress1 = new ProgressDialog(this);
					progress1.setMessage(getString(R.string.update_checking));
					progress1.setCancelable(true);
					progress1.show();
					// Reset so no further dialog is built until a new request sets the flag again.
					isShowDialog = false;
					return progress1;
				case DIALOG_DOWNLOAD_PROGRESS:
					sDownloadDialog = new ProgressDialog(this);
					// The message is downloading + app_name + a space + sNewVersionName, so the
					// version must be stored before this dialog is requested, as updateReceiver
					// does.
					sDownloadDialog.setMessage(getString(R.string.downloading) + getString(R.string.app_name) + " " + sNewVersionName);
					sDownloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					sDownloadDialog.setCancelable(true);
					sDownloadDialog.show();
					isShowDialog = false;
					return sDownloadDialog;

				default:
					return null;
			}
		}
		return null;
	}

	private void onCreateUpdateDialog(final String newVersionName) {
		AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(this);

		mAlertDialogBuilder.setTitle(getString(R.string.new_version_caption) + newVersionName);
		String newVersionText;
		// When external storage is not mounted, the no_sdcard_need_copy text is put in front of
		// the usual message.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			newVersionText = getString(R.string.no_sdcard_need_copy) + getString(R.string.new_version_text);
		}
		else newVersionText = getString(R.string.new_version_text);

		mAlertDialogBuilder.setMessage(newVersionText).setCancelable(true).setPositiveButton(getString(R.string.s_download), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The current APK is backed up first; then the download progress dialog is shown
				// and UpdateUtil starts with download_url and the new version name.
				exportToSdcard();
				isShowDialog = true;
				showDialog(DIALOG_DOWNLOAD_PROGRESS);
				UpdateUtil updateUtil = new UpdateUtil(PreferencesAct.this, getString(R.string.download_url), newVersionName);
				updateUtil.execute();
			}
		}).setNegativeButton(getString(R.string.s_cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = mAlertDialogBuilder.create();
		alertDialog.show();
	}

	private void exportToSdcard() {
		try {
			// The backup is named with the app label, an underscore, the app_version string and
			// ".apk", inside GLOBAL_DOWNLOAD_PATH.
			String exportTo = GLOBAL_DOWNLOAD_PATH + getApplication().getApplicationInfo().loadLabel(getPackageManager()).toString() + "_" + getString(R.string.app_version)
					+ ".apk";
			// sourceDir is this app's installed APK, copied byte for byte.
			File importApk = new File(getApplication().getApplicationInfo().sourceDir);
			File exportApk = new File(exportTo);
			FileInputStream inputStream = new FileInputStream(importApk);
			FileOutputStream outputStream = new FileOutputStream(exportApk);
			byte buffer[] = new byte[1024];
			int length = 0;

			// Copies in 1024-byte chunks until read returns -1 at end of file.
			while ((length = inputStream.read(buffer)) > 0) {
				outputStream.write(buffer, 0, length);
			}
			inputStream.close();
			outputStream.close();
			Core.showToastLong(getString(R.string.backup_successful) + exportTo, 0);
		}
		catch (FileNotFoundException e) {
			// Raised when either file cannot be opened, for example when the download folder does
			// not exist.
			Core.showToastLong(R.string.backup_unsuccessful, 0);
		}
		catch (IOException e) {
			Core.showToastLong(R.string.backup_unsuccessful, 0);
		}
	}

	private BroadcastReceiver updateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Only the five actions registered in onResume arrive here; each one maps to a
				// single reaction.
				if (intent.getAction().equals("ru.zenrenix.www.broadcast.tmdriverneedtoupdate")) {
					// Stored before the dialog opens, because the download progress dialog reads
					// it later.
					sNewVersionName = intent.getStringExtra("versionName");
					onCreateUpdateDialog(sNewVersionName);
				}
				else if (intent.getAction().equals("ru.zenrenix.www.broadcast.tmdriverdontupdate")) {
					Core.showToast(getString(R.string.this_is_last_version));
				}
				else if (intent.getAction().equals("ru.zenrenix.www.broadcast.dialogupdatedismiss")) {
					// dismissDialog throws IllegalArgumentException for an id never shown through
					// showDialog; the catch below logs that case.
					dismissDialog(DIALOG_UPDATE_PROGRESS);
				}
				else if (intent.getAction().equals("ru.zenrenix.www.broadcast.dialogdownloaddismiss")) {
					dismissDialog(DIALOG_DOWNLOAD_PROGRESS);
				}
				else if (intent.getAction().equals("ru.zenrenix.www.broadcast.downloadfailed")) {
					Core.showToast(getString(R.string.download_failed));
				}
			}
			catch (IllegalArgumentException e) {
				Logger.error(e);
			}
		}
	};

	public static boolean show(Context context) {
		// The one-argument form never opens the main settings automatically.
		return show(context, false);
	}

	public static boolean show(Context context, boolean needShowPreferenceMainAct) {
		boolean result = false;
		try {
			// The extra is always set, so onCreate reads an explicit value; false is returned on
			// ActivityNotFoundException.
			context.startActivity(new Intent(context, PreferencesAct.class).putExtra("needShowPreferenceMainAct", needShowPreferenceMainAct));
			result = true;
		} catch (ActivityNotFoundException e) {
		}
		return result;
	}
}
