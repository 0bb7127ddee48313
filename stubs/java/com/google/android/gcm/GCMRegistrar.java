// Stand-in for Google's GCM client (com.google.android.gcm): not served, and there is no push
// service here. register() makes an id itself and hands it to the app's GCMIntentService.
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {

    private static final String PREFS = "com.google.android.gcm", PROPERTY_REG_ID = "regId",
            PROPERTY_ON_SERVER = "onServer";

    private GCMRegistrar() {
    }

    /** Every device here can take push messages. */
    public static void checkDevice(Context context) {
    }

    /** Nothing to check: register() starts the app's service itself, no receiver is needed. */
    public static void checkManifest(Context context) {
    }

    /** The stored registration id, or "" when not registered. */
    public static String getRegistrationId(Context context) {
        return prefs(context).getString(PROPERTY_REG_ID, "");
    }

    /** Makes a new registration id, stores it and delivers it to the app's GCMIntentService. */
    public static void register(Context context, String... senderIds) {
        String regId = "APA91" + UUID.randomUUID().toString().replace("-", "");
        Log.d("GCMRegistrar", "Registering for senders " + java.util.Arrays.toString(senderIds));
        setRegistrationId(context, regId);
        Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
                .setClassName(context, context.getPackageName() + ".GCMIntentService")
                .putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
        context.startService(intent);
    }

    /** A new id is not yet on the app's server. */
    static void setRegistrationId(Context context, String regId) {
        prefs(context).edit().putString(PROPERTY_REG_ID, regId).putBoolean(PROPERTY_ON_SERVER, false).commit();
    }

    /** Whether the app has marked the stored id as registered on its own server. */
    public static boolean isRegisteredOnServer(Context context) {
        return prefs(context).getBoolean(PROPERTY_ON_SERVER, false);
    }

    public static void setRegisteredOnServer(Context context, boolean flag) {
        prefs(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
