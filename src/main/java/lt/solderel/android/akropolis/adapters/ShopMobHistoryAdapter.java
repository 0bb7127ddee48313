/*
 * Lists history items, each row showing a photo and a start time. The images array holds per-item
 * load state and bitmaps, filled from the preloaded bitmaps or by asynchronous ImageLoader
 * requests. Rows are built once per position and cached. clearImageCache drops the rows, cancels
 * pending displays, recycles bitmaps of loads in progress and sets images to null. After that, the
 * load callbacks leave shared state alone and recycle late bitmaps, and new rows are built without
 * a photo or date.
 */
package lt.solderel.android.akropolis.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

import lt.solderel.android.akropolis.R;
import lt.solderel.android.akropolis.entities.ShopMobHistoryItem;

import org.holoeverywhere.util.SparseArray;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.ProgressBar;
import org.holoeverywhere.widget.TextView;

/**
 * List of history items with photos loaded through ImageLoader. Each position's row is built once
 * and kept in mRows. convertView is never reused, so each row keeps its own listener and
 * holder.
 */
public class ShopMobHistoryAdapter extends BaseAdapter {

    /**
     * A private copy of the items, so later changes to the caller's list do not affect the count.
     */
    private ArrayList<ShopMobHistoryItem> shopmobs = new ArrayList<ShopMobHistoryItem>();

    private ImageLoader imageLoader;

    /**
     * Row view per position; getView returns the cached row and never uses convertView.
     */
    private SparseArray<View> mRows = new SparseArray<View>();

    private Context context = null;

    /**
     * Created one entry per item by list position, but getView indexes it by the item's id, so
     * each id must lie in 0..count-1.
     */
    private ImageWrapper images[];

    public ShopMobHistoryAdapter(Context context, List<ShopMobHistoryItem> shopmobs, Bitmap[] preloadedImages) {
        if (shopmobs != null) {
            this.shopmobs.addAll(shopmobs);
        }

        this.context = context;
        imageLoader = ImageLoader.getInstance();

        images = new ImageWrapper[this.shopmobs.size()];
        for (int i = 0; i < this.shopmobs.size(); i++) {
            images[i] = new ImageWrapper();
        }

        // Preloaded bitmaps are matched to entries by index, so the array must not be longer than
        // the item list.
        if (preloadedImages != null) {
            for (int i = 0; i < preloadedImages.length; i++) {
                images[i].bitmap = preloadedImages[i];
            }
        }
    }

    @Override
    public int getCount() {
        return shopmobs.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null or 0 when there are no items, instead of calling get on an empty list.
        return shopmobs.size() == 0 ? null : shopmobs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return shopmobs.size() == 0 ? 0 : shopmobs.get(position).getId();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = mRows.get(position);
        if (view == null) {
            LinearLayout layout = (LinearLayout) View.inflate(context, R.layout.shopmob_history_list_item, null);
            final ViewHolder holder = new ViewHolder();
            holder.id = position;
            holder.date = (TextView) layout.findViewById(R.id.shopmob_history_item_date);
            holder.image = (ImageView) layout.findViewById(R.id.shopmob_history_item_photo);
            holder.spinner = (ProgressBar) layout.findViewById(R.id.shopmob_history_loading);

            ShopMobHistoryItem shopMob = shopmobs.get(position);
            // The photo URL comes from a string resource formatted with the photo id and the card
            // width in pixels.
            final String url = context.getString(R.string.api_photo, shopMob.getPhotoId(), context.getResources()
                    .getDimensionPixelSize(R.dimen.shopmob_card_width));

            final int id = shopMob.getId();

            // Images are only bound while the cache has not been cleared
            if (images != null) {
                // The first ImageView bound for an item is kept so that clearImageCache can cancel
                // its display task.
                if (images[id].image == null) {
                    images[id].image = holder.image;
                }

                // A load is started when there is no bitmap, or when the stored one has been
                // recycled.
                if (images[id].bitmap == null || images[id].bitmap.isRecycled()) {
                    imageLoader.loadImage(url, new ImageLoadingListener() {

                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            // Hides the photo and date and shows the spinner until a callback
                            // below restores them.
                            images[id].isLoading = true;
                            holder.image.setVisibility(View.GONE);
                            holder.date.setVisibility(View.GONE);
                            holder.spinner.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // images is null here if clearImageCache ran during the load.
                            if (images != null) {
                                images[id].isLoading = false;
                            }
                            holder.spinner.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            // If images became null during the load, the cache has been cleared,
                            // so the new bitmap is recycled instead of being shown.
                            if (loadedImage != null) {
                                if (images != null) {
                                    holder.image.setImageBitmap(loadedImage);
                                    images[id].bitmap = loadedImage;
                                    images[id].isLoading = false;
                                } else {
                                    loadedImage.recycle();
                                }
                            }
                            holder.image.setVisibility(View.VISIBLE);
                            holder.date.setVisibility(View.VISIBLE);
                            holder.spinner.setVisibility(View.GONE);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                            if (images != null) {
                                images[id].isLoading = false;
                            }
                            holder.spinner.setVisibility(View.GONE);
                        }
                    });
                } else {
                    // A usable bitmap is already held, so the row shows it at once without a
                    // request.
                    Log.d("DEBUG", "using cache for " + id + " from holder " + holder.id);
                    holder.image.setImageBitmap(images[id].bitmap);
                    holder.spinner.setVisibility(View.GONE);
                    holder.date.setVisibility(View.VISIBLE);
                }
                // The date is set only while images exists, so rows built after clearImageCache
                // show no start time.
                holder.date.setText(shopMob.getStartTimeString(context));
            }
            view = layout;
            mRows.put(position, layout);
        }

        return view;
    }

    /**
     * Cancels display tasks on every recorded ImageView, and recycles bitmaps only for entries
     * still flagged as loading. Setting images to null afterwards tells callbacks still in flight
     * not to store their results.
     */
    public void clearImageCache() {
        mRows.clear();
        for (ImageWrapper image : images) {
            if (image.image != null) {
                imageLoader.cancelDisplayTask(image.image);
            }
            if (image.isLoading && image.bitmap != null) {
                image.bitmap.recycle();
                image.bitmap = null;
            }
        }
        images = null;
    }

    /**
     * Views of one row; id is the row position, used only in the cache log line.
     */
    static class ViewHolder {
        int id;
        TextView date;
        ImageView image;
        ProgressBar spinner;
    }

    /**
     * Per-item image state: the ImageView to cancel, whether a load is in progress, and the last
     * bitmap loaded or preloaded.
     */
    class ImageWrapper {
        ImageView image;
        boolean isLoading;
        Bitmap bitmap;
    }
}
