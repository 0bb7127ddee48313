/*
 * Keeps the shop mob history list for the selected city and posts it on the event bus with
 * preloaded bitmaps for its first cards. The list is parsed from cached JSON. When the data is new
 * for the city, posting waits until up to three card images have loaded; otherwise the list is
 * posted at once. Missing or expired cache data triggers a server request whose answer is cached
 * and parsed again.
 */
package lt.solderel.android.akropolis.managers;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;

import com.github.ignition.support.http.IgnitedHttpResponse;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lt.solderel.android.akropolis.AkropolisApplication;
import lt.solderel.android.akropolis.MainActivity;
import lt.solderel.android.akropolis.R;
import lt.solderel.android.akropolis.entities.City;
import lt.solderel.android.akropolis.entities.ShopMobHistoryItem;
import lt.solderel.android.akropolis.events.BusProvider;
import lt.solderel.android.akropolis.events.CheckForUpdatesEvent;
import lt.solderel.android.akropolis.events.CityChangedEvent;
import lt.solderel.android.akropolis.events.ShopMobsLoadedEvent;
import lt.solderel.android.akropolis.util.HttpTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopMobHistoryManager {
    private final static String TAG = "ShopMobHistoryManager";
    private static ShopMobHistoryManager instance;
    /**
     * Card bitmaps keyed by city identifier, with one slot per preloaded card; a null slot means
     * that image has not arrived.
     */
    private Map<String,Bitmap[]> preloadedImages;
    private City city;
    private List<ShopMobHistoryItem> shopMobs;
    private boolean isLoading;
    /**
     * Set on a city change and after new server data, and cleared only once every preload slot is
     * filled, so a failed image makes later loads preload again.
     */
    private boolean needPreload;
    private int preloadSize;


    private MainActivity activity;
    private AkropolisApplication app;

    public static ShopMobHistoryManager instance(MainActivity activity){
        if (instance == null)
        {
            instance = new ShopMobHistoryManager(activity);
        } else
        {
            instance.activity = activity;
        }
        return instance;
    }

    private ShopMobHistoryManager(MainActivity activity){
        this.activity = activity;
        this.app = activity.getApp();
        this.preloadedImages = new HashMap<String,Bitmap[]>();
    }

    @Subscribe
    public void onCityChanged(CityChangedEvent e){
        Log.d(TAG,"onCityChanged");
        city = e.city;
        needPreload = true;
        load();
    }

    @Subscribe
    public void onCacheRefreshRequested(CheckForUpdatesEvent e){
        if(app.hasCacheExpired(getCacheKey())){
            loadFromServer();
        }
    }

    /**
     * The city's bitmap array may be absent or hold null slots and is passed on as is. After any
     * load the list is non-null, even when empty, so this yields an event from then on.
     */
    @Produce
    public ShopMobsLoadedEvent produceLoadedShopMobs(){
        return shopMobs != null ? new ShopMobsLoadedEvent(shopMobs, preloadedImages.get(city.identifier)) : null;
    }

    private void load(){
        try {
            // The list is rebuilt from scratch. With no cache it stays empty until the server
            // answers, and a JSON error leaves the items parsed so far.
            shopMobs = new ArrayList<ShopMobHistoryItem>();
            if (app.hasInCache(getCacheKey())) {
                JSONArray json = new JSONArray(app.getFromCache(getCacheKey()));
                for (int i = 0; i < json.length(); i++) {
                    JSONObject jsonObj = (JSONObject) json.get(i);
                    // Each item gets its array position as first argument, and the preload step
                    // indexes bitmaps by the item's id.
                    shopMobs.add(new ShopMobHistoryItem(i,jsonObj));
                }
                if (needPreload){
                    preloadImages(city);
                }else{
                    BusProvider.post(produceLoadedShopMobs());
                }
                // Cached data is shown first, and an expired entry is refreshed in the background;
                // the answer comes back through this method.
                if (app.hasCacheExpired(getCacheKey())) {
                    loadFromServer();
                }
            } else {
                loadFromServer();
            }
        } catch (JSONException e) {
        }
    }

    private void loadFromServer() {
        if (!isLoading) {
            isLoading = true;
            final City requestCity = city;
            Log.d(TAG,"loading shopmob history from server");
            new HttpTask(activity, new HttpTask.OnHttpResultHandler() {

                @Override
                public void onError()
                {

                    Log.d(TAG,"failed to load shopmob history data");
                    isLoading = false;
                }

                @Override
                public void onSuccess(IgnitedHttpResponse response) {
                    Log.d(TAG,"shopmob history data received");
                    isLoading = false;
                    try {
                        // An answer for a city changed meanwhile is dropped.
                        if (response.getStatusCode() == 200 && requestCity == city) {
                            String resp = response.getResponseBodyAsString();
                            app.putInCache(getCacheKey(), resp);
                            // New data may carry new photos, so the following load waits for their
                            // images again.
                            needPreload = true;
                            load();
                        }
                    } catch (ConnectException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }).execute(app.getString(R.string.api_shopmob_history, app.getUid(), app.getCacheDate(getCacheKey())));

        }
    }

    // Loads the first (up to three) card images; the list is posted once all of them have arrived,
    // or as soon as one fails or is cancelled.
    private void preloadImages(City city){

        final ImageLoader imageLoader = ImageLoader.getInstance();
        // At most three cards are preloaded: 5 items give 3 slots and 2 items give 2.
        preloadSize = shopMobs.size() < 3 ? shopMobs.size() : 3;


        final Bitmap[] images = new Bitmap[preloadSize];
        // Replaces any earlier array for this city; callbacks from an earlier preload still write
        // into their own captured array, which is no longer in the map.
        preloadedImages.put(city.identifier,images);

        for (int i = 0; i < preloadSize; i++) {
            String url = activity.getString(R.string.api_photo,shopMobs.get(i).getPhotoId() ,activity.getResources().getDimensionPixelSize(R.dimen.shopmob_card_width));

            final int id = shopMobs.get(i).getId();
            imageLoader.loadImage(url,new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    // The slot stays empty; the list is posted anyway and loads that photo itself.
                    BusProvider.post(produceLoadedShopMobs());
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage != null){
                        // The slot is picked by the item's id, not the loop index, so ids 0 to
                        // preloadSize-1 are expected. A null bitmap leaves the slot empty, which
                        // holds back posting here.
                        images[id] = loadedImage;
                    }
                    // With three slots, the first two completions post nothing, and the third
                    // posts once all slots are filled.
                    if (isPreloaded(city)){
                        needPreload = false;
                        BusProvider.post(produceLoadedShopMobs());
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    // A later load of the same photo cancels this one; the list is posted as on a
                    // failure.
                    BusProvider.post(produceLoadedShopMobs());
                }
            });
        }
    }

    /**
     * Checks the array stored for the given city, not the current field, and returns false when
     * that city has no array.
     */
    private boolean isPreloaded(City city){
        Bitmap[] images = preloadedImages.get(city.identifier);
        if (images != null){
            for (Bitmap b : images){
                if (b == null){
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Recycles each non-null bitmap of the city but leaves the array and its entries in the map.
     */
    private void clearPreloadedImages(City city){
        Bitmap[] images = preloadedImages.get(city.identifier);
        if (images != null){
            for (Bitmap b : images){
                if (b != null){
                    b.recycle();
                }
            }
        }
    }

    /**
     * Gives one cache entry per city identifier and needs a city set by a prior city change.
     */
    private String getCacheKey(){
        return "shopmobhistory_" + city.identifier;
    }

}
