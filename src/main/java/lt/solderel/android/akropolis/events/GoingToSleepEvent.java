/*
 * Carries no data; CartManager answers it by writing the current cart to its cache.
 */
package lt.solderel.android.akropolis.events;

public class GoingToSleepEvent {

  public GoingToSleepEvent() {}

}
