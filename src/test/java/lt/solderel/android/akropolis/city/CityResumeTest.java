/*
 * Checks that resuming posts the chosen city to the server again and refetches cache entries only
 * once they have expired. A direct request sets another city on the server and a resume must
 * restore Kaunas; backdating each entry's time by two hours makes it expired, and a resume must
 * fetch all three again. Further cases cover resuming after failed requests and a city changed
 * while places were still being refreshed.
 */
package lt.solderel.android.akropolis.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;

import lt.solderel.android.akropolis.AkropolisApplication;
import lt.solderel.android.akropolis.R;

/** J3: each resume posts the city again and refreshes the expired caches. */
public class CityResumeTest extends CityTestCase {
    /**
     * The places, offers and maps cache keys for Kaunas, checked together in each test.
     */
    private static final String[] KEYS = {"places_kaunas", "entertainment_offers_kaunas", "maps_kaunas"};

    @Test
    public void resumePostsCityAndRefreshesExpiredData() throws Exception {
        chooseKaunas();
        AkropolisApplication app = activity.getApp();
        waitFor(() -> "kaunas".equals(server.cityOf(uid())) && app.hasInCache(KEYS[0])
                && app.hasInCache(KEYS[1]) && app.hasInCache(KEYS[2]));

        // The user's centre changed elsewhere; the fresh caches need no reload.
        HttpURLConnection c = (HttpURLConnection) new URL(app.getString(R.string.api_city, uid())).openConnection();
        // Sending a body makes this a POST to the user's city address.
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("{\"shoppingCenter\":\"vilnius\"}".getBytes("UTF-8"));
        }
        // Reading the response code sends the request and waits for the server to store the other
        // city.
        c.getResponseCode();
        assertEquals("vilnius", server.cityOf(uid()));
        // This resume runs while the caches are still fresh, yet the city must be posted back.
        controller.pause().resume();
        waitFor(() -> "kaunas".equals(server.cityOf(uid())));

        // Two hours later: every cache entry has expired and is fetched again on resume.
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3600000L;
        for (String key : KEYS) {
            // Each entry's time is kept under CACHE_ plus its key; commit writes at once, so the
            // expiry check below already sees the older time.
            app.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putLong("CACHE_" + key, twoHoursAgo).commit();
            assertTrue(app.hasCacheExpired(key));
        }
        controller.pause().resume();
        waitFor(() -> !app.hasCacheExpired(KEYS[0]) && !app.hasCacheExpired(KEYS[1]) && !app.hasCacheExpired(KEYS[2]));
        // The refetched places are the Kaunas ones, holding the place with id 201.
        assertTrue(app.getFromCache(KEYS[0]).contains("\"id\":201"));
    }

    @Test
    public void resumeAfterFailedRequestsFetchesAgain() throws Exception {
        chooseOfflineThenResume(R.id.city_selection_btn_kaunas);
        for (String key : KEYS) {
            // The key is passed as the message so a failure names the entry that is missing.
            assertTrue(key, activity.getApp().hasInCache(key));
        }
    }

    @Test
    public void placesAnsweredForThePreviousCityAreNotKeptForTheNewOne() throws Exception {
        chooseKaunas();
        AkropolisApplication app = activity.getApp();
        waitFor(() -> app.hasInCache(KEYS[0]));
        click(R.id.change_city_button);
        settle();
        // Vilnius is chosen while the Kaunas places are still being refreshed.
        chooseCityWhileRefreshing(KEYS[0], R.id.city_selection_btn_vilnius);
        controller.pause().resume();
        waitForRequests();
        // After resume and all requests, the Vilnius entry holds the bundled Vilnius places, not
        // the answer meant for Kaunas.
        assertEquals(raw("vilnius_places"), app.getFromCache("places_vilnius"));
    }
}
