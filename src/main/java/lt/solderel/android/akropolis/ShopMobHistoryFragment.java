/*
 * Lists past shop mobs from data delivered over the Otto bus. The fragment is registered with the
 * bus only between onResume and onPause, so it receives load and sleep events only while it is
 * resumed. Each ShopMobsLoadedEvent stores the items and their preloaded images. Unless a
 * GoingToSleepEvent came just before it, the event also builds a new adapter over that data. The
 * close action in the navigation bar goes back and clears the adapter's image cache.
 */
package lt.solderel.android.akropolis;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.otto.Subscribe;

import java.util.List;

import lt.solderel.android.akropolis.adapters.ShopMobHistoryAdapter;
import lt.solderel.android.akropolis.entities.ShopMobHistoryItem;
import lt.solderel.android.akropolis.events.BusProvider;
import lt.solderel.android.akropolis.events.GoingToSleepEvent;
import lt.solderel.android.akropolis.events.ShopMobsLoadedEvent;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.ListView;
import org.holoeverywhere.widget.TextView;

public class ShopMobHistoryFragment extends AkropolisFragment {

    private static final String TAG = "ShopMobHistoryFragment";

    private ShopMobHistoryAdapter shopMobAdapter;

    private ListView shopMobList;

    private List<ShopMobHistoryItem> shopMobs;

    private Bitmap[] preloadedImages;

    /**
     * Set by GoingToSleepEvent. The next loaded data after it is still stored but the list is not
     * rebuilt; later loads rebuild it again.
     */
    private boolean wasAppSleeping;

    @Subscribe
    public void onShopMobHistoryLoaded(ShopMobsLoadedEvent e) {
        // Logging needs both values to be present, but the fields below are assigned even when
        // either one is null.
        if (e.shopMobs != null && e.preloadedImages != null) {
            Log.d(TAG, "onShopMobHistoryLoaded: " + e.shopMobs.size() + " " + e.preloadedImages.length);
        }
        shopMobs = e.shopMobs;
        preloadedImages = e.preloadedImages;
        // Trace for sleep, load, load: the first load only stores the data and the second rebuilds
        // the list, because the flag is reset after every load.
        if(!wasAppSleeping) {
            initList();
        }
        wasAppSleeping = false;
    }

    @Subscribe
    public void onGoingToSleep(GoingToSleepEvent e) {
        Log.d(TAG,"onShopMobHistoryGoingToSleep");
        wasAppSleeping = true;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Sets the navigation bar to the history title with a close icon; the action goes back
        // first and then clears the adapter's image cache.
        getMainActivity().getNav().getHandler()
                .onChanged(getString(R.string.shopmob_history),
                        R.drawable.navigation_action_close, new Runnable() {
                    @Override
                    public void run() {
                        ((MainActivity) getActivity()).onBackPressed();
                        shopMobAdapter.clearImageCache();
                    }
                });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "ShopMobHistoryFragment: onCreateView.");
        // The inflated root is itself the ListView, which initList later fills.
        shopMobList = (ListView) inflater.inflate(R.layout.shopmob_history, container, false);
        return shopMobList;
    }

    private void initList() {
        // A new adapter is made on every build, over the most recently stored items and images.
        shopMobAdapter = new ShopMobHistoryAdapter(getActivity(), shopMobs, preloadedImages);
        // A blank footer 40 pixels high leaves space below the last row. The list view keeps it
        // when the list is built again.
        if (shopMobList.getFooterViewsCount() == 0) {
            TextView footer = new TextView(getActivity());
            footer.setHeight(40);
            shopMobList.addFooterView(footer);
        }
        shopMobList.setAdapter(shopMobAdapter);
    }

    @Override
    public void onResume() {
        // Registration lasts only while the fragment is resumed, so Otto does not deliver events
        // posted while it is paused.
        BusProvider.register(this);
        Log.d(TAG, "ShopMobHistoryFragment: onResume");
        super.onResume();
    }

    @Override
    public void onPause() {
        BusProvider.unregister(this);
        Log.d(TAG, "ShopMobHistoryFragment: onPause");
        super.onPause();
    }
}
