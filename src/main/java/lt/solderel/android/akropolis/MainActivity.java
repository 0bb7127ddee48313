/*
 * Hosts the navigation fragment and one content fragment, replacing the content on each show call
 * and keeping earlier screens on the back stack. While the activity is in the foreground it and
 * the manager singletons are registered on the event bus; onCreate registers them, later resumes
 * register them again, and each pause removes them. It asks for a push token when needed, sends
 * the device's city to the server on resume, and produces a CityChangedEvent for new subscribers
 * once the app is registered. Analytics and crash-report sessions start with the activity.
 */
package lt.solderel.android.akropolis;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.squareup.otto.Produce;

import lt.solderel.android.akropolis.entities.CartItem;
import lt.solderel.android.akropolis.events.BusProvider;
import lt.solderel.android.akropolis.events.CheckForUpdatesEvent;
import lt.solderel.android.akropolis.events.CityChangedEvent;
import lt.solderel.android.akropolis.events.GoingToSleepEvent;
import lt.solderel.android.akropolis.managers.CartManager;
import lt.solderel.android.akropolis.managers.EntertainmentManager;
import lt.solderel.android.akropolis.managers.MapManager;
import lt.solderel.android.akropolis.managers.PlaceManager;
import lt.solderel.android.akropolis.managers.ShopMobHistoryManager;
import lt.solderel.android.akropolis.managers.ShopMobManager;
import lt.solderel.android.akropolis.util.HttpTask;

import org.holoeverywhere.app.Activity;

