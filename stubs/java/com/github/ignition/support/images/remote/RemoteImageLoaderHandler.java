// Stand-in for ignition's RemoteImageLoaderHandler: ignition is not served. Shows the loaded bitmap.
package com.github.ignition.support.images.remote;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

public class RemoteImageLoaderHandler extends Handler {

    private final ImageView imageView;
    private final String imageUrl;

    public RemoteImageLoaderHandler(ImageView imageView, String imageUrl, Drawable errorDrawable) {
        super(Looper.getMainLooper());
        this.imageView = imageView;
        this.imageUrl = imageUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    @Override
    public final void handleMessage(Message msg) {
        handleImageLoaded((Bitmap) msg.obj, msg);
    }

    /** Puts the bitmap, if one was loaded, into the view. */
    protected boolean handleImageLoaded(Bitmap bitmap, Message msg) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
        return true;
    }
}
