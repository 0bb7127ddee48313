/*
 * Carries the BuildingMap of per-floor maps that MapManager assembles for the current city.
 */
package lt.solderel.android.akropolis.events;

import lt.solderel.android.akropolis.entities.BuildingMap;

public class MapsLoadedEvent {

  public final BuildingMap building;

  public MapsLoadedEvent(BuildingMap building) {

    this.building = building;
  }

}
