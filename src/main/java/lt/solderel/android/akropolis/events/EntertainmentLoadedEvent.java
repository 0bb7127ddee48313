/*
 * Carries the list of offers EntertainmentManager has loaded for the current city, from its cache
 * or from bundled data.
 */
package lt.solderel.android.akropolis.events;

import java.util.List;

import lt.solderel.android.akropolis.entities.Offer;

public class EntertainmentLoadedEvent {

  public final List<Offer> offers;

  public EntertainmentLoadedEvent(List<Offer> offers) {

    this.offers = offers;
  }

}
