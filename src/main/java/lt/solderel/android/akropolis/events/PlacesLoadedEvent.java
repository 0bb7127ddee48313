/*
 * Carries a PlaceCollection; CartManager reacts to this event by restoring or creating the cart.
 */
package lt.solderel.android.akropolis.events;

import lt.solderel.android.akropolis.entities.PlaceCollection;

public class PlacesLoadedEvent {

  public final PlaceCollection places;

  public PlacesLoadedEvent(PlaceCollection places) {

    this.places = places;
  }

}
