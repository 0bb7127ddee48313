/*
 * Spins the entertainment wheel, a HorizontalListView, with synthetic MotionEvents and checks what
 * it shows. openWheel opens the wheel for Kaunas and stores the list and the offer drawer in
 * fields. swipe and moveOn build a gesture from touch events that share one down time. The tests
 * cover slow drags versus flings, snapping to the middle item, the answer and offer shown in the
 * drawer, the lock while the drawer is open, and offers switching with the city. They also cover
 * index wrap-around and distances while dragging, the fling-time thresholds, the handling of
 * cached offers, and the fragment being freed after back.
 */
package lt.solderel.android.akropolis.entertainment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.Arrays;

import lt.solderel.android.akropolis.AppTestCase;
import lt.solderel.android.akropolis.EntertainmentFragment;
import lt.solderel.android.akropolis.R;
import lt.solderel.android.akropolis.managers.EntertainmentManager;
import lt.solderel.android.akropolis.view.HorizontalListView;

import org.junit.Test;

/** J15: the decision wheel (EntertainmentFragment on HorizontalListView), spun with real touches. */
public class EntertainmentTest extends AppTestCase {

    private HorizontalListView list;
    private SlidingDrawer drawer;
    /**
     * Down time of the gesture in progress; every event of one gesture is stamped with it.
     */
    private long downTime;

    private void openWheel() {
        launchIn(R.id.city_selection_btn_kaunas);
        click(R.id.show_entertainment_btn);
        idleFor(100);
        list = (HorizontalListView) view(R.id.list);
        drawer = (SlidingDrawer) view(R.id.offer);
    }

