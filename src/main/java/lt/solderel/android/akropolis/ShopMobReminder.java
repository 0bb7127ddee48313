package lt.solderel.android.akropolis;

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
        GCMIntentService.showNotification(context, intent.getStringExtra("message"), NOTIFICATION_ID);
    }
}
