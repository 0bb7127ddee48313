package lt.solderel.android.akropolis.city;

import com.squareup.otto.Subscribe;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import lt.solderel.android.akropolis.AppTestCase;
import lt.solderel.android.akropolis.R;
import lt.solderel.android.akropolis.entities.BuildingMap;
import lt.solderel.android.akropolis.entities.Offer;
import lt.solderel.android.akropolis.entities.PlaceCollection;
import lt.solderel.android.akropolis.events.BusProvider;
import lt.solderel.android.akropolis.events.EntertainmentLoadedEvent;
import lt.solderel.android.akropolis.events.MapsLoadedEvent;
import lt.solderel.android.akropolis.events.PlacesLoadedEvent;

/** City-screen tests: reads what the managers hold through the bus. */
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

    /** Picks Kaunas on the first screen and closes the notice that the first choice shows. */
    protected void chooseKaunas() {
        launchIn(R.id.city_selection_btn_kaunas);
        settle();
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** Lets the screen animations run to their end. */
    protected void settle() {
        idleFor(2000);
    }

    /** A bundled data file as the cache gives it back: without line breaks. */
    protected static String raw(String name) throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/main/res/raw/" + name + ".json")), StandardCharsets.UTF_8)
                .replace("\n", "");
    }
}
