/*
 * Posts and clears status-bar notifications whose tap opens MainAct. show posts an auto-cancelling
 * notification with the default notification sound under a caller-chosen id. showMain posts a
 * persistent entry under a fixed id, and closeAll removes every notification of the app. Both
 * posting paths can use the same PendingIntent from createPendingIntent.
 */
package ru.zenrenix.www.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import ru.zenrenix.www.R;
import ru.zenrenix.www.ui.MainAct;

public class TMNotification {

    private static final int NOTIFY_ID_TMDRIVER = 199;

    /**
     * Shows a notification; opens the main screen if no intent is given
     */
    public static void show(Context context, String title, String body, int idNotification, PendingIntent pendingIntent) {
        Logger.info("sendNotification " + title + " " + body + " " + pendingIntent);

        PendingIntent intent = pendingIntent;
        if(intent == null)
        	intent = createPendingIntent(context);
        	
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context).setSmallIcon(R.drawable.icon).setContentTitle(title).setContentText(body)
                .setAutoCancel(true).setSound(defaultSoundUri).setContentIntent(intent);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting again with the same idNotification replaces the earlier notification rather than
        // adding a second one.
        notificationManager.notify(idNotification, notificationBuilder.build());
    }

    // add non cancelled notify
    public static void showMain(Context context, int icon) {
        if (context != null) {
        	PendingIntent pIntent = createPendingIntent(context);
            Notification note = new Notification(icon, context.getString(R.string.app_name), 0);
            // FLAG_ONGOING_EVENT keeps the entry from being swiped away or removed by clear-all;
            // only a cancel by id or closeAll removes it.
            note.flags = Notification.FLAG_ONGOING_EVENT;
            note.setLatestEventInfo(context, context.getString(R.string.app_name), "", pIntent);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFY_ID_TMDRIVER);
            notificationManager.notify(NOTIFY_ID_TMDRIVER, note);
        }
    }
    
    private static PendingIntent createPendingIntent(Context context){
    	Intent intent = new Intent(context, MainAct.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// CLEAR_TOP with NEW_TASK finishes activities above an existing MainAct instead of
		// stacking another screen. The action and category make the tap look like a launcher
		// start.
		intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT means every call yields the same PendingIntent,
		// with its contents refreshed.
		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void closeAll(Context context) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancelAll();
        } catch (NullPointerException e) {
            Logger.error(e);
        }
    }

}
