/*
 * Drives MainActivity's shop mob screens through Robolectric, using the fixture that shopMobFile()
 * gives to AppTestCase. The tests cover the city banner (ongoing countdown, coming day, none), the
 * active and coming screens, reminders, sharing, the history list, and how cached requests survive
 * pauses, city changes and failed loads. Vilnius, Klaipeda and Siauliai times are relative offsets
 * or fixed noons, and only the Kaunas mob is pinned to COMING. Tests that depend on COMING fix
 * Joda's clock with DateTimeUtils, and realClock restores the system clock after every test.
 * Helpers such as launchIn, waitFor, click, text and idle come from AppTestCase.
 */
package lt.solderel.android.akropolis.shopmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

import com.squareup.otto.Subscribe;

import lt.solderel.android.akropolis.AkropolisApplication;
import lt.solderel.android.akropolis.AppTestCase;
import lt.solderel.android.akropolis.CityFragment;
import lt.solderel.android.akropolis.R;
import lt.solderel.android.akropolis.ShopMobActiveFragment;
import lt.solderel.android.akropolis.ShopMobFutureFragment;
import lt.solderel.android.akropolis.events.BusProvider;
import lt.solderel.android.akropolis.events.ShopMobsLoadedEvent;
import lt.solderel.android.akropolis.managers.ShopMobHistoryManager;

import org.joda.time.DateTimeUtils;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * J16-J19 from MainActivity. Vilnius has an ongoing shop mob and four ended ones; Kaunas one that
 * starts on 2099-03-10 at 12:00 Vilnius time, seen by the app on the day before; Klaipeda none;
 * Siauliai an ongoing one that is no longer available.
 */
public class ShopMobJobsTest extends AppTestCase {
    /**
     * The zone in which the server's wall times are read. millis(LocalDateTime) converts with it,
     * so expected alarm times match the app's reading of the same text.
     */
    private static final ZoneId VILNIUS = ZoneId.of("Europe/Vilnius");
    /**
     * Far enough ahead to stay in the future under the real clock. Tests that need it to be
     * "tomorrow" fix the clock to the day before.
     */
    private static final LocalDateTime COMING = LocalDateTime.of(2099, 3, 10, 12, 0);

    @Override
    protected File shopMobFile() {
        try {
            // A new temp file on each call, deleted when the JVM exits.
            File f = File.createTempFile("shopmobs", ".json");
            f.deleteOnExit();
            // Vilnius has one mob running from an hour ago to two hours ahead, plus past mobs 8 to
            // 5 whose noon start dates are the history dates checked later. Kaunas lasts 150
            // minutes, shown as 02:30. Klaipeda's only mob runs from -9d to -8d, so no banner
            // shows. Siauliai's running mob gets available=false by rewriting its single closing
            // brace.
            Files.writeString(f.toPath(), "{\"vilnius\":[" + mob(11, "-1h", "+2h")
                    + "," + mob(8, local(2024, 3, 5), "-5d") + "," + mob(7, local(2024, 1, 20), "-6d")
                    + "," + mob(6, local(2023, 11, 2), "-7d") + "," + mob(5, local(2023, 7, 15), "-8d")
                    + "],\"kaunas\":[" + mob(21, local(COMING), local(COMING.plusMinutes(150)))
                    + "],\"klaipeda\":[" + mob(31, "-9d", "-8d")
                    + "],\"siauliai\":[" + mob(41, "-1h", "+1h").replace("}", ",\"available\":false}") + "]}");
            return f;
        } catch (Exception e) {
            // Wrapped because the overridden method declares no checked exception.
            throw new RuntimeException(e);
        }
    }

    private static String mob(int id, String start, String end) {
        // photoId, token and terms all repeat the id, so id 11 gives the code AKRO-11 and the
        // terms Nuolaida -11%. that the active screen checks. %% writes a literal percent sign.
        return String.format("{\"id\":%d,\"photoId\":%d,\"token\":\"AKRO-%d\",\"terms\":\"Nuolaida -%d%%.\","
                + "\"start\":\"%s\",\"end\":\"%s\"}", id, id, id, id, start, end);
    }

