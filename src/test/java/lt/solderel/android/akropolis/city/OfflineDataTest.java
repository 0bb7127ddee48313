/*
 * Runs with the test server stopped and selects each of the four cities in turn. For each city it
 * checks that the places, floors and entertainment offers come from the app's bundled raw
 * resources, and that nothing is written to the places cache. The buttons, ids and floors arrays
 * are matched by index.
 */
package lt.solderel.android.akropolis.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import lt.solderel.android.akropolis.R;
import lt.solderel.android.akropolis.entities.Place;

import org.json.JSONArray;
import org.junit.Test;

/** J4: with the server down, each city's bundled places, floors and offers load, and nothing is cached. */
public class OfflineDataTest extends CityTestCase {

    @Test
    public void bundledDataLoadsForEachCityWithoutServer() throws Exception {
        // The server is stopped before launch, so every load must come from bundled data.
        server.stop();
        server = null;
        launch();
        int[] buttons = {R.id.city_selection_btn_kaunas, R.id.city_selection_btn_vilnius,
                R.id.city_selection_btn_klaipeda, R.id.city_selection_btn_siauliai};
        String[] ids = {"kaunas", "vilnius", "klaipeda", "siauliai"};
        // Floor counts per city, in the order of ids. Kaunas, for example, has floors 1 to 4.
        int[] floors = {4, 2, 2, 3};
        for (int i = 0; i < ids.length; i++) {
            // From the second city on, the city selection is reopened from the city screen first.
            if (i > 0) {
                click(R.id.change_city_button);
                settle();
            }
            click(buttons[i]);
            settle();
            Loaded data = loaded();
            assertTrue(view(R.id.city_info).isShown());
            assertEquals(ids[i], activity.getApp().getCity().identifier);
            // The number of loaded places must equal the number of entries in the city's bundled
            // places JSON.
            assertEquals(new JSONArray(raw(ids[i] + "_places")).length(), data.places.getPlaces().size());
            // Every place lies on one of the city's own floors.
            for (Place p : data.places.getPlaces()) {
                boolean found = false;
                for (int f = 1; f <= floors[i]; f++) {
                    found |= data.building.getFloor(f).getObject(p.getMapId()) != null;
                }
                assertTrue(ids[i] + " " + p.getMapId(), found);
            }
            String offer = new JSONArray(raw("entertainment_offers_" + ids[i])).getJSONObject(0).getString("title");
            // The first character is left out of the comparison: a stored lower-case title such as
            // "kinas" is shown as "Kinas".
            assertEquals(offer.substring(1), data.offers.get(0).getText().substring(1));
            // Bundled data must not fill the places cache.
            assertFalse(activity.getApp().hasInCache("places_" + ids[i]));
        }
    }
}
