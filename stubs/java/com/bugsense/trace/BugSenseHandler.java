// Stand-in for the BugSense crash reporter: not served, and nothing can be sent here. Logs only.
package com.bugsense.trace;

import android.content.Context;
import android.util.Log;

public final class BugSenseHandler {

    private static final String TAG = "BugSenseHandler";

    private BugSenseHandler() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(TAG, "Session started: " + context.getClass().getSimpleName());
    }

    public static void sendException(Exception e) {
        Log.e(TAG, "Handled exception", e);
    }
}
