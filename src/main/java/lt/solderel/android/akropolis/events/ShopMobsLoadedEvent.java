/*
 * Carries a list of shop mob history items together with an array of already decoded bitmaps, both
 * kept in final fields as passed to the constructor.
 */
package lt.solderel.android.akropolis.events;

import android.graphics.Bitmap;

import java.util.List;

import lt.solderel.android.akropolis.entities.ShopMobHistoryItem;

public class ShopMobsLoadedEvent {

  public final List<ShopMobHistoryItem> shopMobs;
  public final Bitmap[] preloadedImages;

  public ShopMobsLoadedEvent(List<ShopMobHistoryItem> shopMobs, Bitmap[] preloadedImages) {

    this.shopMobs = shopMobs;
    this.preloadedImages = preloadedImages;
  }

}
