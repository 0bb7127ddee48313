/*
 * Checks the info panel and a change of city: tapping the address opens a map search, tapping the
 * phone opens the dialer with the shown number, and tapping the hours shows a dialog. Changing the
 * city brings back the city buttons, hides the panel, and after Vilnius is picked updates the
 * panel, the server, the loaded data and the app's city, without a new dialog.
 */
package lt.solderel.android.akropolis.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import lt.solderel.android.akropolis.R;

/** J2: the info panel's address, phone and hours, and changing the city. */
public class CityInfoTest extends CityTestCase {

    @Test
    public void infoOpensMapDialerAndHoursAndChangeCitySwitchesAll() throws Exception {
        chooseKaunas();

        click(R.id.info_address);
        Intent geo = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        // The address goes into the geo query percent-encoded, with spaces as plus signs.
        assertEquals("geo:0,0?q=Sod%C5%B3+g.+2%2C+Kaunas%2C+Lietuva", geo.getDataString());
        click(R.id.info_phone);
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The dial number is the shown text with its spaces removed.
        assertEquals("tel:" + text(R.id.info_phone).replace(" ", ""), dial.getDataString()); // the number shown
        click(R.id.info_time);
        Dialog hours = ShadowDialog.getLatestDialog();
        assertTrue(hours.isShowing());
        assertEquals(activity.getString(R.string.shopmob_time_text_kaunas),
                shadowOf((AlertDialog) hours).getMessage().toString());
        hours.dismiss();

        click(R.id.change_city_button);
        settle();
        // Change city brings back the selection buttons and hides the info panel.
        assertTrue(view(R.id.city_selection_btn_klaipeda).isShown());
        assertFalse(view(R.id.city_info).isShown());
        click(R.id.city_selection_btn_vilnius);
        settle();
        // The hours dialog is still the newest, so a later choice shows no first-choice notice.
        assertSame(hours, ShadowDialog.getLatestDialog());
        assertTrue(text(R.id.info_address).startsWith("Pavyzdžio g. 1"));
        assertEquals("Vilnius", text(R.id.city_selection_btn_selected));
        waitFor(() -> "vilnius".equals(server.cityOf(uid())));
        Loaded data = loaded();
        assertEquals("Gintarinė pasaka", data.places.getPlaceById(101).getName());
        assertTrue(data.building.getFloor(1).getObject("s1t3") != null);
        assertEquals("Filmas kino salėje", data.offers.get(0).getText());
        // The app's own city follows the new choice as well.
        assertEquals("vilnius", activity.getApp().getCity().identifier);
    }
}
