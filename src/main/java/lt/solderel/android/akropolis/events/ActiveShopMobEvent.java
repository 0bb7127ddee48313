/*
 * Event object holding one ShopMob in a final field, set at construction.
 */
package lt.solderel.android.akropolis.events;

import lt.solderel.android.akropolis.entities.ShopMob;

public class ActiveShopMobEvent {

  public final ShopMob shopMob;

  public ActiveShopMobEvent(ShopMob shopMob) {

    this.shopMob = shopMob;
  }

}
