/*
 * On a Firebase token refresh, logs the new token and has FCMManager register the device again,
 * passing this service as context.
 */
package ru.zenrenix.www.fcm;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import ru.zenrenix.www.utils.Logger;

public class FCMIdService extends FirebaseInstanceIdService {

	@Override
	public void onTokenRefresh() {
		String refreshedToken = FirebaseInstanceId.getInstance().getToken();
		Logger.info("onTokenRefresh refreshedToken = " + refreshedToken);
		FCMManager.getInstance().registeredDeviceId(this);
	}

}
