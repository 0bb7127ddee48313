/*
 * Carries no data; the managers below answer it by refetching cached data that has expired.
 */
package lt.solderel.android.akropolis.events;

public class CheckForUpdatesEvent {

  public CheckForUpdatesEvent() {}

}
