/*
 * Tracks the one active shop mob for the selected city and announces it on the event bus, or
 * announces that there is none. The cached JSON array is read on each city change: an empty array
 * means no shop mob, otherwise its first element becomes the active one. Missing or expired cache
 * data is fetched from the server, stored, and read again through the same path.
 */
package lt.solderel.android.akropolis.managers;

import android.util.Log;

import com.github.ignition.support.http.IgnitedHttpResponse;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.net.ConnectException;

import lt.solderel.android.akropolis.AkropolisApplication;
import lt.solderel.android.akropolis.MainActivity;
import lt.solderel.android.akropolis.R;
import lt.solderel.android.akropolis.entities.City;
import lt.solderel.android.akropolis.entities.ShopMob;
import lt.solderel.android.akropolis.events.ActiveShopMobEvent;
import lt.solderel.android.akropolis.events.BusProvider;
import lt.solderel.android.akropolis.events.CheckForUpdatesEvent;
import lt.solderel.android.akropolis.events.CityChangedEvent;
import lt.solderel.android.akropolis.events.NoShopMobEvent;
import lt.solderel.android.akropolis.util.HttpTask;

import org.json.JSONArray;
import org.json.JSONException;

public class ShopMobManager {
    private static ShopMobManager instance;
    private City city;
    /**
     * Null means no active shop mob; both producers key off this field, so exactly one of them
     * returns an event.
     */
    private ShopMob shopMob;
    private MainActivity activity;
    private AkropolisApplication app;
    private boolean isLoading = false;

    public static ShopMobManager instance(MainActivity activity){
        if (instance == null)
        {
            instance = new ShopMobManager(activity);
        } else
        {
           instance.activity = activity;
        }
        return instance;
    }

    private ShopMobManager(MainActivity activity){
        this.activity = activity;
        this.app = activity.getApp();
    }

    @Subscribe
    public void onCityChanged(CityChangedEvent e){
        Log.d("ShopMobManager.java","CITY CHANGED.");
        city = e.city;
        // Cleared first so that, while the new city's data is missing and being fetched, late
        // subscribers get the no-shop-mob event rather than the old city's shop mob.
        shopMob = null;
        load();
    }

    @Subscribe
    public void onCacheRefreshRequested(CheckForUpdatesEvent e){
        if(app.hasCacheExpired(getCacheKey())){
            loadFromServer();
        }
    }

    @Produce
    public ActiveShopMobEvent produceActiveShopMobEvent(){
        return shopMob != null ?  new ActiveShopMobEvent(shopMob) : null;
    }

    /**
     * Mirrors the producer above; before any data is loaded it reports no shop mob.
     */
    @Produce
    public NoShopMobEvent produceNoShopMobEvent(){
        return shopMob != null ? null : new NoShopMobEvent();
    }

    private void load(){
        try{
              if(app.hasInCache(getCacheKey())){
                  JSONArray json = new JSONArray(app.getFromCache(getCacheKey()));
                  if(json.length() == 0){
                      shopMob = null;
                      BusProvider.post(produceNoShopMobEvent());
                  }else{
                     // Only the first element is used; any further entries are ignored.
                     shopMob = new ShopMob(json.getJSONObject(0));
                     BusProvider.post(produceActiveShopMobEvent());
                  }
                  // The cached result is posted first; an expired entry is then refreshed and the
                  // answer is posted again through this method.
                  if(app.hasCacheExpired(getCacheKey())){
                      loadFromServer();
                  }
              }else{
                 loadFromServer();
              }
        } catch(JSONException e){
              // Unparseable cached text posts nothing and leaves shopMob as it was, which is null
              // right after a city change.
              e.printStackTrace();
        }
    }

    private void loadFromServer(){
        // Only one request at a time. The flag is reset when onSuccess or onError runs.
        if (!isLoading){
            isLoading = true;
            // Kept to compare by reference with the selected city when the answer arrives.
            final City requestCity = city;
            Log.d("Akropolis","STARTED LOADING SHOPMOB DATA");
            new HttpTask(activity, new HttpTask.OnHttpResultHandler() {

                @Override
                public void onError()
                {

                    Log.d("Akropolis","FAILED TO LOAD SHOPMOB DATA");
                    isLoading = false;
                }

                @Override
                public void onSuccess(IgnitedHttpResponse response)
                {
                    Log.d("Akropolis","SHOPMOB DATA RECEIVED");
                    isLoading = false;
                    try
                    {
                        // An answer for a city changed meanwhile is dropped.
                        if (response.getStatusCode() == 200 && requestCity == city)
                        {
                            String resp = response.getResponseBodyAsString();

                            app.putInCache(getCacheKey(), resp);
                            load();
                        }
                    } catch (ConnectException e)
                    {

                        e.printStackTrace();
                    } catch (IOException e)
                    {

                        e.printStackTrace();
                    }
                }

            }).execute(app.getString(R.string.api_shopmob, app.getUid(), app.getCacheDate(getCacheKey())));

        }
    }

    /**
     * Needs a city set by a prior city change, since it reads its identifier.
     */
    private String getCacheKey(){
        return "shopmob_" + city.identifier;
    }
}
