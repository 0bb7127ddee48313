/*
 * Handles push-messaging callbacks for the app. Incoming messages become notifications through
 * showNotification, which opens the main activity when tapped. A new token is posted to the app's
 * server and marked registered only after the send succeeds; unregistering sends a DELETE for that
 * token. The sender id comes from resources.
 */
package lt.solderel.android.akropolis;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.github.ignition.support.http.IgnitedHttp;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends GCMBaseIntentService {

    private static final String TAG = "GcmIntentService";

    @Override
    protected void onError(Context context, String errorId) {
        // Errors are only logged; registration is not retried here.
        Log.e(TAG, errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Every push uses id 1, so a new message replaces the previous push notification in the
        // tray.
        showNotification(context, intent.getStringExtra("message"), 1);
    }

    /**
     * Shows the message as a notification with the given id that opens MainActivity. ShopMobReminder
     * shows its reminders through it too.
     */
    static void showNotification(Context context, String message, int id) {
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification mNotification = new Notification(R.drawable.ic_notification, message, System.currentTimeMillis());
        // Auto-cancel removes the notification when tapped; DEFAULT_ALL adds the default sound,
        // vibration and lights.
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        mNotification.defaults |= Notification.DEFAULT_ALL;

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // Request code and flags are 0, so the same activity intent is used for every
        // notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        mNotification.setLatestEventInfo(context, context.getString(R.string.app_name), message, contentIntent);

        mNotificationManager.notify(id, mNotification);
    }

    @Override
    protected void onRegistered(Context context, String token) {
        // The application supplies the uid for the URL and the shared HTTP client.
        AkropolisApplication app = ((AkropolisApplication) getApplication());
        Log.d("DEBUGGING", "TOKEN received.");
        try {
            JSONObject json = new JSONObject();
            json.put("token", token);
            json.put("platform", "android");
            // The server URL is built from the app uid. The body is {"token": ..., "platform":
            // "android"}, sent as UTF-8 JSON with up to 3 retries. Only a sent token is marked as
            // registered on the server, so a failed one can be sent again later.
            String url = getString(R.string.api_gcm, app.getUid());
            StringEntity payload;
            payload = new StringEntity(json.toString(), "UTF-8");

            payload.setContentType("application/json");

            try {
                Log.d(TAG, "Registering device to: " + url);
                app.getHttp()
                        .post(url, payload)
                        .retries(3)
                        .send();
                GCMRegistrar.setRegisteredOnServer(context, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onUnregistered(Context context, String token) {
        // A new client is made here instead of using the application's.
        IgnitedHttp http = new IgnitedHttp();
        try {
            Log.d(TAG, "Unregistering device at: " + R.string.api_gcm + "/" + token);
            // The URL is the registration URL with "/" and the token appended.
            http.delete(getString(R.string.api_gcm, ((AkropolisApplication) getApplication()).getUid()) + "/" + token)
                    .retries(3)
                    .send();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected String[] getSenderIds(Context context) {
        // Only one sender id is used.
        return new String[]{context.getString(R.string.gcm_sender_id)};
    }
}