    /** A Vilnius wall time as the server's text. */
    private static String local(LocalDateTime vilnius) {
        // Same shape as the server's time text, e.g. 2099-03-10 12:00:00 for COMING.
        return vilnius.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    /** Noon of a Vilnius day, as the server's text. */
    private static String local(int year, int month, int day) {
        return local(LocalDateTime.of(year, month, day, 12, 0));
    }

    private static long millis(LocalDateTime time, ZoneId zone) {
        // One wall time gives different instants in different zones. comingInKaunas converts in
        // the phone's zone, while the reminder checks convert in Vilnius.
        return time.atZone(zone).toInstant().toEpochMilli();
    }

    private static long millis(LocalDateTime vilnius) {
        return millis(vilnius, VILNIUS);
    }

    @After
    public void realClock() {
        // Joda's current time is global, so a fixed value left by one test would carry into the
        // next test.
        DateTimeUtils.setCurrentMillisSystem();
    }

    private void bannerShown() throws Exception {
        // The banner counts as shown only once its card image has loaded, because the tests read
        // that drawable afterwards.
        waitFor(() -> view(R.id.shopmob_banner).isShown()
                && ((ImageView) view(R.id.banner_card)).getDrawable() != null);
    }

    /** The app sees noon of the day before the Kaunas shop mob, in the phone's zone. */
    private void comingInKaunas() throws Exception {
        // Only Joda's clock is fixed, to noon of 2099-03-09 in the phone's default zone. From that
        // time the assertions expect the app to call the start Rytoj.
        DateTimeUtils.setCurrentMillisFixed(millis(COMING.minusDays(1), ZoneId.systemDefault()));
        launchIn(R.id.city_selection_btn_kaunas);
        bannerShown();
    }

    @Test
    public void ongoingBannerCountsDownUntilAnotherCityIsChosen() throws Exception {
        launchIn(R.id.city_selection_btn_vilnius);
        bannerShown();
        assertEquals(View.GONE, view(R.id.city_graphic).getVisibility());
        assertEquals("ShopMob vyksta!", text(R.id.banner_heading));
        assertEquals("Liko laiko", text(R.id.banner_time_heading));
        String time = text(R.id.banner_time);
        // The mob ends two hours after the fixture is read, so the remaining time starts with 01
        // or 02 depending on how long setup took.
        assertTrue(time, time.matches("0[12]:[0-5]\\d:[0-5]\\d"));
        // Waiting for a different value proves that the countdown ticks under the real clock.
        waitFor(() -> !text(R.id.banner_time).equals(time));
        Bitmap card = ((BitmapDrawable) ((ImageView) view(R.id.banner_card)).getDrawable()).getBitmap();
        int w = activity.getResources().getDimensionPixelSize(R.dimen.shopmob_settings_banner_card_width_image);
        int h = activity.getResources().getDimensionPixelSize(R.dimen.shopmob_settings_banner_card_height_image);
        // The card must have been scaled to the settings banner card size from the resources.
        assertEquals(w + "x" + h, card.getWidth() + "x" + card.getHeight());
        assertEquals(R.drawable.nav_icon_shopmob,
                shadowOf(((ImageView) view(R.id.show_settings_btn)).getDrawable()).getCreatedFromResId());

        // Kaunas's coming shop mob keeps its start time: no countdown is left running.
        click(R.id.change_city_button);
        idleFor(2000);
        click(R.id.city_selection_btn_kaunas);
        waitFor(() -> "Artėja ShopMob".equals(text(R.id.banner_heading)));
        String start = text(R.id.banner_time);
        // 1.5 seconds is longer than one tick of a seconds display, and idle() then runs whatever
        // is queued. A leftover timer would therefore have changed banner_time by this point.
        Thread.sleep(1500);
        idle();
        assertEquals(start, text(R.id.banner_time));
    }

    @Test
    public void comingBannerShowsDayAndOpensComingScreenAndNoneShowsCity() throws Exception {
        comingInKaunas();
        assertEquals("Artėja ShopMob", text(R.id.banner_heading));
        assertEquals("Rytoj", text(R.id.banner_time_heading));
        // The fixture's Vilnius wall time, shown as it is.
        assertEquals("12:00", text(R.id.banner_time));
        click(R.id.shopmob_banner);
        assertTrue(activity.getVisibleFragment() instanceof ShopMobFutureFragment);

        activity.onBackPressed();
        idle();
        click(R.id.change_city_button);
        click(R.id.city_selection_btn_klaipeda);
        // Klaipeda has no running or coming mob, so the city graphic comes back and the banner is
        // removed.
        waitFor(() -> view(R.id.city_graphic).isShown());
        assertEquals(View.GONE, view(R.id.shopmob_banner).getVisibility());
    }

    @Test
    public void activeScreenShowsPhotoCodeTermsAndShares() throws Exception {
        launchIn(R.id.city_selection_btn_vilnius);
        bannerShown();
        click(R.id.shopmob_banner);
        assertTrue(activity.getVisibleFragment() instanceof ShopMobActiveFragment);
        waitFor(() -> ((ImageView) view(R.id.banner)).getDrawable() != null);
        assertTrue(view(R.id.banner).isShown());
        assertTrue(text(R.id.timer).matches("0[12]:[0-5]\\d:[0-5]\\d"));
        // The dates depend on when the fixture was read, so only the shape is matched. The terms
        // text comes from mob 11.
        assertTrue(text(R.id.terms).matches("Galioja \\d{4}-\\d\\d-\\d\\d nuo \\d\\d:\\d\\d iki \\d\\d:\\d\\d\\. Nuolaida -11%\\."));
        assertFalse(view(R.id.active_toolbar_end).isShown());

        // toolbar_btn toggles the code, and its label switches between Uždaryti and Naudoti.
        click(R.id.toolbar_btn);
        assertTrue(view(R.id.code).isShown());
        assertEquals("AKRO-11", text(R.id.code));
        assertEquals("Uždaryti", text(R.id.toolbar_btn));
        click(R.id.toolbar_btn);
        assertFalse(view(R.id.code).isShown());
        assertEquals("Naudoti", text(R.id.toolbar_btn));

        click(R.id.share_btn);
        ShadowDialog.getLatestDialog().findViewById(R.id.share_email).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail text must carry the share link, which ends in the mob id 11.
        assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("http://localhost:8765/shopmob/11"));

        click(R.id.share_btn);
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.share_facebook).performClick();
        idle();
        assertFalse(d.isShowing());
        // The Facebook dialog completes at once here, so the share dialog closes and the success
        // toast appears without any network.
        assertEquals("Paskelbta Facebook", ShadowToast.getTextOfLatestToast());

