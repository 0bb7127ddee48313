// Stand-in for ignition's RemoteImageView: ignition is not served. An ImageView that loads a URL.
package com.github.ignition.core.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.github.ignition.support.images.remote.RemoteImageLoader;
import com.github.ignition.support.images.remote.RemoteImageLoaderHandler;

public class RemoteImageView extends ImageView {

    private String imageUrl;

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void loadImage() {
        new RemoteImageLoader(getContext(), false)
                .loadImage(new RemoteImageLoaderHandler(this, imageUrl, null));
    }
}