public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";
    /**
     * A cart item handed from one screen to another; null means none is set.
     */
    private CartItem parameterCartItem = null;
    /**
     * Lets the first onResume skip re-registration, since onCreate has just registered everything.
     */
    private boolean firstStart = true;
    private AkropolisFragment visibleFragment;
    private NavigationFragment navigation;

    /**
     * Set once onCreate has registered on the bus, so onPause only unregisters what was
     * registered.
     */
    private boolean registered = false;

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session spans onStart to onStop.
        FlurryAgent.onStartSession(this, getString(R.string.flurry_api_key));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        BugSenseHandler.initAndStartSession(this, getString(R.string.bugsense_api_key));
        setContentView(R.layout.main);

        // A recreated activity gets its fragments back from the saved state, so they are added only
        // on a fresh start.
        if (savedInstanceState == null) {
            navigation = new NavigationFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.navigation, navigation).commit();

            visibleFragment = new CityFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.content, visibleFragment).commit();
        } else {
            navigation = (NavigationFragment) getSupportFragmentManager().findFragmentById(R.id.navigation);
            visibleFragment = (AkropolisFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        }
        // The device and manifest checks throw when push is unsupported, and any exception skips
        // push registration silently. A token is requested when none is stored yet, or when the
        // stored one has not reached the app's server.
        try {
            GCMRegistrar.checkDevice(this);
            GCMRegistrar.checkManifest(this);
            final String regId = GCMRegistrar.getRegistrationId(this);
            if (regId.equals("") || !GCMRegistrar.isRegisteredOnServer(this)) {
                GCMRegistrar.register(this, getString(R.string.gcm_sender_id));
            }
        } catch (Exception e) {
        }

        // The activity and six managers are registered; onResume and onPause must keep naming the
        // same set.
        BusProvider.register(this);
        BusProvider.register(ShopMobManager.instance(this));
        BusProvider.register(CartManager.instance(this));
        BusProvider.register(EntertainmentManager.instance(this));
        BusProvider.register(ShopMobHistoryManager.instance(this));
        BusProvider.register(PlaceManager.instance(this));
        BusProvider.register(MapManager.instance(this));
        registered = true;
        if (getApp().isRegistered()) {
            // Posted after all registrations so every manager receives the current city.
            BusProvider.post(new CityChangedEvent(getApp().getCity()));
        }
    }

    @Override
    protected void onResume() {
        // Re-registers everything onPause removed; the first resume skips this because onCreate
        // just did it.
        if (!firstStart) {
            BusProvider.register(this);
            BusProvider.register(ShopMobManager.instance(this));
            BusProvider.register(CartManager.instance(this));
            BusProvider.register(PlaceManager.instance(this));
            BusProvider.register(MapManager.instance(this));
            BusProvider.register(EntertainmentManager.instance(this));
            BusProvider.register(ShopMobHistoryManager.instance(this));
            if (getApp().isRegistered()) {
                Log.d(TAG, "post CheckForUpdates");
                // The update check is posted only on returns to the activity, not on the first
                // resume.
                BusProvider.post(new CheckForUpdatesEvent());
            }
        } else {
            firstStart = false;
        }

        if (getApp().isRegistered()) {
            // The device's city is sent to the server on every resume.
            Log.d(TAG, "Sync'ing city set on device to server.");
            // The body is a JSON object holding the city's identifier, posted to a URL built from
            // the app uid.
            new HttpTask(this, new HttpTask.OnHttpResultHandler() {
            }, String.format(
                    "{\"shoppingCenter\":\"%s\"}",
                    getApp().getCity().identifier
            )).execute(
                    getString(R.string.api_city, getApp().getUid())
            );
        }

        super.onResume();
    }

    @Override
    protected void onPause() {
        // Posted before unregistering so the managers still receive it.
        BusProvider.post(new GoingToSleepEvent());
        if (registered) {
            BusProvider.unregister(this);
            BusProvider.unregister(ShopMobManager.instance(this));
            BusProvider.unregister(CartManager.instance(this));
            BusProvider.unregister(PlaceManager.instance(this));
            BusProvider.unregister(MapManager.instance(this));
            BusProvider.unregister(EntertainmentManager.instance(this));
            BusProvider.unregister(ShopMobHistoryManager.instance(this));
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }

    public boolean isParamCartItemSet() {
        // True only between setParamCartItem with a non-null item and clearing it with null.
        return parameterCartItem != null;
    }

    public void setParamCartItem(CartItem item) {
        this.parameterCartItem = item;
    }

    public CartItem getParamCartItem() {
        return parameterCartItem;
    }

    /**
     * Each switch adds a back-stack entry, so Back returns to the previous screen.
     */
    private void switchTabs(Fragment in) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.content, in)
                .addToBackStack(null)
                .commit();
        // Set at once, before the transaction runs; in must be an AkropolisFragment or this cast
        // throws.
        visibleFragment = (AkropolisFragment) in;
    }

    public void showCart() {
        switchTabs(new CartListFragment());
    }

    public void showMap() {
        switchTabs(new MapFragment());
    }

    public void showActiveShopMob() {
        switchTabs(new ShopMobActiveFragment());
    }

    public void showFutureShopMob() {
        switchTabs(new ShopMobFutureFragment());
    }

    public void showSettings() {
        switchTabs(new CityFragment());
    }

    public void showEntertainment() {
        switchTabs(new EntertainmentFragment());
    }

    public void showCartAdd() {
        switchTabs(new CartAddFragment());
    }

    /**
     * Opens the same screen as showCart.
     */
    public void showCartList() {
        switchTabs(new CartListFragment());
    }

    public void showCartShare() {
        switchTabs(new CartShareFragment());
    }

    public void showShopMobHistory() {
        switchTabs(new ShopMobHistoryFragment());
    }

    public AkropolisFragment getVisibleFragment() {
        return visibleFragment;
    }

    public AkropolisApplication getApp() {
        return ((AkropolisApplication) getApplication());
    }

    @Produce
    public CityChangedEvent produceCityChangedEvent() {
        // Returns null while the app is not registered, since no city is chosen yet.
        return getApp().isRegistered() ?
                new CityChangedEvent(getApp().getCity()) : null;
    }

    @Override
    public void onBackPressed() {
        // The visible fragment gets the back press first; true means it handled it.
        if (!visibleFragment.onBackPressed()) {
            super.onBackPressed();
            // The popped back stack shows an earlier screen, which gets the next back press.
            visibleFragment = (AkropolisFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        }
    }

    public NavigationFragment getNav() {
        return navigation;
    }
}
