/*
 * Carries the Cart that CartManager posts, and produces for late subscribers, once a cart exists.
 */
package lt.solderel.android.akropolis.events;

import lt.solderel.android.akropolis.entities.Cart;

public class CartLoadedEvent {

  public final Cart cart;

  public CartLoadedEvent(Cart cart) {

    this.cart = cart;
  }

}
