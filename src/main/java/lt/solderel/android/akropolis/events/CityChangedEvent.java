/*
 * Carries the newly selected City and a flag telling listeners whether to refresh their cached
 * data for it.
 */
package lt.solderel.android.akropolis.events;

import lt.solderel.android.akropolis.entities.City;

public class CityChangedEvent {

  public final City city;
  public final boolean shouldRefreshCache;

  /**
   * The one-argument form always asks for a refresh.
   */
  public CityChangedEvent(City city) {

    this.city = city;
    this.shouldRefreshCache = true;
  }

  public CityChangedEvent(City city, boolean shouldRefreshCache) {
    this.city = city;
    this.shouldRefreshCache = shouldRefreshCache;
  }

}
