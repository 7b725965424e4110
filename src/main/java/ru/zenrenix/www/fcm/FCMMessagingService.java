/*
 * Firebase service that turns each push arriving while the app runs into a system notification;
 * opening a screen is left to the pending intent built by FCMMessage.
 */
package ru.zenrenix.www.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import ru.zenrenix.www.utils.TMNotification;

public class FCMMessagingService extends FirebaseMessagingService {

	/**
	 * Every push uses this one notification id.
	 */
	private static final int NOTIFY_ID_PUSH = 200;

	/**
	 * A push received while the app runs is shown as a notification (the latest replaces the one
	 * before); tapping it opens the push's screen.
	 */
	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		FCMMessage message = new FCMMessage(remoteMessage.getData());
		// The text comes straight from the data key "body"; Map.get returns null when the key is
		// missing.
		TMNotification.show(this, message.getTitle(this), remoteMessage.getData().get("body"),
				NOTIFY_ID_PUSH, message.getPendingIntent(this));
	}

}