        // A resume an hour on fetches the shop mob again while the screen is open; after back no
        // countdown of the screen is left running.
        Throwable[] crash = new Throwable[1];
        // Errors thrown on other threads are captured in crash[0] and asserted at the end. The
        // handler is cleared again before that assert.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crash[0] = e);
        // A cache stamp of 0 makes the entry count as expired. The waitFor below sees it fresh
        // again once the fetch started by the resume has stored it.
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putLong("CACHE_shopmob_vilnius", 0).commit();
        controller.pause().resume();
        waitFor(() -> !activity.getApp().hasCacheExpired("shopmob_vilnius"));
        Thread.sleep(200); // the new countdown's first tick reaches the screen before back
        idle();
        activity.onBackPressed();
        Thread.sleep(1500);
        idle();
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(null, crash[0]);
    }

    @Test
    public void comingShopMobOpenedOnceStartedOffersCodeAndUnavailableOneShowsEndToolbar() throws Exception {
        comingInKaunas();
        // Five minutes past the Vilnius start, the coming mob opens as already started and offers
        // the code toolbar.
        DateTimeUtils.setCurrentMillisFixed(millis(COMING.plusMinutes(5)));
        click(R.id.shopmob_banner);
        waitFor(() -> view(R.id.active_toolbar).isShown());
        assertFalse(view(R.id.active_toolbar_end).isShown());

        // The real clock comes back so that Siauliai's relative times are current.
        DateTimeUtils.setCurrentMillisSystem();
        activity.onBackPressed();
        idle();
        click(R.id.change_city_button);
        click(R.id.city_selection_btn_siauliai);
        waitFor(() -> "ShopMob vyksta!".equals(text(R.id.banner_heading)));
        click(R.id.shopmob_banner);
        // available=false makes the running Siauliai mob show the end toolbar instead of the code
        // one.
        waitFor(() -> view(R.id.active_toolbar_end).isShown());
        assertFalse(view(R.id.active_toolbar).isShown());
    }

    @Test
    public void comingScreenSetsRemindersThatNotify() throws Exception {
        comingInKaunas();
        click(R.id.shopmob_banner);
        waitFor(() -> view(R.id.start_time).isShown());
        // Rytoj comes from the fixed clock. 12:00 and 02:30 come from the fixture's 150-minute
        // span.
        assertEquals("Rytoj 12:00", text(R.id.start_time));
        assertEquals("02:30", text(R.id.duration));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        int[] buttons = {R.id.remind_at_start, R.id.remind_15min_before, R.id.remind_1h_before};
        // The offsets before the start for the three buttons, in the same order.
        long[] minutes = {0, 15, 60};
        for (int i = 0; i < 3; i++) {
            click(R.id.toolbar_btn);
            Dialog d = ShadowDialog.getLatestDialog();
            d.findViewById(buttons[i]).performClick();
            assertFalse(d.isShowing());
            // Each choice must replace the previous alarm, so exactly one stays scheduled.
            assertEquals(1, alarms.getScheduledAlarms().size());
            // For example, the 15-minute button must trigger at 11:45 Vilnius time on 2099-03-10.
            assertEquals(millis(COMING.minusMinutes(minutes[i])), alarms.peekNextScheduledAlarm().getTriggerAtMs());
        }

        // Fires the last alarm set, the one-hour reminder. Its PendingIntent must post the
        // reminder notification.
        alarms.peekNextScheduledAlarm().operation.send();
        idle();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("ShopMob netrukus prasidės!", shadowOf(n).getContentText());
    }

    @Test
    public void resumeAfterFailedRequestsFetchesAgain() throws Exception {
        // After going offline and resuming, the requests that failed must be retried, leaving both
        // the shop mob and its history cached.
        chooseOfflineThenResume(R.id.city_selection_btn_vilnius);
        assertTrue(activity.getApp().hasInCache("shopmob_vilnius"));
        assertTrue(activity.getApp().hasInCache("shopmobhistory_vilnius"));
    }

    @Test
    public void historyAnsweredForThePreviousCityIsNotKeptForTheNewOne() throws Exception {
        launchIn(R.id.city_selection_btn_vilnius);
        AkropolisApplication app = activity.getApp();
        waitFor(() -> app.hasInCache("shopmobhistory_vilnius"));
        click(R.id.change_city_button);
        idleFor(2000);
        // Klaipeda is chosen while Vilnius's history request is still outstanding.
        chooseCityWhileRefreshing("shopmobhistory_vilnius", R.id.city_selection_btn_klaipeda);
        controller.pause().resume();
        waitForRequests();
        // Klaipeda's fixture holds one mob, so its cached history must have exactly one entry
        // rather than Vilnius's four.
        assertEquals(1, new JSONArray(app.getFromCache("shopmobhistory_klaipeda")).length());
    }

    /** Listens for the history list as an open history screen does. */
    public static class HistoryListener {
        /**
         * The last event received, or null until the bus delivers one.
         */
        ShopMobsLoadedEvent loaded;

        @Subscribe
        public void onLoaded(ShopMobsLoadedEvent e) {
            loaded = e;
        }
    }

    @Test
    public void historyIsPostedWhenACardPhotoFails() throws Exception {
        launch();
        // With the server stopped below, the photo for this cached entry cannot load, yet the
        // history must still be posted.
        activity.getApp().putInCache("shopmobhistory_vilnius", "[{\"photoId\":99,\"startTime\":\"2024-03-05 12:00:00\"}]");
        server.stop();
        server = null;
        HistoryListener listener = new HistoryListener();
        BusProvider.register(listener);
        click(R.id.city_selection_btn_vilnius);
        try {
            waitFor(() -> listener.loaded != null);
        } finally {
            BusProvider.unregister(listener);
        }
        assertEquals(1, listener.loaded.shopMobs.size());
    }

    @Test
    public void historyListsEndedShopMobsAndCloses() throws Exception {
        launchIn(R.id.city_selection_btn_vilnius);
        ShopMobHistoryManager history = ShopMobHistoryManager.instance(activity);
        waitFor(() -> {
            ShopMobsLoadedEvent e = history.produceLoadedShopMobs(); // opened once the first photos are in
            // Three non-null preloaded images mark the history as ready. The fourth photo loads
            // only once its row is built.
            return e != null && e.preloadedImages != null && e.preloadedImages.length == 3
                    && !Arrays.asList(e.preloadedImages).contains(null);
        });

        click(R.id.shopmob_history_button);
        ListView list = (ListView) ((ViewGroup) activity.getVisibleFragment().getView()).getChildAt(0);
        assertEquals(4, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
        // Newest first: fixture ids 8 to 5 with their noon start dates.
        String[] dates = {"2024 m. kovo 05 d.", "2024 m. sausio 20 d.", "2023 m. lapkričio 02 d.", "2023 m. liepos 15 d."};
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(dates[i], ((TextView) row.findViewById(R.id.shopmob_history_item_date)).getText().toString());
            ImageView photo = row.findViewById(R.id.shopmob_history_item_photo);
            // Rows 0 to 2 get their preloaded photo at once. Row 3 starts empty and fills later.
            assertEquals(i < 3, photo.getDrawable() != null);
            waitFor(() -> photo.getDrawable() != null);
        }

        click(R.id.nav_action_icon_btn);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CityFragment);
        assertTrue(view(R.id.shopmob_history_button).isShown());
    }

    /** Vilnius's history screen, opened once the first photos are in; gives its list. */
    private ListView openHistory() throws Exception {
        launchIn(R.id.city_selection_btn_vilnius);
        ShopMobHistoryManager history = ShopMobHistoryManager.instance(activity);
        waitFor(() -> {
            ShopMobsLoadedEvent e = history.produceLoadedShopMobs();
            return e != null && e.preloadedImages != null && !Arrays.asList(e.preloadedImages).contains(null);
        });
        click(R.id.shopmob_history_button);
        return (ListView) ((ViewGroup) activity.getVisibleFragment().getView()).getChildAt(0);
    }

    @Test
    public void historyIsBuiltAgainWhenLoadedAfterTheAppSlept() throws Exception {
        ListView list = openHistory();
        ListAdapter before = list.getAdapter();
        controller.pause().resume(); // the resume loads the history again
        // A new adapter instance shows that the list was rebuilt. The footer count stays 1, so the
        // rebuild does not add a second footer.
        waitFor(() -> list.getAdapter() != before);
        assertEquals(1, list.getFooterViewsCount());
        assertEquals(4, ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount());
    }

    @Test
    public void historyClosedWhileAPhotoFailsToLoad() throws Exception {
        ListView list = openHistory();
        // With the disk cache cleared and the server stopped, the fourth photo's load has to fail.
        ImageLoader.getInstance().clearDiskCache();
        server.stop();
        server = null; // the next test starts a new one
        View spinner = list.getAdapter().getView(3, null, list).findViewById(R.id.shopmob_history_loading);
        // Row 3 has no preloaded photo, so its spinner shows while the photo loads.
        assertEquals(View.VISIBLE, spinner.getVisibility());
        click(R.id.nav_action_icon_btn);
        // The spinner must be hidden once the failed load reports back, even though the screen was
        // already closed.
        waitFor(() -> spinner.getVisibility() == View.GONE);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof CityFragment);
    }
}
