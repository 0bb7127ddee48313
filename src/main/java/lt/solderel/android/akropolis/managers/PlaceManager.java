/*
 * Keeps the place list for the selected city and publishes it on the event bus as a
 * PlacesLoadedEvent. A city change drops the old list and refills it at once from the local cache,
 * falling back to data bundled with the app, then may ask the server. A server answer is stored in
 * the cache and read back through the same path. One shared instance holds the city, the list and
 * the in-flight flag.
 */
package lt.solderel.android.akropolis.managers;

import android.util.Log;

import com.github.ignition.support.http.IgnitedHttpResponse;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import lt.solderel.android.akropolis.AkropolisApplication;
import lt.solderel.android.akropolis.MainActivity;
import lt.solderel.android.akropolis.R;
import lt.solderel.android.akropolis.entities.City;
import lt.solderel.android.akropolis.entities.PlaceCollection;
import lt.solderel.android.akropolis.events.BusProvider;
import lt.solderel.android.akropolis.events.CheckForUpdatesEvent;
import lt.solderel.android.akropolis.events.CityChangedEvent;
import lt.solderel.android.akropolis.events.PlacesLoadedEvent;
import lt.solderel.android.akropolis.util.HttpTask;

public class PlaceManager {
    private final static String TAG = "PlaceManager";
    private static PlaceManager instance;
    private City city;
    private PlaceCollection places;
    private MainActivity activity;
    private AkropolisApplication app;
    private boolean isLoading = false;

    /**
     * Creates the shared instance on first call; later calls only swap in the given activity,
     * which later server requests are started with, while the application reference taken at
     * creation stays.
     */
    public static PlaceManager instance(MainActivity activity){
        if (instance == null)
        {
            instance = new PlaceManager(activity);
        } else
        {
            instance.activity = activity;
        }
        return instance;
    }

    private PlaceManager(MainActivity activity){
        this.activity = activity;
        this.app = activity.getApp();
    }

    @Subscribe
    public void onCityChanged(CityChangedEvent e){
        Log.d(TAG,"onCityChanged.");
        city = e.city;
        // Cleared so a late subscriber never gets the previous city's list; the load below refills
        // it straight away.
        places = null;
        load();
        // Only for a refreshing change is the server asked, and only when the city has no cached
        // entry or its entry has expired; a fresh cache entry is kept as loaded above.
        if(e.shouldRefreshCache && (!app.hasInCache(getCacheKey()) || (app.hasInCache(getCacheKey()) && app.hasCacheExpired(getCacheKey())))){
            Log.d(TAG,"Cache has expired, reloading place data.");
            loadFromServer();
        }
    }

    @Subscribe
    public void onCacheRefreshRequested(CheckForUpdatesEvent e){
        Log.d(TAG,"onCacheRefreshRequested.");
        if(app.hasCacheExpired(getCacheKey())){
            loadFromServer();
        }
    }

    /**
     * Lets a subscriber that registers later get the current list at once; while no list is loaded
     * this returns null, so no event is handed out.
     */
    @Produce
    public PlacesLoadedEvent producePlacesLoadedEvent(){
        Log.d(TAG,"produced PlacesLoadedEvents.");
        return places != null ? new PlacesLoadedEvent(places) : null;
    }

    private void load(){
        if (app.hasInCache(this.getCacheKey())) {
            try {
                Log.d(TAG,"Loading Places from cache.");
                places = new PlaceCollection(app.getFromCache(this.getCacheKey()));
                BusProvider.post(new PlacesLoadedEvent(places));
            } catch (Exception e) {
                Log.d(TAG,"Exception occured while trying to load data from cache.");
                e.printStackTrace();
                // Any failure while reading or parsing the cached text falls back to the bundled
                // copy, so a list is still posted.
                loadBundled();
            }
        } else {
            loadBundled();
        }
    }

    private void loadBundled() {
        int bundledResource = city.getBundledPlacesDataId();
        places = new PlaceCollection(app.getBundledData(bundledResource));
        BusProvider.post(new PlacesLoadedEvent(places));
    }

    private void loadFromServer(){
        // Stops overlapping requests. The flag is reset when onSuccess or onError runs.
        if (!isLoading){
            isLoading = true;
            // Captured so the callback can tell whether the selected city is still the one this
            // request was for; the comparison is by reference. While a request is in flight, a
            // call for any city is skipped, not queued.
            final City requestCity = city;
            new HttpTask(activity, new HttpTask.OnHttpResultHandler()
            {
                @Override
                public void onError()
                {
                    isLoading = false;
                }

                @Override
                public void onSuccess(IgnitedHttpResponse response)
                {
                    isLoading = false;
                    try
                    {
                        if (response.getStatusCode() == 200 && requestCity == city)
                        {
                            String resp = response.getResponseBodyAsString();

                            // Stored before load() so load() reads the new body. Non-200 responses,
                            // and answers for a city changed meanwhile, leave the cache as it was.
                            app.putInCache(getCacheKey(), resp);
                            load();
                        }
                    } catch (Exception e)
                    {
                        Log.e(TAG, "Unable to load Places from server.");
                        e.printStackTrace();
                    }
                }
            }).execute(app.getString(R.string.api_places, app.getUid(), app.getCacheDate(getCacheKey())));
        }

    }

    /**
     * Gives one cache entry per city identifier. It needs a city set by a prior city change, since
     * it reads its identifier.
     */
    private String getCacheKey(){
        return "places_" + city.identifier;
    }
}
