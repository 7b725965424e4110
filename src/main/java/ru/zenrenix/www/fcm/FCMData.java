/*
 * Builds the push-registration payload from the Firebase instance id and token, the package name
 * and the app version, and decides when it must be sent again. save stores the current token and
 * server time in Preferences, and isNeedUpdate later compares the live values with these.
 */
package ru.zenrenix.www.fcm;

import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class FCMData {

	private static final int DAY_TIME_IN_SEC = 24 * 60 * 60;

	private static final String API_APP_KEY = "app_key";
	private static final String API_ANDROID = "android";
	private static final String API_PLATFORM = "platform";
	private static final String API_PUSH_TOKEN = "push_token";
	private static final String API_DEVICE_ID = "device_id";
	private static final String API_RELEASE = "release";

	private Context context;

	FCMData(Context context) {
		this.context = context;
	}

	/**
	 * Returns true when the device id or token is empty, the token differs from the saved one
	 * (case ignored), or the saved time lies in the future or more than a day back. Example: saved
	 * 25 h ago gives a delta of 90000 s, which is above 86400, so the result is true.
	 */
	boolean isNeedUpdate() {
		final String savePushToken = Preferences.getSavePushToken();
		final long date = Preferences.getDataDeviceId();
		final long now = Core.getServerCurrentTimeMillis();

		// Uses server time in milliseconds, divided down to seconds to compare with
		// DAY_TIME_IN_SEC.
		long delta = (now - date) / 1000;

		if (Utils.isEmpty(getDeviceId())
				|| Utils.isEmpty(FCMData.this.getToken())
				|| !savePushToken.equalsIgnoreCase(FCMData.this.getToken())
				|| delta < 0 || delta > DAY_TIME_IN_SEC) {
			return true;
		} else {
			return false;
		}
	}

	public JSONObject getJSONParam() {
		JSONObject data = new JSONObject();
		try {
			// A JSONException is only logged, and the partly filled object is still returned.
			data.put(API_DEVICE_ID, getDeviceId());
			data.put(API_PUSH_TOKEN, getToken());
			data.put(API_APP_KEY, getAppId());
			data.put(API_PLATFORM, API_ANDROID);
			data.put(API_RELEASE, getAppVersion());
		} catch (JSONException e) {
			Logger.error(e);
		}

		return data;
	}

	public String getDeviceId() {
		// The package name is prefixed to the Firebase instance id.
		return getAppId() + FirebaseInstanceId.getInstance().getId();
	}

	private String getToken() {
		return FirebaseInstanceId.getInstance().getToken();
	}

	private String getAppId() {
		return context.getApplicationContext().getPackageName();
	}

	private String getAppVersion() {
		return context.getString(R.string.app_version);
	}

	public void save() {
		Preferences.setDataDeviceId(Core.getServerCurrentTimeMillis());
		Preferences.setSavePushToken(getToken());
	}

}
