package lt.solderel.android.akropolis;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the alarm set by ShopMobFutureFragment and shows its "message" extra as a notification
 * that opens MainActivity, in the same way GCMIntentService shows a push message.
 */
public class ShopMobReminder extends BroadcastReceiver {

    /**
     * Push messages use id 1; the reminder keeps its own id so neither replaces the other.
     */
    private static final int NOTIFICATION_ID = 2;

    @Override
    public void onReceive(Context context, Intent intent) {
        String message = intent.getStringExtra("message");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.ic_notification, message, System.currentTimeMillis());
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.defaults |= Notification.DEFAULT_ALL;

        Intent notificationIntent = new Intent(context, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        notification.setLatestEventInfo(context, context.getString(R.string.app_name), message, contentIntent);

        manager.notify(NOTIFICATION_ID, notification);
    }
}
