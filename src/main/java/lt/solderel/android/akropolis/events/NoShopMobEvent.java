/*
 * Carries no data, so subscribers act on the event type alone.
 */
package lt.solderel.android.akropolis.events;

public class NoShopMobEvent {

  public NoShopMobEvent() {}

}
