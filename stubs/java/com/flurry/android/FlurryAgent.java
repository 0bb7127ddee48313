// Stand-in for the Flurry analytics agent: not served, and nothing can be sent here. Logs only.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "Session started: " + context.getClass().getSimpleName());
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "Session ended: " + context.getClass().getSimpleName());
    }

    public static void onEvent(String eventId) {
        Log.d(TAG, "Event: " + eventId);
    }
}
