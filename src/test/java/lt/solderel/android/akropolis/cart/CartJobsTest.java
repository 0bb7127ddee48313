package lt.solderel.android.akropolis.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lt.solderel.android.akropolis.AppTestCase;
import lt.solderel.android.akropolis.CartAddFragment;
import lt.solderel.android.akropolis.CartListFragment;
import lt.solderel.android.akropolis.MapFragment;
import lt.solderel.android.akropolis.R;
import lt.solderel.android.akropolis.entities.Cart;
import lt.solderel.android.akropolis.entities.CartItem;
import lt.solderel.android.akropolis.entities.Place;
import lt.solderel.android.akropolis.managers.CartManager;
import lt.solderel.android.akropolis.view.BadgeDrawable;

/** J10-J14: the cart screens as a user drives them from MainActivity (Kaunas). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartJobsTest extends AppTestCase {

    private Cart cart() {
        return CartManager.instance(activity).produceCartLoadedEvent().cart;
    }

    private CartItem product(String title) {
        for (CartItem item : cart().msGetProducts()) {
            if (item.getTitle().equals(title)) {
                return item;
            }
        }
        return null;
    }

    private Place shop(CartItem item, String name) {
        for (Place p : cart().msGetShops(item)) {
            if (p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    /** On the add screen: types the title, picks each shop by searching its name, taps "add". */
    private void addItem(String title, String... searches) throws Exception {
        ((TextView) view(R.id.title)).setText(title);
        pickShops(searches);
        click(R.id.add_btn);
    }

    /** Taps the first shop found for each search, which picks it or, if picked, unpicks it. */
    private void pickShops(String... searches) throws Exception {
        final ListView found = (ListView) view(R.id.shop_search_list);
        for (final String q : searches) {
            TextView search = (TextView) view(R.id.search);
            tap(search, 20, search.getHeight() / 2f);
            search.setText(q);
            waitFor(() -> found.getChildCount() > 0 && !found.isLayoutRequested() && found.getItemAtPosition(0).toString().toLowerCase().contains(q));
            found.getChildAt(0).performClick();
            click(R.id.close_search);
        }
    }

    /** Once the server's places have come (they rebuild the cart screens), opens the add screen. */
    private void openAddScreen() throws Exception {
        launchIn(R.id.city_selection_btn_kaunas);
        waitFor(() -> activity.getApp().hasInCache("places_kaunas"));
        click(R.id.show_cart_btn);
        click(R.id.cart_layout_empty);
    }

    /**
     * Adds Duona (Ąžuolo kepyklėlė, Gėlių salonas Žibutė), Pienas and the other titles (each with
     * Technika+), then shows the list.
     */
    private void openListOf(String... more) throws Exception {
        openAddScreen();
        addItem("Duona", "azuolo", "zibu");
        addItem("Pienas", "techn");
        for (String title : more) {
            addItem(title, "techn");
        }
        click(R.id.nav_action_icon_btn);
    }

    private View row(int listId, int flatPos) {
        ExpandableListView list = (ExpandableListView) view(listId);
        return list.getChildAt(flatPos - list.getFirstVisiblePosition());
    }

    /** Expands a category of the add screen and gives the flat position of its first shop. */
    private int firstShopRow(int group) {
        ExpandableListView cats = (ExpandableListView) view(R.id.shop_list);
        cats.expandGroup(group);
        idle();
        return cats.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, 0));
    }

    private void touch(View v, int action, float x) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, v.getHeight() / 2f, 0));
    }

    /** A finger drag by dx in small moves, then lifted; the row's animations run out. */
    private void swipe(View v, float dx) {
        touch(v, MotionEvent.ACTION_DOWN, 100);
        for (int i = 1; i <= 10; i++) {
            touch(v, MotionEvent.ACTION_MOVE, 100 + dx * i / 10);
        }
        touch(v, MotionEvent.ACTION_UP, 100 + dx);
        idleFor(500);
    }

    /** A finger held on the row past the long-press time, then lifted. */
    private void longPress(View row) throws Exception {
        touch(row, MotionEvent.ACTION_DOWN, 100);
        Thread.sleep(550); // the press check reads the wall clock
        idleFor(600);
        touch(row, MotionEvent.ACTION_UP, 100);
    }

    /** A long press on the product's row, then a tap on its edit icon. */
    private void openForEditing(int flatPos) throws Exception {
        longPress(row(R.id.product_list, flatPos));
        row(R.id.product_list, flatPos).findViewById(R.id.edit).performClick();
        idle();
    }

    /** Waits until the server holds that many shared carts and its reply has reached the app. */
    private void awaitReply(int carts) throws Exception {
        waitFor(() -> server.carts().size() == carts);
        Thread.sleep(300);
        idle();
    }

    private boolean sameBitmap(Drawable a, Drawable b) {
        Bitmap x = ((BitmapDrawable) a.getCurrent()).getBitmap();
        return x.sameAs(((BitmapDrawable) b.getCurrent()).getBitmap());
    }

    @Test
    public void j10AddItemWithShopsFromCategoriesAndSearch() throws Exception {
        openAddScreen();
        assertTrue(activity.getVisibleFragment() instanceof CartAddFragment);
        TextView title = (TextView) view(R.id.title);
        assertFalse(view(R.id.add_btn).isEnabled());
        title.setText("Duona");
        assertTrue(view(R.id.add_btn).isEnabled());
        // The clear mark at the title's right end empties it, and "add" goes off again.
        touch(title, MotionEvent.ACTION_DOWN, title.getWidth() - title.getPaddingRight() - 4);
        assertEquals("", title.getText().toString());
        assertFalse(view(R.id.add_btn).isEnabled());

        title.setText("Duona");
        ExpandableListView cats = (ExpandableListView) view(R.id.shop_list);
        for (int group : new int[] {1, 2}) { // Avalynė: Batų kalvė, Dovanos: Žaislų šalis
            int flat = firstShopRow(group);
            cats.performItemClick(row(R.id.shop_list, flat), flat, cats.getItemIdAtPosition(flat));
            idle();
            assertFalse(row(R.id.shop_list, flat).isEnabled());
        }
        addItem("Duona", "zibu");

        CartItem duona = product("Duona");
        assertEquals(1, cart().msGetProductCount());
        assertEquals(3, cart().msGetShopCount(duona));
        assertTrue(shop(duona, "Gėlių salonas Žibutė") != null && shop(duona, "Batų kalvė") != null
                && shop(duona, "Žaislų šalis") != null);
        assertEquals("", title.getText().toString());
        assertFalse(view(R.id.add_btn).isEnabled());
        ImageButton action = (ImageButton) view(R.id.nav_action_icon_btn);
        assertTrue(sameBitmap(action.getDrawable(), BadgeDrawable.create(activity.getResources(), 1)));
        assertFalse(sameBitmap(action.getDrawable(), BadgeDrawable.create(activity.getResources(), 0)));

        // To the list by the nav action and back by its "+": the title is offered again.
        click(R.id.nav_action_icon_btn);
        assertTrue(activity.getVisibleFragment() instanceof CartListFragment);
        click(R.id.nav_action_icon_btn);
        final TextView newTitle = (TextView) view(R.id.title);
        newTitle.setText("Du");
        final ListAdapter offers = ((AutoCompleteTextView) newTitle).getAdapter();
        waitFor(() -> offers.getCount() == 1);
        assertEquals("Duona", offers.getItem(0));
    }

    @Test
    public void j11ListMarksSwipesEditsAndDeletes() throws Exception {
        openAddScreen();
        addItem("Duona", "azuolo", "zibu");
        addItem("Pienas", "techn");
        addItem("Sultys", "techn");
        addItem("Vanduo");
        click(R.id.nav_action_icon_btn);
        ExpandableListView products = (ExpandableListView) view(R.id.product_list);
        assertEquals(4, products.getCount());
        for (int tab : new int[] {R.id.tab_products, R.id.tab_shops, R.id.tab_share, R.id.tab_map}) {
            assertEquals(1, ((TextView) view(tab)).getLineCount()); // each label on one line
        }

        // A tap marks Duona done with both its shops checked.
        CartItem duona = product("Duona");
        View duonaRow = row(R.id.product_list, 0);
        tap(duonaRow, 100, duonaRow.getHeight() / 2f);
        assertTrue(duona.isDone());
        assertTrue(cart().msIsAllShopsCheckedForProduct(duona));
        assertFalse(row(R.id.product_list, 0).findViewById(R.id.title_container).isEnabled());

        // Expanded, its two shops show; unchecking one undoes "done", checking it again redoes it.
        row(R.id.product_list, 0).findViewById(R.id.dropdown).performClick();
        idle();
        assertEquals(6, products.getCount());
        row(R.id.product_list, 1).findViewById(R.id.toggle).performClick();
        idle();
        assertFalse(duona.isDone());
        assertTrue(row(R.id.product_list, 1).findViewById(R.id.title_container).isEnabled());
        row(R.id.product_list, 1).findViewById(R.id.toggle).performClick();
        idle();
        assertTrue(duona.isDone());

        // Dragging Sultys left deletes it; dragging Pienas right marks it done.
        swipe(row(R.id.product_list, 4), -150);
        assertTrue(product("Sultys") == null && cart().msGetProductCount() == 3);
        CartItem pienas = product("Pienas");
        swipe(row(R.id.product_list, 3), 150);
        assertTrue(pienas.isDone());
        assertTrue(cart().msIsShopCheckedForProduct(pienas, shop(pienas, "Technika+")));

        // A long press on Pienas shows the edit icon; it opens the add screen in edit mode.
        View pienasRow = row(R.id.product_list, 3);
        longPress(pienasRow);
        View edit = pienasRow.findViewById(R.id.edit);
        assertEquals(View.VISIBLE, edit.getVisibility());
        edit.performClick();
        idle();
        assertTrue(activity.getVisibleFragment() instanceof CartAddFragment);
        assertEquals("Pienas", text(R.id.title));
        assertEquals(View.VISIBLE, view(R.id.edit_btn).getVisibility());
        assertFalse(row(R.id.shop_list, firstShopRow(4)).isEnabled()); // Elektronika: Technika+ chosen
        ((TextView) view(R.id.title)).setText("Kefyras");
        click(R.id.edit_btn);
        assertTrue(activity.getVisibleFragment() instanceof CartListFragment);
        CartItem kefyras = product("Kefyras");
        assertTrue(product("Pienas") == null && kefyras.isDone() && shop(kefyras, "Technika+") != null);
        assertEquals("Kefyras", ((TextView) row(R.id.product_list, 1).findViewById(R.id.title)).getText().toString());

        // The shops tab: Gėlių salonas Žibutė, Technika+, Ąžuolo kepyklėlė; the first holds Duona.
        click(R.id.tab_shops);
        ExpandableListView shops = (ExpandableListView) view(R.id.shop_list);
        assertEquals(3, shops.getCount());
        shops.performItemClick(row(R.id.shop_list, 0), 0, shops.getItemIdAtPosition(0));
        idle();
        assertEquals(4, shops.getCount());
        assertEquals("Duona", ((TextView) row(R.id.shop_list, 1).findViewById(R.id.title)).getText().toString());

        // "Delete selected" from the action bar's menu: the two done items go, Vanduo stays.
        click(R.id.tab_products);
        assertTrue(shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.delete_selected, 0));
        idle();
        assertEquals(1, cart().msGetProductCount());
        assertEquals(1, ((ExpandableListView) view(R.id.product_list)).getCount());
        click(R.id.tab_shops);
        assertTrue(view(R.id.cart_layout_shops_empty).isShown());

        click(R.id.tab_map);
        assertTrue(activity.getVisibleFragment() instanceof MapFragment);
    }

    @Test
    public void j11TapAfterLongPressThatDriftedMarksDone() throws Exception {
        openAddScreen();
        addItem("Duona");
        click(R.id.nav_action_icon_btn);
        View duonaRow = row(R.id.product_list, 0);
        touch(duonaRow, MotionEvent.ACTION_DOWN, 100);
        Thread.sleep(550); // the press check reads the wall clock
        idleFor(600);
        assertEquals(View.VISIBLE, duonaRow.findViewById(R.id.edit).getVisibility());
        touch(duonaRow, MotionEvent.ACTION_MOVE, 120);
        touch(duonaRow, MotionEvent.ACTION_UP, 120);
        idleFor(500);
        tap(duonaRow, 100, duonaRow.getHeight() / 2f);
        assertTrue(product("Duona").isDone());
    }

    @Test
    public void j12CartComesBackAfterRestart() throws Exception {
        openListOf();
        row(R.id.product_list, 0).findViewById(R.id.dropdown).performClick();
        idle();
        row(R.id.product_list, 1).findViewById(R.id.toggle).performClick(); // Gėlių salonas Žibutė
        View pienasRow = row(R.id.product_list, 3);
        tap(pienasRow, 100, pienasRow.getHeight() / 2f);

        closeActivity();
        freshProcess();
        launch();
        click(R.id.show_cart_btn);
        assertEquals(2, ((ExpandableListView) view(R.id.product_list)).getCount());
        CartItem duona = product("Duona");
        CartItem pienas = product("Pienas");
        assertFalse(duona.isDone());
        assertTrue(cart().msIsShopCheckedForProduct(duona, shop(duona, "Gėlių salonas Žibutė")));
        assertTrue(cart().msIsProductCheckedForShop(shop(duona, "Gėlių salonas Žibutė"), duona));
        assertFalse(cart().msIsShopCheckedForProduct(duona, shop(duona, "Ąžuolo kepyklėlė")));
        assertTrue(pienas.isDone() && shop(pienas, "Technika+").isDone());
        assertFalse(row(R.id.product_list, 1).findViewById(R.id.title_container).isEnabled());
        assertEquals("1", ((TextView) row(R.id.product_list, 0).findViewById(R.id.progress)).getText().toString());
    }

    @Test
    public void j13ShareDialogByEmailAndFacebook() throws Exception {
        openAddScreen();
        addItem("Duona", "zibu");
        click(R.id.nav_action_icon_btn);
        int before = server.carts().size();

        click(R.id.tab_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_email).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(before + 1, server.carts().size());
        assertTrue(server.carts().get(before).contains("Duona"));
        String url = "http://localhost:8765/carts/" + (before + 1);
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(url));

        click(R.id.tab_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_facebook).performClick();
        String done = activity.getString(R.string.cart_share_facebook_success);
        waitFor(() -> done.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(before + 2, server.carts().size());

        // By email again, and the list left by back before the reply: the reply finds it gone.
        click(R.id.tab_share);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_email).performClick();
        activity.onBackPressed();
        awaitReply(before + 3);
        assertTrue(activity.getVisibleFragment() instanceof CartAddFragment);
    }

    @Test
    public void j14ShareFormChecksInputAndPosts() throws Exception {
        openAddScreen();
        addItem("Duona", "zibu");
        activity.showCartShare();
        idle();
        click(R.id.call_to_action_btn);
        ((TextView) view(R.id.input_name)).setText("ann");
        ((TextView) view(R.id.input_phone)).setText("+37060000000");
        ((TextView) view(R.id.input_email)).setText("ann@example");
        click(R.id.submit_btn);
        assertEquals(activity.getString(R.string.cart_share_error_email),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((TextView) view(R.id.input_email)).setText("ann@example.com");
        click(R.id.submit_btn);
        assertEquals(activity.getString(R.string.cart_share_error_name),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        int before = server.carts().size();
        ((TextView) view(R.id.input_name)).setText("Žana Kairė-Šimkienė");
        click(R.id.submit_btn);
        waitFor(() -> view(R.id.cart_share_success_layout).isShown());
        assertEquals(before + 1, server.carts().size());
        String body = server.carts().get(before);
        assertTrue(body.contains("\"name\":\"Žana Kairė-Šimkienė\"") && body.contains("\"phone\":\"+37060000000\"")
                && body.contains("\"email\":\"ann@example.com\"") && body.contains("Duona"));

        // A tap on the terms link (by the screen, back to the form) opens the browser.
        TextView terms = (TextView) view(R.id.cart_share_terms);
        view(R.id.cart_share_input_layout).setVisibility(View.VISIBLE);
        idle();
        Layout layout = terms.getLayout();
        int at = terms.getText().toString().indexOf(activity.getString(R.string.cart_share_terms_link)) + 2;
        int line = layout.getLineForOffset(at);
        float x = layout.getPrimaryHorizontal(at) + terms.getTotalPaddingLeft();
        float y = (layout.getLineTop(line) + layout.getLineBottom(line)) / 2f + terms.getTotalPaddingTop();
        tap(terms, x, y);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(activity.getString(R.string.cart_share_terms_link_url), browser.getDataString());

        // Sent again and the screen closed before the reply: the reply finds no screen to update.
        view(R.id.submit_btn).performClick();
        view(R.id.close_btn).performClick();
        activity.getSupportFragmentManager().executePendingTransactions();
        awaitReply(before + 2);
        assertTrue(activity.getVisibleFragment() instanceof CartListFragment);
    }

    @Test
    public void j15EditModeStaysWithItsItemUntilSaved() throws Exception {
        openListOf("Sultys");
        // Pienas in edit mode, then Duona expanded: the rows are bound anew, and no row of
        // another product shows the edit icon.
        CartItem pienas = product("Pienas");
        longPress(row(R.id.product_list, 1));
        row(R.id.product_list, 0).findViewById(R.id.dropdown).performClick();
        idle();
        for (int flat : new int[] {0, 3, 4}) {
            View r = row(R.id.product_list, flat);
            assertTrue(r.getTag() == pienas || r.findViewById(R.id.edit).getVisibility() != View.VISIBLE);
        }

        // Duona opened for editing and left by the nav action: it stays, with both shops.
        openForEditing(0);
        assertEquals(View.VISIBLE, view(R.id.edit_btn).getVisibility());
        click(R.id.nav_action_icon_btn);
        assertEquals(2, cart().msGetShopCount(product("Duona")));

        // Opened again, Ąžuolo kepyklėlė unpicked and saved: only Gėlių salonas Žibutė stays.
        openForEditing(0);
        pickShops("azuolo");
        click(R.id.edit_btn);
        CartItem duona = product("Duona");
        assertEquals(1, cart().msGetShopCount(duona));
        assertTrue(shop(duona, "Gėlių salonas Žibutė") != null);
    }
}
