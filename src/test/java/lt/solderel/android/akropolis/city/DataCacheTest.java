package lt.solderel.android.akropolis.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import lt.solderel.android.akropolis.AkropolisApplication;
import lt.solderel.android.akropolis.events.BusProvider;

/** J4: places, offers and floors are fetched from the server, cached, and read from the cache after a restart. */
public class DataCacheTest extends CityTestCase {

    @Test
    public void serverDataIsCachedAndReadAfterRestart() throws Exception {
        chooseKaunas();
        AkropolisApplication app = activity.getApp();
        waitFor(() -> app.hasInCache("places_kaunas") && app.hasInCache("entertainment_offers_kaunas")
                && app.hasInCache("maps_kaunas"));
        assertEquals(raw("kaunas_places"), app.getFromCache("places_kaunas"));
        assertEquals(raw("entertainment_offers_kaunas"), app.getFromCache("entertainment_offers_kaunas"));
        for (int floor = 1; floor <= 4; floor++) {
            assertEquals(raw("kaunas_map_" + floor), app.getFromCache("maps_kaunas_" + floor));
        }
        assertEquals("kaunas", app.getFromCache("maps_kaunas"));

        // Entries changed in the cache show on the next start, so they are what is read.
        app.putInCache("places_kaunas", "[{\"id\":299,\"title\":\"Talpykla\",\"category\":\"shops\",\"subCategory\":null,\"mapId\":\"s1t0\"}]");
        app.putInCache("entertainment_offers_kaunas", "[{\"id\":9,\"title\":\"iš talpyklos\"}]");
        app.putInCache("maps_kaunas_2", app.getFromCache("maps_kaunas_2").replace("\"MapWidth\":1000", "\"MapWidth\":1234"));
        launch();
        Loaded data = loaded();
        assertEquals("Talpykla", data.places.getPlaces().get(0).getName());
        assertEquals(1, data.places.getPlaces().size());
        assertEquals("Iš talpyklos", data.offers.get(0).getText());
        assertEquals(1234, data.building.getFloor(2).getWidth());
    }

    @Test
    public void brokenCachedFloorGivesTheBundledMap() throws Exception {
        chooseKaunas();
        AkropolisApplication app = activity.getApp();
        waitFor(() -> app.hasInCache("maps_kaunas"));
        app.putInCache("maps_kaunas_2", "{");
        closeActivity();
        freshProcess();
        Loaded data = new Loaded(); // listening when the city is announced, as an open map screen is
        BusProvider.register(data);
        launch();
        BusProvider.unregister(data);
        assertNotNull(data.building);
        assertEquals(1000, data.building.getFloor(2).getWidth());
    }
}
