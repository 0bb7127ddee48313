package lt.solderel.android.akropolis.city;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.squareup.otto.Subscribe;

import java.time.Duration;
import java.util.List;

import lt.solderel.android.akropolis.AppTestCase;
import lt.solderel.android.akropolis.entities.BuildingMap;
import lt.solderel.android.akropolis.entities.Offer;
import lt.solderel.android.akropolis.entities.PlaceCollection;
import lt.solderel.android.akropolis.events.BusProvider;
import lt.solderel.android.akropolis.events.EntertainmentLoadedEvent;
import lt.solderel.android.akropolis.events.MapsLoadedEvent;
import lt.solderel.android.akropolis.events.PlacesLoadedEvent;

/**
 * City-screen tests: reads what the managers hold through the bus.
 * The managers are singletons bound to the first activity's application, so each class has one test.
 */
public abstract class CityTestCase extends AppTestCase {
    /** The latest places, floors and offers the managers published. */
    public static class Loaded {
        public PlaceCollection places;
        public BuildingMap building;
        public List<Offer> offers;

        @Subscribe
        public void onPlaces(PlacesLoadedEvent e) {
            places = e.places;
        }

        @Subscribe
        public void onMaps(MapsLoadedEvent e) {
            building = e.building;
        }

        @Subscribe
        public void onOffers(EntertainmentLoadedEvent e) {
            offers = e.offers;
        }
    }

    /** What the managers hold now: their producers answer at registration. */
    protected Loaded loaded() {
        Loaded l = new Loaded();
        BusProvider.register(l);
        BusProvider.unregister(l);
        return l;
    }

    /** Lets the screen animations run to their end. */
    protected void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
