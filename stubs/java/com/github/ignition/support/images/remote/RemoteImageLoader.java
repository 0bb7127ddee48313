// Stand-in for ignition's RemoteImageLoader: ignition is not served. Downloads and decodes, no cache.
package com.github.ignition.support.images.remote;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.URL;

public class RemoteImageLoader {

    public RemoteImageLoader(Context context, boolean createCache) {
    }

    /** Fetches the handler's URL on a background thread; a failure hands over a null bitmap. */
    public void loadImage(final RemoteImageLoaderHandler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    InputStream in = new URL(handler.getImageUrl()).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                } catch (Exception e) {
                    Log.w("RemoteImageLoader", "Unable to load " + handler.getImageUrl(), e);
                }
                handler.sendMessage(handler.obtainMessage(0, bitmap));
            }
        }).start();
    }
}
