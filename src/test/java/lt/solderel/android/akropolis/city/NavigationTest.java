/*
 * Checks the tab bar of the activity run by CityTestCase. For each tab, the private tab helper
 * presses the button and checks five things: the screen that ends up in the content container, the
 * button's selected state, the title text, and whether the icon and text action buttons are
 * visible. The first test also flips the title over the tab buttons with the two toggles, and
 * follows back presses from the cart to the map, then from the map's place input to the map and on
 * to the screen before it. The second test recreates the activity and checks that tabs and back
 * still work on a single screen.
 */
package lt.solderel.android.akropolis.city;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

import lt.solderel.android.akropolis.CartListFragment;
import lt.solderel.android.akropolis.CityFragment;
import lt.solderel.android.akropolis.EntertainmentFragment;
import lt.solderel.android.akropolis.MapFragment;
import lt.solderel.android.akropolis.R;

/** J21: the tabs, their titles and action buttons, the title toggle, and back. */
public class NavigationTest extends CityTestCase {

    @Test
    public void tabsSetScreenTitleAndActionAndBackGoesToScreenFirst() throws Exception {
        chooseKaunas();
        // The last two arguments are the expected visibilities of the icon and text action
        // buttons. The cart shows only the icon and the map only the text button, which holds its
        // floor label. Entertainment and settings show neither.
        tab(R.id.show_cart_btn, CartListFragment.class, R.string.nav_cart, View.VISIBLE, View.GONE);
        tab(R.id.show_map_btn, MapFragment.class, R.string.nav_map, View.GONE, View.VISIBLE);
        tab(R.id.show_entertainment_btn, EntertainmentFragment.class, R.string.nav_entertainment, View.GONE, View.GONE);
        // Settings is pressed last, so CityFragment is the screen the map opens over further down.
        tab(R.id.show_settings_btn, CityFragment.class, R.string.nav_settings, View.GONE, View.GONE);

        // The toggles slide the title over the tab buttons and away again.
        boolean titleShown = view(R.id.nav_title).isShown();
        // The title may start shown or hidden. The first toggle press must invert it, whatever it
        // was, and the opposite toggle must bring it back.
        click(titleShown ? R.id.toggle_navigation_btn_upper : R.id.toggle_navigation_btn_lower);
        settle();
        assertEquals(!titleShown, view(R.id.nav_title).isShown());
        click(titleShown ? R.id.toggle_navigation_btn_lower : R.id.toggle_navigation_btn_upper);
        settle();
        assertEquals(titleShown, view(R.id.nav_title).isShown());

        // Back from the cart shows the map again, drawn anew with its floor buttons.
        click(R.id.show_map_btn);
        settle();
        click(R.id.show_cart_btn);
        settle();
        // Back is pressed from the cart, which was opened over the map. The test waits until the
        // map is shown instead of idling for a fixed time.
        activity.onBackPressed();
        waitFor(() -> view(R.id.map).isShown());
        // The floor toolbar must be filled again for the map drawn anew.
        assertTrue(((ViewGroup) view(R.id.change_floor_toolbar)).getChildCount() > 0);

        // Back closes the map's place input first, then returns to the screen before the map.
        click(R.id.from_btn);
        assertTrue(view(R.id.place_input_container).isShown());
        // The map takes the first back press to close its open place input, so the map stays in
        // the content container.
        activity.onBackPressed();
        idle();
        assertEquals(View.GONE, view(R.id.place_input_container).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof MapFragment);
        // The second back press leaves the map for CityFragment, the settings tab pressed before
        // the map.
        activity.onBackPressed();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CityFragment);
        // The screen shown again is the one that gets the next back press.
        assertSame(activity.getSupportFragmentManager().findFragmentById(R.id.content), activity.getVisibleFragment());
        assertEquals(activity.getString(R.string.nav_settings), text(R.id.nav_title_text));
    }

    @Test
    public void recreatedActivityShowsOneScreenThatTabsAndBackStillReach() throws Exception {
        chooseKaunas();
        controller.recreate();
        // After recreate the old activity field points at the destroyed instance, so the new one
        // is taken from the controller.
        activity = controller.get();
        settle();
        // Exactly one child in the navigation container and one in the content container:
        // recreation must not stack a second copy of either.
        assertEquals(1, ((ViewGroup) view(R.id.navigation)).getChildCount());
        assertEquals(1, ((ViewGroup) view(R.id.content)).getChildCount());
        tab(R.id.show_cart_btn, CartListFragment.class, R.string.nav_cart, View.VISIBLE, View.GONE);
        activity.onBackPressed();
        idle();
        assertSame(CityFragment.class, activity.getVisibleFragment().getClass());
    }

    /**
     * Asserts one tab's state after pressing it; icon and textAction are View visibility constants
     * such as View.GONE.
     */
    private void tab(int button, Class<?> screen, int title, int icon, int textAction) {
        click(button);
        settle();
        assertSame(screen, activity.getVisibleFragment().getClass());
        assertSame(activity.getVisibleFragment(), activity.getSupportFragmentManager().findFragmentById(R.id.content));
        assertTrue(view(button).isSelected());
        assertEquals(activity.getString(title), text(R.id.nav_title_text));
        assertEquals(icon, view(R.id.nav_action_icon_btn).getVisibility());
        assertEquals(textAction, view(R.id.nav_action_text_btn).getVisibility());
    }
}