    private void touch(View v, int action, float x, long at) {
        // The event time is downTime plus at, and y is the vertical middle of the view, so only x
        // varies.
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime + at, action, x, v.getHeight() / 2f, 0));
    }

    /** Puts a finger down at x and moves it by dx over ms in five steps; lifts it unless dragging on. */
    private void swipe(View v, float x, int dx, int ms, boolean lift) {
        // Each swipe starts a new gesture with a fresh down time.
        downTime = SystemClock.uptimeMillis();
        touch(v, MotionEvent.ACTION_DOWN, x, 0);
        moveOn(v, x, dx, ms);
        if (lift) {
            touch(v, MotionEvent.ACTION_UP, x + dx, ms);
        }
    }

    /**
     * Sends five evenly spaced moves. For x 300, dx -250 and ms 30, the moves go to x 250, 200,
     * 150, 100 and 50 at 6, 12, 18, 24 and 30 ms.
     */
    private void moveOn(View v, float x, int dx, int ms) {
        for (int i = 1; i <= 5; i++) {
            touch(v, MotionEvent.ACTION_MOVE, x + dx * i / 5f, ms * i / 5);
        }
    }

    /**
     * Taps the centre of the drawer's handle in drawer coordinates, then idles a second so the
     * open or close animation finishes.
     */
    private void tapHandle() {
        View h = drawer.getHandle();
        tap(drawer, h.getWidth() / 2f, h.getTop() + h.getHeight() / 2f);
        idleFor(1000);
    }

    /**
     * Every child the list currently holds must show the text, not just the middle one.
     */
    private void assertRows(String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            assertEquals(text, ((TextView) list.getChildAt(i)).getText().toString());
        }
    }

    private String drawerText(int id) {
        return ((TextView) drawer.findViewById(id)).getText().toString();
    }

    @Test
    public void offerWithEmptyTitleKeepsTheCachedOffers() throws Exception {
        launchIn(R.id.city_selection_btn_kaunas);
        // Waits until the first launch has stored the Kaunas offers, so that the next call
        // replaces the cached value.
        waitFor(() -> activity.getApp().hasInCache("entertainment_offers_kaunas"));
        // The first cached offer has an empty title and the second a lower-case one.
        activity.getApp().putInCache("entertainment_offers_kaunas", "[{\"id\":1,\"title\":\"\"},{\"id\":2,\"title\":\"kinas\"}]");
        launch();
        // Index 1 still reads "Kinas" after the relaunch, so the cached list was used despite the
        // empty title, with its first letter capitalised.
        assertEquals("Kinas", EntertainmentManager.instance(activity).produceEntertainmentLoadedEvent().offers.get(1).getText());
    }

    @Test
    public void flingShowsAnswerAndOfferAndOpenDrawerLocksWheel() {
        openWheel();
        assertEquals(3, list.getChildCount());
        assertRows("Suk!");

        // A 60 px drag over 90 ms counts as too slow: every row reads "Per lėtai!" and no offer
        // appears.
        swipe(list, 300, -60, 90, true);
        assertRows("Per lėtai!");
        idleFor(5000);
        assertEquals(View.INVISIBLE, drawer.getVisibility());

        // A 250 px drag over 30 ms is a fling. After 8 s the wheel has stopped with its middle
        // item exactly centred.
        swipe(list, 300, -250, 30, true);
        idleFor(8000);
        assertEquals(0, list.distanceToMidElement());
        int mid = list.getIndexOfMidElement();
        String[] choices = activity.getResources().getStringArray(R.array.entertainment_choices);
        // Of the three visible children, child 1 is the middle one, and it shows the choice at the
        // middle index.
        assertEquals(choices[mid], ((TextView) list.getChildAt(1)).getText().toString());
        assertEquals(activity.getResources().getStringArray(R.array.entertainment_answer)[mid], drawerText(R.id.panel));
        assertEquals(View.VISIBLE, drawer.getVisibility());
        assertTrue(drawerText(R.id.content), Arrays.asList("Šeštadienio kino premjera", "Karšta pica Picerijoje Varnas",
                "Boulingo vakaras", "Naujas žaislas iš Žaislų šalies", "Knyga iš Knygyno Vėjas").contains(drawerText(R.id.content)));

        tapHandle();
        assertTrue(drawer.isOpened());
        // With the drawer open, a fling must not move the wheel, so the middle index stays the
        // same.
        swipe(list, 300, -250, 30, true);
        idleFor(8000);
        assertEquals(mid, list.getIndexOfMidElement());
        assertEquals(View.VISIBLE, drawer.getVisibility());

        tapHandle();
        assertFalse(drawer.isOpened());
        swipe(list, 300, -250, 30, true);
        // Once the drawer is closed, a fling hides it while the wheel turns, and it shows again
        // when the wheel stops.
        assertEquals(View.INVISIBLE, drawer.getVisibility());
        idleFor(8000);
        assertEquals(View.VISIBLE, drawer.getVisibility());

        // Vilnius chosen on the settings tab, back to the same wheel: its offers are Vilnius ones.
        click(R.id.show_settings_btn);
        click(R.id.change_city_button);
        idleFor(2000);
        click(R.id.city_selection_btn_vilnius);
        idleFor(2000);
        // Back returns from the settings screen to the wheel. The list and drawer are looked up
        // again so that the gestures go to the views now shown.
        activity.onBackPressed();
        idle();
        list = (HorizontalListView) view(R.id.list);
        drawer = (SlidingDrawer) view(R.id.offer);
        swipe(list, 300, -250, 30, true);
        idleFor(8000);
        assertTrue(drawerText(R.id.content), Arrays.asList("Filmas kino salėje", "Boulingo partija su draugais",
                "Kava ir pyragas Kavinėje Liepa", "Čiuožykla ant ledo", "Naujų batų paieška",
                "Žaidimų kambarys vaikams").contains(drawerText(R.id.content)));
    }

    @Test
    public void wheelClosedByBackIsLetGo() throws Exception {
        openWheel();
        // The fields are cleared so the test holds no path to the wheel's views.
        list = null;
        drawer = null;
        WeakReference<Object> wheel = new WeakReference<>(activity.getVisibleFragment());
        activity.onBackPressed();
        idleFor(100);
        // Runs up to 20 collections 50 ms apart, about one second in total, stopping early once
        // the fragment is gone.
        for (int i = 0; i < 20 && wheel.get() != null; i++) {
            System.gc();
            Thread.sleep(50);
        }
        assertNull(wheel.get());
    }

    @Test
    public void dragWrapsIndexAndMeasuresDistanceToMiddle() {
        openWheel();
        // Items are 140 px wide, the list 320 px: item 0 starts centred.
        swipe(list, 20, 30, 100, false);
        assertEquals(0, list.getIndexOfMidElement());
        assertEquals(30, list.distanceToMidElement());
        // Back before item 0 comes the last item.
        moveOn(list, 50, 70, 100);
        // The total drag is now +100, more than half an item. The middle is item 7, the last of
        // eight, and the distance is 100 - 140 = -40.
        assertEquals(7, list.getIndexOfMidElement());
        assertEquals(-40, list.distanceToMidElement());
        // Eight items on from item 0 the wheel is back at it.
        moveOn(list, 120, -1250, 300);
        // The total is now -1150. Eight items of 140 px span 1120, so the wheel is at item 0 again
        // with 1120 - 1150 = -30.
        assertEquals(0, list.getIndexOfMidElement());
        assertEquals(-30, list.distanceToMidElement());
        // The total is now -1220, which leaves -100 past a full turn. That is more than half an
        // item, so item 1 is in the middle at -100 + 140 = 40.
        moveOn(list, -1130, -70, 100);
        assertEquals(1, list.getIndexOfMidElement());
        assertEquals(40, list.distanceToMidElement());
        // The gesture ends with a cancel rather than a lift, so no fling follows.
        touch(list, MotionEvent.ACTION_CANCEL, -1200, 700);
    }

    @Test
    public void flingTimeDecidesTooSlowAndWhenToSnap() {
        openWheel();
        EntertainmentFragment wheel = (EntertainmentFragment) activity.getVisibleFragment();
        // 1499 is below the threshold, so it counts as too slow.
        wheel.onFlingStart(1499);
        assertRows("Per lėtai!");

        // Leaves the wheel 30 px off centre without a fling, so the later snap has a distance to
        // remove.
        swipe(list, 300, -30, 100, false);
        touch(list, MotionEvent.ACTION_CANCEL, 270, 200);
        wheel.onFlingStart(1500);
        // With 150 ms left the wheel does not snap: it stays at -30 and the drawer stays hidden.
        wheel.onFlingTimeLeft(150);
        idleFor(3000);
        assertEquals(-30, list.distanceToMidElement());
        assertEquals(View.INVISIBLE, drawer.getVisibility());
        // At 149 ms left it snaps to centre on item 0 and shows item 0's answer.
        wheel.onFlingTimeLeft(149);
        idleFor(3000);
        assertEquals(0, list.distanceToMidElement());
        assertEquals(View.VISIBLE, drawer.getVisibility());
        assertEquals(activity.getResources().getStringArray(R.array.entertainment_answer)[0], drawerText(R.id.panel));
    }
}
