package lt.solderel.android.akropolis.events;

/**
 * Marker interface for Otto Bus events.
 */
public interface BusEvent {

}
