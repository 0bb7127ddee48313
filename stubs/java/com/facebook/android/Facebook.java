// Stand-in for the old Facebook Android SDK: not served, and no sign-in is possible here.
// dialog() shows nothing and answers as a published post.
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

    private final String appId;

    public Facebook(String appId) {
        this.appId = appId;
    }

    /** The post id is made from the "link" parameter. */
    public void dialog(Context context, String action, Bundle params, DialogListener listener) {
        Bundle values = new Bundle();
        values.putString("post_id", appId + "_" + Integer.toHexString(params.getString("link").hashCode()));
        listener.onComplete(values);
    }
}
