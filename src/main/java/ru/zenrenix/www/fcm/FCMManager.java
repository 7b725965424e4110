/*
 * Handles the device's push registration and incoming push messages through one eagerly created
 * instance. registeredDeviceId sends the FCMData to the server through ApiWrapper and saves it
 * only if the server accepts it. getDeviceId and isContainsMessage catch every error and return a
 * fallback. Both receive paths build an FCMMessage and pass it to handle, which stores the push
 * object in Core and then opens the message's screen.
 */
package ru.zenrenix.www.fcm;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.utils.ApiWrapper;
import ru.zenrenix.www.utils.Logger;

/**
 * Регистрация устройства на push-сервере и обработка push-сообщения, пришедшего в extras MainAct.
 */
public class FCMManager {
	/**
	 * Created when the class loads, so getInstance needs no lock.
	 */
	private static final FCMManager instance = new FCMManager();

	public static FCMManager getInstance() {
		return instance;
	}

	/**
	 * Registers the device id and push token when they changed or a day has passed; the save
	 * happens only after the server accepted them. Errors are only logged.
	 */
	public void registeredDeviceId(Context context) {
		try {
			final FCMData data = new FCMData(context);
			if (data.isNeedUpdate()) {
				ApiWrapper.registeredDeviceId(context, data, new ApiWrapper.IRegisteredListener() {
					@Override
					public void onResult(boolean success) {
						// Saved only on success, so after a failed call isNeedUpdate still reports
						// a change and the next call tries again.
						if (success)
							data.save();
					}
				});
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	/**
	 * Never throws: the login goes on without a device id ("" is not sent).
	 */
	public String getDeviceId(Context context) {
		try {
			return new FCMData(context).getDeviceId();
		} catch (Throwable e) {
			Logger.error(e);
			return "";
		}
	}

	/**
	 * True only for a push this app handles (one that carries an object, e.g. driver_news).
	 */
	public boolean isContainsMessage(Bundle bundle) {
		try {
			return bundle != null && new FCMMessage(bundle).getObject() != null;
		} catch (Exception e) {
			Logger.error(e);
			return false;
		}
	}

	/**
	 * The app was started by the push: its screen closes the app on back ("special").
	 */
	public void messageSpecialReceived(Activity activity, Bundle bundle) {
		handle(activity, new FCMMessage(bundle, true));
	}

	public void messageReceived(Context context, Bundle bundle) {
		handle(context, new FCMMessage(bundle));
	}

	private void handle(Context context, FCMMessage message) {
		try {
			Object object = message.getObject();
			if (object != null) {
				// The object is stored before the activity starts, so the opened screen can read
				// it.
				Core.saveFCMObject(object);
				context.startActivity(message.getIntent(context));
			}
		} catch (Exception e) {
			Logger.error(e);
		}
	}
}
