// Stand-in for the old Facebook Android SDK: not served, and no sign-in is possible here.
// dialog() shows nothing; it keeps what it was given and answers as a published post.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

public class Facebook {

    public interface DialogListener {
        void onComplete(Bundle values);

        void onFacebookError(FacebookError e);

        void onError(DialogError e);

        void onCancel();
    }

    public final String appId;
    public String lastAction;
    public Bundle lastParams;

    public Facebook(String appId) {
        this.appId = appId;
    }

    /** The post id is made from the "link" parameter; without a link no post is made. */
    public void dialog(Context context, String action, Bundle params, DialogListener listener) {
        lastAction = action;
        lastParams = params;
        Bundle values = new Bundle();
        String link = params.getString("link");
        if (link != null) {
            values.putString("post_id", appId + "_" + Integer.toHexString(link.hashCode()));
        }
        listener.onComplete(values);
    }
}
