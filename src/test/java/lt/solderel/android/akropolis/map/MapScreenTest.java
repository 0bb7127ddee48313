/*
 * Runs journeys J5 to J9 on the Kaunas map inside the app. A point is given in map units; at
 * converts it to view pixels using the map's zoom and translation, and pixel adds the map's window
 * position to sample a screenshot there. tapMap and the pixel helper both take a screenshot first,
 * so that the map has been drawn and fitted before its zoom and translation are read. The tests
 * cover switching floors and the legend, the place dialog opened by tapping, filtering in the
 * place input and panning to the chosen place, stepping along a route across floors, flipping and
 * clearing it, and the colour of shops holding cart items.
 */
package lt.solderel.android.akropolis.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import lt.solderel.android.akropolis.AppTestCase;
import lt.solderel.android.akropolis.R;
import lt.solderel.android.akropolis.entities.Cart;
import lt.solderel.android.akropolis.entities.CartItem;
import lt.solderel.android.akropolis.entities.PlaceCollection;
import lt.solderel.android.akropolis.managers.CartManager;
import lt.solderel.android.akropolis.managers.PlaceManager;
import lt.solderel.android.indoormap.view.MapView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * J5-J9 on the Kaunas map, run from MainActivity. Coordinates are map units of the bundled floors:
 * A = s1t0 "Ąžuolo kepyklėlė", B = s1b2, WC = wc1 on floor 1; "Technika+" = s3t2 on floor 3.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest extends AppTestCase {
    /** Fill colours of a food place (s1t0) and of a shop (s1t1, s1b2, s3t0...) as drawn. */
    private static final int FOOD = Color.rgb(240, 218, 184);
    /**
     * Expected colours are compared exactly against screenshot pixels, so a change in the map
     * palette breaks these checks.
     */
    private static final int SHOP = Color.rgb(204, 218, 232);

    private void openMap() throws Exception {
        launchIn(R.id.city_selection_btn_kaunas);
        showMap();
    }

    private void showMap() throws Exception {
        click(R.id.show_map_btn);
        // The map view can be missing right after the click, so the null check comes before the
        // visibility check.
        waitFor(() -> view(R.id.map) != null && view(R.id.map).getVisibility() == View.VISIBLE);
        screenshot(); // the map fits its floor on its first draw
    }

    private MapView map() {
        return (MapView) view(R.id.map);
    }

    /** View-local position of a map point. */
    private PointF at(float x, float y) {
        MapView m = map();
        // For example, with zoom 0.5 and translation (10, 20), the map point (240, 135) lands at
        // view pixel (130, 87.5).
        return new PointF(x * m.getZoom() + m.getMapTranslationX(), y * m.getZoom() + m.getMapTranslationY());
    }

    /** The drawn colour at a map point. */
    private int pixel(float x, float y) {
        Bitmap b = screenshot();
        int[] loc = new int[2];
        map().getLocationInWindow(loc);
        PointF p = at(x, y);
        // The screenshot covers the window, so the map's window offset is added. The fractional
        // part of the view position is dropped.
        return b.getPixel(loc[0] + (int) p.x, loc[1] + (int) p.y);
    }

    private void tapMap(float x, float y) {
        // Forces a draw first so that the zoom and translation read next are those of the fitted
        // map.
        screenshot();
        PointF p = at(x, y);
        tap(map(), p.x, p.y);
    }

    /** Chooses the first place the typed text leaves in the open place input. */
    private void choose(int endBtn, String typed) throws Exception {
        click(endBtn);
        ((EditText) view(R.id.filter)).setText(typed);
        ListView list = (ListView) view(R.id.list);
        // The typed text must leave exactly one match before the first row is clicked.
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        idle();
        // Confirms the choice; as j7 shows, this closes the place input.
        click(R.id.nav_action_icon_btn);
    }

    @Test
    public void j5FloorsToolbarAndLegend() throws Exception {
        openMap();
        // At this point floor 1 shows the food place s1t0.
        assertEquals(FOOD, pixel(240, 135));
        assertEquals("1 aukštas", text(R.id.nav_action_text_btn));

        click(R.id.nav_action_text_btn);
        ViewGroup floors = (ViewGroup) view(R.id.change_floor_toolbar);
        assertTrue(floors.isShown());
        // Four floor buttons, ordered so that child 2 is floor 3.
        assertEquals(4, floors.getChildCount());
        assertEquals("3 aukštas", ((TextView) floors.getChildAt(2)).getText().toString());
        floors.getChildAt(2).performClick();
        idle();
        assertFalse(floors.isShown());
        assertEquals(3, map().getCurrentFloorNumber());
        assertEquals("3 aukštas", text(R.id.nav_action_text_btn));
        // The same map point on floor 3 lies in a shop.
        assertEquals(SHOP, pixel(240, 135));
        // One click opens the toolbar and the second closes it again.
        click(R.id.nav_action_text_btn);
        click(R.id.nav_action_text_btn);
        assertFalse(floors.isShown());

        click(R.id.legend_btn);
        Dialog legend = ShadowDialog.getLatestDialog();
        assertTrue(legend.isShowing());
        ((AlertDialog) legend).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(legend.isShowing());
    }

    @Test
    public void j6TapOpensPlaceDialog() throws Exception {
        openMap();
        View dialog = view(R.id.select_place_dialog_ref);
        tapMap(240, 135);
        assertTrue(dialog.isShown());
        assertEquals("Ąžuolo kepyklėlė", text(R.id.place_title));
        // For a place, both route buttons are enabled. For the WC below, both are disabled.
        assertTrue(view(R.id.dialog_from_btn).isEnabled() && view(R.id.dialog_to_btn).isEnabled());

        tapMap(90, 465);
        assertEquals("WC", text(R.id.place_title));
        assertFalse(view(R.id.dialog_from_btn).isEnabled() || view(R.id.dialog_to_btn).isEnabled());

        // This point hits no object, so the dialog closes.
        tapMap(500, 300);
        assertFalse(dialog.isShown());

        tapMap(240, 135);
        // Back closes the open dialog without finishing the activity.
        activity.onBackPressed();
        idle();
        assertFalse(dialog.isShown());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void j7PlaceInputFiltersAndPans() throws Exception {
        openMap();
        click(R.id.from_btn);
        ListView list = (ListView) view(R.id.list);
        assertTrue(list.isShown());
        EditText filter = (EditText) view(R.id.filter);
        filter.setText("wc");
        // "wc" matches nothing, so the WC is not offered as a place to choose.
        waitFor(() -> list.getCount() == 0);
        filter.setText("bankom");
        waitFor(() -> list.getCount() == 1);
        filter.setText("techn");
        waitFor(() -> list.getCount() == 1);
        list.performItemClick(null, 0, 0);
        idle();
        assertEquals("Technika+", text(R.id.from_btn));

        // Confirming closes the input, switches to the chosen place's floor 3, and pans the map
        // there.
        click(R.id.nav_action_icon_btn);
        assertFalse(view(R.id.place_input_container).isShown());
        assertEquals(3, map().getCurrentFloorNumber());
        idleFor(5000); // lets the pan animation run
        PointF centre = map().getCenterAsPathPoint();
        // After the pan, the centre must be within 2 map units of (665, 230).
        assertEquals(665, centre.x, 2);
        assertEquals(230, centre.y, 2);
    }

    @Test
    public void j8RoutesStepsFlipAndClear() throws Exception {
        openMap();
        tapMap(240, 135);
        // Sets the start to place A from its dialog, then the end to B by tapping B.
        click(R.id.dialog_from_btn);
        tapMap(540, 465);
        click(R.id.dialog_to_btn);
        assertEquals("Ąžuolo kepyklėlė", text(R.id.from_btn));
        // The route toolbar is shown by giving it a non-zero height; clearing sets the height back
        // to 0.
        assertTrue(view(R.id.nav_toolbar).getLayoutParams().height > 0);
        assertEquals("Eikite tiesiai", text(R.id.direction));
        click(R.id.nav_next_btn);
        assertEquals("Sukite kairėn ties Ąžuolo kepyklėlė", text(R.id.direction));
        click(R.id.nav_next_btn);
        assertEquals("Sukite dešinėn ties Gėlių salonas Žibutė", text(R.id.direction));
        click(R.id.nav_next_btn);
        assertEquals("Atvykote į tikslą", text(R.id.direction));
        // On the last step, next is disabled.
        assertFalse(view(R.id.nav_next_btn).isEnabled());
        click(R.id.nav_prev_btn);
        assertEquals("Sukite dešinėn ties Gėlių salonas Žibutė", text(R.id.direction));

        // Changing the end to Technika+ on floor 3 starts a new route with a lift step.
        choose(R.id.to_btn, "techn");
        for (int i = 0; i < 3; i++) {
            click(R.id.nav_next_btn);
        }
        assertEquals("Liftu pakilkite į 3 aukštą", text(R.id.direction));
        assertEquals(1, map().getCurrentFloorNumber());
        click(R.id.nav_next_btn);
        // The step after the lift switches the map to floor 3 and updates the floor label.
        assertEquals(3, map().getCurrentFloorNumber());
        assertEquals("3 aukštas", text(R.id.nav_action_text_btn));
        assertEquals("Eikite tiesiai", text(R.id.direction));

        click(R.id.flip_btn);
        assertEquals("Technika+", text(R.id.from_btn));
        assertEquals("Ąžuolo kepyklėlė", text(R.id.to_btn));
        // Flipping swaps the ends and puts the route back at its start.
        assertTrue(map().canMoveForwardOnRoute() && !map().canMoveBackwardOnRoute());

        click(R.id.nav_clear_btn);
        assertEquals("Iš kur?", text(R.id.from_btn));
        assertEquals("Į kur?", text(R.id.to_btn));
        assertEquals(0, view(R.id.nav_toolbar).getLayoutParams().height);
        assertFalse(map().canMoveForwardOnRoute());
    }

    @Test
    public void j9CartShopsHighlighted() throws Exception {
        launchIn(R.id.city_selection_btn_kaunas);
        // Waits for the cart to load, so that items are added to the loaded cart rather than to
        // nothing.
        waitFor(() -> CartManager.instance(activity).produceCartLoadedEvent() != null);
        Cart cart = CartManager.instance(activity).produceCartLoadedEvent().cart;
        PlaceCollection places = PlaceManager.instance(activity).producePlacesLoadedEvent().places;
        CartItem flowers = new CartItem(1, places);
        flowers.setTitle("Gėlės");
        // Two shops each get one item, and the item for s1t1 is then checked.
        cart.msAddProductAndShop(flowers, places.getPlaceByMapId("s1b2"));
        CartItem linen = new CartItem(2, places);
        linen.setTitle("Staltiesė");
        cart.msAddProductAndShop(linen, places.getPlaceByMapId("s1t1"));
        cart.msCheckProductForShop(places.getPlaceByMapId("s1t1"), linen);

        // The map is opened after the cart changes, so its first draw uses them.
        showMap();
        int cartColour = activity.getResources().getColor(R.color.map_cart_shops);
        // B = s1b2 holds an unchecked item and is filled with the cart colour.
        assertEquals(cartColour, pixel(540, 465));
        assertEquals(SHOP, pixel(400, 135)); // s1t1, whose item is done
    }
}
