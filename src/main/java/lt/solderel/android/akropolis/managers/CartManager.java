/*
 * Keeps one shopping cart, restoring it from the app cache under key "cart" on the first
 * PlacesLoadedEvent, or starting an empty Cart when nothing usable is cached, then posting a
 * CartLoadedEvent. A GoingToSleepEvent writes the cart back as JSON, the only place it is
 * persisted.
 */
package lt.solderel.android.akropolis.managers;

import android.util.Log;

import com.squareup.otto.Produce;
import com.squareup.otto.Subscribe;

import lt.solderel.android.akropolis.AkropolisApplication;
import lt.solderel.android.akropolis.MainActivity;
import lt.solderel.android.akropolis.entities.Cart;
import lt.solderel.android.akropolis.events.BusProvider;
import lt.solderel.android.akropolis.events.CartLoadedEvent;
import lt.solderel.android.akropolis.events.GoingToSleepEvent;
import lt.solderel.android.akropolis.events.PlacesLoadedEvent;

public class CartManager {

  private static final String TAG = "CartManager";

  private AkropolisApplication app;
  private static CartManager instance;
  private Cart cart;

  /**
   * Lazily creates the single instance; the activity passed on later calls is ignored.
   */
  public static CartManager instance(MainActivity activity) {

    if (instance == null) {
      instance = new CartManager(activity);
    }
    return instance;
  }

  private CartManager(MainActivity activity) {

    app = activity.getApp();
  }

  @Subscribe
  public void onPlacesLoadedEvent(PlacesLoadedEvent e) {

    // The cache is read only while no cart is held, so later PlacesLoadedEvents repost the cart
    // already in memory.
    if (cart == null) {
      if (app.hasInCache(getCacheKey())) {
        String cartStr = app.getFromCache(getCacheKey());
        try {
          cart = Cart.fromJSON(cartStr);

          if (cart == null) {
            Log.w(TAG, "Parsed cart from JSON is null.");
            Log.w(TAG, cartStr);
          }
        } catch (Exception ex) {
          Log.e(TAG, "Unable to parse JSON into GSON object.\nReceived JSON data:");
          Log.e(TAG, cartStr);
          ex.printStackTrace();
        }
      }
    }

    // Covers a missing cache entry, a parse exception and a null parse result alike.
    if (cart == null) {
      cart = new Cart();
    }

    BusProvider.post(produceCartLoadedEvent());
  }

  @Subscribe
  public void onGoingToSleep(GoingToSleepEvent e) {

    if (cart != null) {
      app.putInCache(getCacheKey(), cart.toJSON());
    }
  }

  @Produce
  public CartLoadedEvent produceCartLoadedEvent() {

    // Returns null until the first PlacesLoadedEvent; Otto delivers nothing from a producer that
    // returns null.
    return (cart != null) ? new CartLoadedEvent(cart) : null;
  }

  private String getCacheKey() {

    return "cart";
  }
}
