package lt.solderel.android.akropolis;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import com.github.ignition.support.http.IgnitedHttpResponse;

import lt.solderel.android.akropolis.events.BusProvider;
import lt.solderel.android.akropolis.events.CheckForUpdatesEvent;
import lt.solderel.android.akropolis.util.HttpTask;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/**
 * Starts the stub server once per test JVM (surefire forks one per class) and launches MainActivity
 * as a phone would. Each test ends with the activity destroyed, so the bus is clean again.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected static StubServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    /** The shop-mob file the server reads; its times are relative to the server's start. */
    protected File shopMobFile() {
        return new File("stubs/shopmobs.json");
    }

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = StubServer.start(8765, new File("."), shopMobFile());
        }
    }

    /**
     * Robolectric empties the main looper between tests, but nineoldandroids keeps its running
     * animators in statics; a leftover one stops new animators from ever getting frames.
     */
    @Before
    public void clearLeftoverAnimations() {
        com.nineoldandroids.animation.ValueAnimator.clearAllAnimations();
    }

    /**
     * A new process: the managers are singletons that would keep the previous test's application
     * (and uid); they forget what they hold in memory and read the cache again.
     */
    @Before
    public void freshProcess() throws Exception {
        for (String name : new String[] {"Cart", "Place", "Map", "ShopMob", "ShopMobHistory", "Entertainment"}) {
            Field f = Class.forName("lt.solderel.android.akropolis.managers." + name + "Manager").getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void closeActivity() {
        if (controller != null) {
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    protected MainActivity launch() {
        closeActivity();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Launches and picks a city the way a user does on the first screen. */
    protected MainActivity launchIn(int cityButtonId) {
        launch();
        click(cityButtonId);
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper's clock on by ms, so animations and delayed posts run. */
    protected void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper until the condition holds; HTTP tasks run on real threads. */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the app's requests so far are answered: its HTTP tasks run one after another. */
    protected void waitForRequests() throws Exception {
        boolean[] done = {false};
        new HttpTask(activity, new HttpTask.OnHttpResultHandler() {
            @Override
            public void onError() {
                done[0] = true;
            }

            @Override
            public void onSuccess(IgnitedHttpResponse response) {
                done[0] = true;
            }
        }).execute(activity.getString(R.string.api_photo, 1, 1));
        waitFor(() -> done[0]);
    }

    /**
     * Picks the city while the server is down, so every request fails, then starts the server
     * again and resumes twice: the first resume tells the server the city, the second refreshes.
     */
    protected void chooseOfflineThenResume(int cityButtonId) throws Exception {
        server.stop();
        server = null;
        launchIn(cityButtonId);
        waitForRequests();
        startServer();
        for (int i = 0; i < 2; i++) {
            controller.pause().resume();
            waitForRequests();
        }
    }

    /**
     * Starts the refresh of the cache entry, as a resume an hour on does, and picks another city
     * on the open city picker before the answer comes.
     */
    protected void chooseCityWhileRefreshing(String cacheKey, int cityButtonId) throws Exception {
        activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).edit().putLong("CACHE_" + cacheKey, 0).commit();
        BusProvider.post(new CheckForUpdatesEvent());
        view(cityButtonId).performClick();
        waitForRequests();
    }

    protected View view(int id) {
        return activity.findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    protected String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** A finger put down at (x, y) of the view and lifted 50 ms later. */
    protected void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The window as drawn on the screen (a real picture under NATIVE graphics). */
    protected Bitmap screenshot() {
        View root = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        return shot;
    }

    protected String uid() {
        return activity.getApp().getUid();
    }
}
