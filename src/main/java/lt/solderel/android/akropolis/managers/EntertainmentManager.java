/*
 * Holds the entertainment offers for the selected city and keeps them in step with the server. A
 * CityChangedEvent switches the city, loads offers at once from the app cache or else the city's
 * bundled JSON, and posts an EntertainmentLoadedEvent; if a refresh is asked for and the cache
 * entry is missing or expired, it also starts an HTTP request. A 200 response for the same city is
 * cached as received and loaded again, which posts a second event. CheckForUpdatesEvent starts the
 * same request when the cache has expired.
 */
package lt.solderel.android.akropolis.managers;

import android.util.Log;

import com.github.ignition.support.http.IgnitedHttpResponse;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import lt.solderel.android.akropolis.AkropolisApplication;
import lt.solderel.android.akropolis.MainActivity;
import lt.solderel.android.akropolis.R;
import lt.solderel.android.akropolis.entities.City;
import lt.solderel.android.akropolis.entities.Offer;
import lt.solderel.android.akropolis.events.BusProvider;
import lt.solderel.android.akropolis.events.CheckForUpdatesEvent;
import lt.solderel.android.akropolis.events.CityChangedEvent;
import lt.solderel.android.akropolis.events.EntertainmentLoadedEvent;
import lt.solderel.android.akropolis.util.HttpTask;

import org.json.JSONArray;
import org.json.JSONException;

public class EntertainmentManager {

  private static final String TAG = "EntertainmentManager";

  private AkropolisApplication app;

  private static EntertainmentManager instance;
  /**
   * Replaced on each instance() call, so new requests run against the latest activity.
   */
  private MainActivity activity;

  private City city;
  private List<Offer> offers;
  private boolean isLoading = false;

  /**
   * Creates or fetches the saved singleton instance of the EntertainmentManager.
   * 
   * @param activity
   *          the MainActivity context
   * @return a singleton EntertainmentManager instance
   */
  public static EntertainmentManager instance(MainActivity activity) {

    if (instance == null) {
      instance = new EntertainmentManager(activity);
    } else {
      instance.activity = activity;
    }

    return instance;
  }

  private EntertainmentManager(MainActivity activity) {

    this.activity = activity;
    app = activity.getApp();
  }

  @Subscribe
  public void onCityChanged(CityChangedEvent e) {

    Log.d(TAG, "onCityChanged.");

    city = e.city;
    // Cleared first so that, if neither the cache nor the bundled data parses, the producer yields
    // nothing rather than the previous city's offers.
    offers = null;

    load();

    Log.d(TAG, e.shouldRefreshCache + " " + !app.hasInCache(getCacheKey()) + " "
        + app.hasCacheExpired(getCacheKey()));

    if (e.shouldRefreshCache) {
      // Reduces to: no cached entry, or an expired one; a cached, unexpired entry starts no
      // request.
      if (!app.hasInCache(getCacheKey())
          || (app.hasInCache(getCacheKey()) && app.hasCacheExpired(getCacheKey()))) {
        Log.d(TAG, "Cache has expired, reloading map data.");
        loadFromServer();
      }
    }
  }

  @Subscribe
  public void onCacheRefreshRequested(CheckForUpdatesEvent e) {

    Log.d(TAG, "onCacheRefreshRequested.");

    // Expects a city set by an earlier CityChangedEvent, since the cache key is built from it.
    if (app.hasCacheExpired(getCacheKey())) {
      loadFromServer();
    }
  }

  @Produce
  public EntertainmentLoadedEvent produceEntertainmentLoadedEvent() {

    Log.d(TAG, "produced EntertainmentLoadedEvent.");
    return (offers != null) ? new EntertainmentLoadedEvent(offers) : null;
  }

  private void load() {

    if (app.hasInCache(getCacheKey())) {
      try {
        Log.d(TAG, "Loading Offers from cache.");
        // The cache holds the raw server body, a JSON array with one object per Offer; any failure
        // falls back to the bundled data.
        offers = parseJson(new JSONArray(app.getFromCache(getCacheKey())));
      } catch (Exception e) {
        Log.d(TAG, "Exception occured while trying to load data from cache.");
        e.printStackTrace();
        loadBundled();
      }
    } else {
      loadBundled();
    }
    // Posted after either source, so listeners hear about every load, including the one after a
    // download.
    BusProvider.post(produceEntertainmentLoadedEvent());
  }

  private void loadFromServer() {

    // Guards against overlapping requests; the flag resets after any response or failure.
    if (!isLoading) {
      isLoading = true;
      // Captured so the response is matched, by reference, against the city current when it
      // arrives; switching from city A to B mid-request drops A's response.
      final City requestCity = city;

      // The request URL comes from the api_ent_items string resource, filled with the app uid and
      // this key's cache date.
      new HttpTask(activity, new HttpTask.OnHttpResultHandler() {
        @Override
        public void onError() {
          isLoading = false;
        }

        @Override
        public void onSuccess(IgnitedHttpResponse response) {

          isLoading = false;
          try {
            // A non-200 response, or one for a city changed meanwhile, leaves the cache and the
            // current offers untouched.
            if (response.getStatusCode() == 200 && requestCity == city) {
              String resp = response.getResponseBodyAsString();
              app.putInCache(getCacheKey(), resp);
              load();
            }
          } catch (Exception e) {
            Log.e(TAG, "Unable to load Entertainment options from server.");
            e.printStackTrace();
          }
        }
      }).execute(app.getString(R.string.api_ent_items, app.getUid(), app.getCacheDate(getCacheKey())));
    }
  }

  private List<Offer> parseJson(JSONArray json) throws JSONException {

    // An empty array yields an empty list, not null.
    List<Offer> offers = new ArrayList<Offer>(json.length());

    for (int i = 0; i < json.length(); i++) {
      offers.add(new Offer(json.getJSONObject(i)));
    }

    return offers;
  }

  private void loadBundled() {

    try {
      int bundledResource = city.getBundledEntertainmentDataId();
      offers = parseJson(new JSONArray(app.getBundledData(bundledResource)));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  private String getCacheKey() {

    // One cache entry per city; identifier x gives entertainment_offers_x.
    return "entertainment_offers_" + city.identifier;
  }
}
