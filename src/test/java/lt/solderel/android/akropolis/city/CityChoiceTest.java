/*
 * Checks the first choice of a city: picking Kaunas shows a notice, the info panel shows Kaunas
 * address, hours and phone, the server records the city, and the managers publish Kaunas places,
 * floors and offers. A second launch keeps the choice, shows it on the selected button and opens
 * no new notice.
 */
package lt.solderel.android.akropolis.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.Html;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import lt.solderel.android.akropolis.R;

/** J1: the first choice of a city. */
public class CityChoiceTest extends CityTestCase {

    @Test
    public void firstChoiceShowsNoticeAndInfoIsPostedLoadedAndKept() throws Exception {
        launchIn(R.id.city_selection_btn_kaunas);
        settle();
        // The notice is the newest dialog once the animations have run for two seconds.
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(activity.getString(R.string.shopmob_dialog_text), shadowOf(notice).getMessage().toString());
        notice.dismiss();
        assertKaunasInfo();
        // The city reaches the server later than the screen changes, so the test waits for it.
        waitFor(() -> "kaunas".equals(server.cityOf(uid())));
        Loaded data = loaded();
        assertEquals("Ąžuolo kepyklėlė", data.places.getPlaceById(201).getName());
        assertTrue(data.building.getFloor(3).getObject("s3t2") != null);
        assertEquals("Šeštadienio kino premjera", data.offers.get(0).getText());

        launch();
        assertKaunasInfo();
        assertTrue(view(R.id.city_selection_btn_selected).isShown());
        assertEquals("Kaunas", text(R.id.city_selection_btn_selected));
        // Only the first launch's notice has been shown, so the second launch opened none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    private void assertKaunasInfo() {
        assertTrue(view(R.id.city_info).isShown());
        // The address resource holds HTML, so it is compared as the plain text it renders to.
        assertEquals(Html.fromHtml(activity.getString(R.string.city_info_kaunas_address)).toString(), text(R.id.info_address));
        assertEquals("I–VII 10:00–22:00", text(R.id.info_time));
        assertEquals("+370 37 200 002", text(R.id.info_phone));
    }
}
