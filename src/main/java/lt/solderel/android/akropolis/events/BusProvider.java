package lt.solderel.android.akropolis.events;

import com.squareup.otto.Bus;

/**
 * The one event bus shared by the activity, the managers and the fragments. Otto's default main
 * thread enforcer is kept: every post in the app runs on the main thread.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus();

    private BusProvider() {
    }

    public static void register(Object object) {
        BUS.register(object);
    }

    public static void unregister(Object object) {
        BUS.unregister(object);
    }

    public static void post(Object event) {
        BUS.post(event);
    }
}
