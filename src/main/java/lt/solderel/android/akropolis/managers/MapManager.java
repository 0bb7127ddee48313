/*
 * Holds the multi-floor indoor map of the selected city. A CityChangedEvent loads every floor from
 * the cache when the city's summary key exists, otherwise from bundled JSON, and posts a
 * MapsLoadedEvent; if a refresh is asked for and the summary key is missing or expired, each floor
 * is requested from the server. Floors are cached under their own keys, and the summary key is
 * written only once all floors of a round arrive. Downloaded floors are not parsed here; the next
 * load() picks them up.
 */
package lt.solderel.android.akropolis.managers;

import android.util.Log;

import com.github.ignition.support.http.IgnitedHttpResponse;
import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import lt.solderel.android.akropolis.AkropolisApplication;
import lt.solderel.android.akropolis.MainActivity;
import lt.solderel.android.akropolis.R;
import lt.solderel.android.akropolis.entities.BuildingMap;
import lt.solderel.android.akropolis.entities.City;
import lt.solderel.android.akropolis.events.BusProvider;
import lt.solderel.android.akropolis.events.CheckForUpdatesEvent;
import lt.solderel.android.akropolis.events.CityChangedEvent;
import lt.solderel.android.akropolis.events.MapsLoadedEvent;
import lt.solderel.android.akropolis.util.HttpTask;
import lt.solderel.android.indoormap.models.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MapManager {

  private static final String TAG = "MapManager";

  private AkropolisApplication app;

  private static MapManager instance;
  /**
   * Replaced on each instance() call so HTTP tasks use the current activity.
   */
  private MainActivity activity;

  private City city;
  private BuildingMap building;
  private boolean isLoading = false;
  /**
   * Floors stored in the current download round; reset in loadFromServer.
   */
  private int loadedFloors = 0;

  /**
   * Creates or fetches the saved singleton instance of the MapManager.
   * 
   * @param activity
   *          the MainActivity context
   * 
   * @return a singleton MapManager instance
   */
  public static MapManager instance(MainActivity activity) {

    if (instance == null) {
      instance = new MapManager(activity);
    } else {
      instance.activity = activity;
    }

    return instance;
  }

  private MapManager(MainActivity activity) {

    this.activity = activity;
    app = activity.getApp();
  }

  @Subscribe
  public void onCityChanged(CityChangedEvent e) {

    city = e.city;
    building = null;

    load();

    if (e.shouldRefreshCache) {
      if (!app.hasInCache(getCacheKey())
          || (app.hasInCache(getCacheKey()) && app.hasCacheExpired(getCacheKey()))) {
        Log.d(TAG, "Map cache has expired, reloading map data.");
        loadFromServer();
      }
    }
  }

  @Subscribe
  public void onCacheRefreshRequested(CheckForUpdatesEvent e) {

    if (app.hasCacheExpired(getCacheKey())) {
      loadFromServer();
    }
  }

  @Produce
  public MapsLoadedEvent produceMapsLoadedEvent() {

    return (building != null) ? new MapsLoadedEvent(building) : null;
  }

  /**
   * Logs text in chunks of at most 4000 characters; 9000 characters give lines of 4000, 4000 and
   * 1000.
   */
  public static void longInfo(String text) {
    if (text.length() > 4000) {
      Log.d(TAG, text.substring(0, 4000));
      longInfo(text.substring(4000));
    } else {
      Log.d(TAG, text);
    }
  }

  private void load() {

    Thread t = new Thread(new Runnable() {

      @Override
      public void run() {

        // The summary key marks a complete cached set; the floors are then read from their own
        // keys, numbered 1 to floorNumber.
        if (app.hasInCache(getCacheKey())) {
          try {
            Log.d(TAG, "Loading map from cache.");

            BuildingMap building = new BuildingMap(city.floorNumber);

            for (int i = 1; i <= city.floorNumber; i++) {
              JSONObject json = new JSONObject(app.getFromCache(getCacheKey(i)));
              Map map = new Map(json);
              building.setFloor(i, map);
            }

            MapManager.this.building = building;

            BusProvider.post(new MapsLoadedEvent(building));
            isLoading = false;
          } catch (Exception e) {
            // Any exception while reading or parsing a floor falls back to the bundled maps for
            // all floors.
            loadBundled();
            e.printStackTrace();
            BusProvider.post(new MapsLoadedEvent(building));
            isLoading = false;
          }
        } else {
          loadBundled();
          BusProvider.post(new MapsLoadedEvent(building));
          isLoading = false;
        }
      }
    });

    // Calling run() rather than start() executes the Runnable on the calling thread, so the map is
    // loaded and the event posted before load() returns.
    t.run();
  }

  private void loadBundled() {

    try {
      BuildingMap building = new BuildingMap(city.floorNumber);
      for (int i = 1; i <= city.floorNumber; i++) {
        int bundledResource = city.getBundledMapDataId(i);
        JSONObject json = new JSONObject(app.getBundledData(bundledResource));
        Map map = new Map(json);
        building.setFloor(i, map);
        // Assigned inside the loop, so a swallowed JSONException on floor k leaves building with
        // the floors before k.
        this.building = building;
      }
    } catch (JSONException e) {}
  }

  private void loadFromServer() {

    if (!isLoading) {
      Log.d(TAG, "Loading map from server.");
      isLoading = true;
      loadedFloors = 0;

      // Floors are numbered from 1 to floorNumber, one request each.
      for (int i = 1; i <= city.floorNumber; i++) {
        loadFloor(i);
      }
    }
  }

  private void loadFloor(final int floor) {

    // Built from the api_map resource, filled with the city identifier, floor, uid and that
    // floor's cache date.
    String url = app.getString(R.string.api_map, city.identifier, floor, app.getUid(),
        app.getCacheDate(getCacheKey(floor)));
    final City requestCity = city;

    new HttpTask(activity, new HttpTask.OnHttpResultHandler() {

      @Override
      public void onError() {
        isLoading = false;
      }

      @Override
      public void onSuccess(IgnitedHttpResponse response) {

        isLoading = false;
        try {
          // A floor of a city changed meanwhile is dropped, so it is neither stored nor counted.
          if (response.getStatusCode() == 200 && requestCity == city) {
            String resp = response.getResponseBodyAsString();
            String key = getCacheKey(floor);
            app.putInCache(key, resp);

            // With three floors, the third successful response brings the count to 3 and writes
            // the summary key; a failed floor keeps it below 3 for this round.
            loadedFloors++;
            if (loadedFloors == city.floorNumber) {
              app.putInCache(getCacheKey(), city.identifier);
            }
          }
        } catch (Exception e) {
          Log.w(TAG, "Unable to download map floor data from server.");
          e.printStackTrace();
        }
      }
    }).execute(url);
  }

  private String getCacheKey() {

    return "maps_" + city.identifier;
  }

  /**
   * Identifier x and floor 2 give maps_x_2, beside the summary key maps_x.
   */
  private String getCacheKey(int floorNumber) {

    return "maps_" + city.identifier + "_" + floorNumber;
  }

}
