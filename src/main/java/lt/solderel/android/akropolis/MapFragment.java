/*
 * Shows an indoor building map with floor switching, place selection and step-by-step route
 * navigation between a start place and an end place. Building maps, places and the cart arrive as
 * bus events while the fragment is resumed; each event handler stores its object and calls
 * initView, which wires up the map and toolbars once all of them and the city are present. A place
 * can be chosen from the tap dialog on a map object or from the filterable list in
 * PlaceInputController; either way it goes through setRoutePlace, which keeps placeFrom, placeTo,
 * the from/to buttons and the route navigation bar in step. Map calls that throw are caught and
 * passed to cleanupAfterMapCrash, which reports the exception and clears the route and both
 * places.
 */
package lt.solderel.android.akropolis;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import com.bugsense.trace.BugSenseHandler;
import com.flurry.android.FlurryAgent;
import com.nineoldandroids.animation.ObjectAnimator;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;

import lt.solderel.android.akropolis.entities.BuildingMap;
import lt.solderel.android.akropolis.entities.Cart;
import lt.solderel.android.akropolis.entities.City;
import lt.solderel.android.akropolis.entities.Place;
import lt.solderel.android.akropolis.entities.PlaceCollection;
import lt.solderel.android.akropolis.events.BusProvider;
import lt.solderel.android.akropolis.events.CartLoadedEvent;
import lt.solderel.android.akropolis.events.MapsLoadedEvent;
import lt.solderel.android.akropolis.events.PlacesLoadedEvent;
import lt.solderel.android.akropolis.util.ViewHelper;
import lt.solderel.android.indoormap.view.MapView;
import lt.solderel.android.indoormap.view.MapViewBase;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.FontLoader;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;

public class MapFragment extends AkropolisFragment {
    private static final String TAG = "MapFragment";

    private ImageButton legendBtn;

    private ViewGroup floorToolbar;
    private ViewGroup placeDialog;

    private ViewGroup placeInput;
    private PlaceInputController placeInputController;

    private Button placeFromBtn;
    private Button placeToBtn;

    /**
     * Indoor map widget that owns the floors, the highlighted cart shops and the current route;
     * most handlers below call into it.
     */
    private MapView map;

    private PlaceCollection places;
    private City city;
    private BuildingMap building;
    private Cart cart;

    private View placeToolbar;

    private View navToolbar;
    private View navNextBtn;
    private View navPrevBtn;
    private View navClearBtn;
    private TextView navDirection;
    /**
     * Chosen route start and end; the navigation bar is only expanded while both are non-null, and
     * they outlive view recreation so initView can reapply them.
     */
    private Place placeFrom;
    private Place placeTo;

    /**
     * Floor shown on the map and in the top bar label; reset to 1 for each new view and updated by
     * the map's floor change callback.
     */
    private int visibleFloor;

    /**
     * Kept from onCreateView so later clicks and PlaceInputController can inflate the legend,
     * floor buttons and search layout.
     */
    private LayoutInflater inflater;
    /**
     * Reset to false in onCreateView so the next complete set of data builds the new view once.
     */
    private boolean isInitialized;

    /**
     * Each of these three handlers stores its object and retries initView, so the view is built by
     * whichever event completes the set, in any order.
     */
    @Subscribe
    public void onBuildingMapLoaded(MapsLoadedEvent e) {
        Log.d(TAG, "onBuildingMapLoaded.");
        this.building = e.building;

        initView();
    }

    @Subscribe
    public void onPlaceManagerLoaded(PlacesLoadedEvent e) {
        Log.d(TAG, "onPlaceManagerLoaded: " + e.places.getPlaces().size());
        this.places = e.places;

        initView();
    }

    @Subscribe
    public void onCartLoadedEvent(CartLoadedEvent e) {
        Log.d(TAG, "onCartLoadedEvent: " + e.cart.msGetProductCount());
        this.cart = e.cart;

        initView();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume()");
        // City is read before registering on the bus so that any event delivered after
        // registration already finds it set when initView checks it.
        city = ((AkropolisApplication) getActivity().getApplication()).getCity();

        BusProvider.register(this);

        setupTopNavigation();

        super.onResume();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause()");

        super.onPause();

        // Unregistering after super.onPause stops event delivery while paused; the stored data
        // objects stay, so resuming does not need them sent again.
        BusProvider.unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");

        // These resets mean a recreated view starts on floor 1 and will be initialised again by
        // the next data event.
        this.inflater = inflater;
        visibleFloor = 1;
        isInitialized = false;

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.map_main, container, false);

        floorToolbar = (ViewGroup) v.findViewById(R.id.change_floor_toolbar);
        placeDialog = (ViewGroup) v.findViewById(R.id.select_place_dialog_ref);

        placeInput = (ViewGroup) v.findViewById(R.id.place_input_container);
        placeFromBtn = (Button) v.findViewById(R.id.from_btn);
        placeToBtn = (Button) v.findViewById(R.id.to_btn);

        map = (MapView) v.findViewById(R.id.map);
        placeToolbar = v.findViewById(R.id.toolbar);

        navToolbar = v.findViewById(R.id.nav_toolbar);
        navNextBtn = navToolbar.findViewById(R.id.nav_next_btn);
        navPrevBtn = navToolbar.findViewById(R.id.nav_prev_btn);
        navClearBtn = navToolbar.findViewById(R.id.nav_clear_btn);
        navDirection = (TextView) navToolbar.findViewById(R.id.direction);

        legendBtn = (ImageButton) v.findViewById(R.id.legend_btn);
        legendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.onEvent("Info");
                AlertDialog.Builder builder = new AlertDialog.Builder(getMainActivity());
                // The legend layout is inflated anew for each click, so every dialog gets its own
                // view.
                builder.setView(MapFragment.this.inflater.inflate(R.layout.map_legend));
                builder.setNegativeButton(R.string.map_legend_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        return v;
    }

    /**
     * This is a no-op, with a warning, until all four data objects are present. After the first
     * full run, isInitialized makes every later call do nothing until a new view is created.
     */
    private void initView() {
        // The root view is needed by ViewHelper to find and show the map and navigation bar that
        // stay hidden until the data is ready.
        ViewGroup v = (ViewGroup) getView();

        if (places == null) {
            Log.w(TAG, "Places object is null.");
        } else if (city == null) {
            Log.w(TAG, "City object is null.");
        } else if (building == null) {
            Log.w(TAG, "Building object is null.");
        } else if (cart == null) {
            Log.w(TAG, "Cart object is null.");
        } else if (!isInitialized) {
            ViewHelper.show(v, R.id.map);

            ViewHelper.show(v, R.id.nav_toolbar_shade);
            ViewHelper.show(v, R.id.nav_separator);
            ViewHelper.show(v, R.id.nav_toolbar);

            setupMapView(v);

            // Route ends picked before this view was created are reapplied to the freshly set up
            // MapView.
            if (placeFrom != null) {
                map.setRouteStart(placeFrom.getMapId());
            }
            if (placeTo != null) {
                map.setRouteEnd(placeTo.getMapId());
            }

            setupTopNavigation();
            setupRouteNavigation(v);
            setupFloorToolbar();
            setupPlaceToolbar(v);

            updateNavigationControls();
            // Besides showing the stored floor, switchFloor also collapses the floor toolbar.
            switchFloor(visibleFloor);

            isInitialized = true;
        }
    }

    /**
     * Rebuilds one button per floor from 1 to city.floorNumber; for example floorNumber 3 gives
     * buttons tagged 1, 2 and 3. Removing old views first keeps repeated calls from duplicating
     * buttons.
     */
    private void setupFloorToolbar() {
        // Remove all floor buttons
        floorToolbar.removeAllViews();

        // Add floor buttons again
        for (int i = 1; i <= city.floorNumber; i++) {
            Button btn = (Button) inflater.inflate(R.layout.map_floor_btn, floorToolbar, false);
            btn.setText(getString(R.string.map_floor_number, i));
            // The boxed floor number in the tag is what the shared click handler casts back and
            // passes to switchFloor.
            btn.setTag(i);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchFloor((Integer) v.getTag());
                }
            });

            floorToolbar.addView(btn);
        }
    }

    private void setupMapView(ViewGroup v) {
        // Tapping an object opens the place dialog, tapping empty space closes both floating
        // panels, and a floor change updates the stored floor and the top bar label.
        map.setMapEventListener(new MapViewBase.MapEventListener() {
            @Override
            public void onObjectSelected(String objectId) {
                showPlaceSelectionDialog(map, objectId);
            }

            @Override
            public void onEmptySpaceClicked() {
                ViewHelper.hide(floorToolbar);
                ViewHelper.hide(placeDialog);
            }

            // On MapView floor change
            @Override
            public void onFloorChanged(final int floor) {
                // Storing the floor lets setupTopNavigation and a later initView show the same
                // floor the user last viewed.
                visibleFloor = floor;

                // Update nav when floor changes
                getMainActivity().getNav()
                        .getHandler()
                        .onChanged(getString(R.string.nav_map),
                                NavigationFragment.TAB_MAP,
                                getString(R.string.map_floor_number, floor),
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        toggleFloorToolbar();
                                    }
                                });
            }
        });

        // Floors are loaded by number 1..city.floorNumber, so the building must provide a floor
        // for each of those numbers.
        for (int i = 1; i <= city.floorNumber; i++) {
            map.addFloor(i, building.getFloor(i));
        }
        List<Place> shops = cart.msGetShops();
        // Walking backwards lets finished shops be removed without skipping items: for [A done, B,
        // C done], i=2 removes C, i=1 keeps B, i=0 removes A, leaving [B].
        for (int i = shops.size() - 1; i >= 0; i--) {
            if (shops.get(i).isDone()) {
                shops.remove(i);
            }
        }
        ArrayList<String> mapIds = new ArrayList<String>(shops.size());
        for (Place place : shops) {
            mapIds.add(place.getMapId());
        }
        // Only unfinished cart shops are highlighted, all in the single cart colour.
        map.setHighlightedObjects(mapIds, getResources().getColor(R.color.map_cart_shops));
        map.switchFloor(visibleFloor);
        map.invalidate();
    }

    /**
     * Wires the step, back and clear buttons of the route bar; each change is followed by
     * updateNavigationControls so the enabled states and direction text match the map's new route
     * position.
     */
    private void setupRouteNavigation(ViewGroup v) {
        navNextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The enabled state, set from canMoveForwardOnRoute or canMoveBackwardOnRoute,
                // decides whether the click does anything.
                if (v.isEnabled()) {
                    FlurryAgent.onEvent("GoFwd");
                    map.animateAlongRouteForward();
                    updateNavigationControls();
                }
            }
        });
        navPrevBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isEnabled()) {
                    FlurryAgent.onEvent("GoBack");
                    map.animateAlongRouteBackward();
                    updateNavigationControls();
                }
            }
        });

        navClearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.onEvent("GoClose");
                // Clearing both ends resets the buttons to their hints; the extra update after
                // clearRoute reflects the map with no route.
                setRoutePlace(true, null);
                setRoutePlace(false, null);
                map.clearRoute();
                updateNavigationControls();
            }
        });
    }

    /**
     * Wires the swap button and the from/to buttons that open the search input for the matching
     * end.
     */
    private void setupPlaceToolbar(ViewGroup v) {
        ImageButton flipBtn = ViewHelper.findImageButton(v, R.id.flip_btn);
        flipBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {

                    FlurryAgent.onEvent("Switch");

                    // Swap start and end places
                    if (placeFrom == null || placeTo == null) {
                        return;
                    }
                    // Both ends are set at this point, so the swap simply exchanges them: from A
                    // to B becomes a route from B to A with placeFrom B and placeTo A.
                    Place tmpFrom = placeTo;
                    Place tmpTo = placeFrom;

                    if (placeTo != null && placeFrom != null) {
                        setRoutePlace(true, null);
                    }
                    // The map route is set before the fields, so if setRoute throws,
                    // cleanupAfterMapCrash clears everything rather than leaving the buttons
                    // showing a swap that did not happen.
                    map.setRoute(tmpFrom.getMapId(), tmpTo.getMapId());
                    setRoutePlace(false, tmpTo);
                    setRoutePlace(true, tmpFrom);
                } catch (Exception e) {
                    cleanupAfterMapCrash(e);
                }
            }
        });

        placeFromBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.onEvent("isKur");
                showPlaceInput(true);
            }
        });
        placeToBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.onEvent("iKur");
                showPlaceInput(false);
            }
        });
    }

    /**
     * Restores the default top bar state: map tab, current floor label, and an action that toggles
     * the floor toolbar. showPlaceInput replaces this while the search input is open.
     */
    private void setupTopNavigation() {
        // Top bar navigation
        getMainActivity().getNav()
                .getHandler()
                .onChanged(getString(R.string.nav_map),
                        NavigationFragment.TAB_MAP,
                        getString(R.string.map_floor_number, visibleFloor),
                        new Runnable() {
                            @Override
                            public void run() {
                                // Change floor action button click
                                toggleFloorToolbar();
                            }
                        });
    }

    private void toggleFloorToolbar() {
        // isShown is false if the toolbar or any ancestor is hidden, so a toolbar inside a hidden
        // parent is made visible here.
        if (floorToolbar.isShown()) {
            floorToolbar.setVisibility(View.GONE);
        } else {
            FlurryAgent.onEvent("Aukstas");
            floorToolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picking a floor closes the floor toolbar, so it acts as a one-shot menu.
     */
    private void switchFloor(int floor) {
        map.switchFloor(floor);
        map.invalidate();
        floorToolbar.setVisibility(View.GONE);
    }

    /**
     * A null placeInputController is how onBackPressed and showPlaceInput tell that the search
     * input is closed.
     */
    private void hidePlaceInput() {
        if (placeInputController != null) {
            placeInputController.cleanUp();
            placeInputController = null;
        }
        ViewHelper.hide(placeInput);
        placeToolbar.setSelected(false);

        // Puts the floor label and floor toggle back into the top bar in place of the search
        // action.
        setupTopNavigation();
    }

    /**
     * Opens the search list for the start (isFrom true) or end; selecting an item sets that route
     * end, and the top bar action closes the input and pans to the chosen place.
     */
    private void showPlaceInput(final boolean isFrom) {
        // Top bar action: when both ends are set the map pans to the start, when only one is set
        // it pans to that one, and when neither is set it only closes the input.
        final Runnable handler = new Runnable() {
            @Override
            public void run() {
                hidePlaceInput();
                try {
                    if (placeFrom != null && placeTo != null) {
                        FlurryAgent.onEvent("Go (1;1)");
                        map.panToObject(placeFrom.getMapId());
                    } else if (placeFrom != null || placeTo != null) {
                        if (placeFrom != null)
                            FlurryAgent.onEvent("Go (1;0)");
                        else
                            FlurryAgent.onEvent("Go (0;1)");

                        map.panToObject(placeFrom != null ? placeFrom.getMapId() : placeTo.getMapId());
                    }
                } catch (Exception e) {
                    cleanupAfterMapCrash(e);
                }
            }
        };

        // Chooses the top bar icon from the current ends: a close icon when none is set, a
        // directions icon once either is set.
        final Runnable setNav = new Runnable() {
            @Override
            public void run() {
                int navActionIcon = placeFrom == null && placeTo == null
                        ? R.drawable.nav_action_btn_icon_close
                        : R.drawable.nav_action_btn_icon_directions;

                getMainActivity().getNav()
                        .getHandler()
                        .onChanged(getString(R.string.nav_map),
                                NavigationFragment.TAB_MAP,
                                navActionIcon,
                                handler);
            }
        };

        // Run now for the initial icon and again after each selection so the icon follows the
        // chosen ends.
        setNav.run();

        // Hide dialog
        hidePlaceSelectionDialog();

        // Hide old place input
        boolean alreadyVisible = false;
        // Switching from one end to the other while the input is open tears down the old list and
        // skips the slide-in animation.
        if (placeInputController != null) {
            placeInputController.cleanUp();
            alreadyVisible = true;
        }

        // A fresh controller is built for each opening so its listener captures the current
        // isFrom.
        placeInputController = new PlaceInputController(placeInput, new OnPlaceSelectedListener() {
            @Override
            public void onSelected(Place place) {
                try {
                    if (isFrom) {
                        map.setRouteStart(place.getMapId());
                    } else {
                        map.setRouteEnd(place.getMapId());
                    }
                    setRoutePlace(isFrom, place);
                    // The input stays open after a selection; only the top bar icon changes.
                    setNav.run();
                } catch (Exception e) {
                    cleanupAfterMapCrash(e);
                }
            }
        });

        ViewHelper.show(placeInput);

        placeToolbar.setSelected(true);
        placeFromBtn.setSelected(isFrom);
        placeToBtn.setSelected(!isFrom);

        // Slides the panel down from one panel height above its place into position over 150 ms.
        if (!alreadyVisible) {
            // Animate if it wasn't visible before
            ObjectAnimator.ofFloat(placeInput, "translationY", placeInput.getHeight() * -1, 0).setDuration(150).start();
        }
    }

    /**
     * Clearing the selected object removes the map's highlight of the tapped object along with the
     * dialog.
     */
    private void hidePlaceSelectionDialog() {
        ViewHelper.hide(placeDialog);
        map.setSelectedObject(null);
    }

    /**
     * The dialog title falls back to the raw map id when no place matches it; route buttons are
     * disabled for unknown or utility objects so only real places become route ends.
     */
    private void showPlaceSelectionDialog(final MapView map, final String objectId) {
        ViewHelper.show(placeDialog);

        final Place place = places.getPlaceByMapId(objectId);

        String title;
        if (place != null) {
            title = place.getName();
        } else {
            title = objectId;
        }

        ViewHelper.findTextView(placeDialog, R.id.place_title).setText(title);

        android.widget.Button fromBtn = ViewHelper.findButton(placeDialog, R.id.dialog_from_btn);
        android.widget.Button toBtn = ViewHelper.findButton(placeDialog, R.id.dialog_to_btn);

        if (place == null || place.isUtility()) {
            fromBtn.setEnabled(false);
            toBtn.setEnabled(false);

            // Listeners are cleared too, because a listener from an earlier place would otherwise
            // still be attached.
            fromBtn.setOnClickListener(null);
            toBtn.setOnClickListener(null);
        } else {
            fromBtn.setEnabled(true);
            toBtn.setEnabled(true);

            // One listener serves both buttons; the button's tag, cast to String, picks the end,
            // with "from" meaning start and any other value meaning destination.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (((String) v.getTag()).equals("from")) {
                            FlurryAgent.onEvent("isCia");
                            map.setRouteStart(place.getMapId());
                            setRoutePlace(true, place);

                        } else {
                            FlurryAgent.onEvent("iCia");
                            map.setRouteEnd(place.getMapId());
                            setRoutePlace(false, place);
                        }
                    } catch (Exception e) {
                        cleanupAfterMapCrash(e);
                    }
                    // The dialog is hidden whether or not the route update succeeded.
                    placeDialog.setVisibility(View.GONE);
                }
            };

            fromBtn.setOnClickListener(listener);
            toBtn.setOnClickListener(listener);
        }
        map.invalidate();
    }

    /**
     * With both ends set, the bar is expanded to nav_height, the step buttons follow the map's
     * route position and the direction text is refreshed; otherwise the bar is collapsed by height
     * 0 rather than hidden.
     */
    private void updateNavigationControls() {
        if (placeFrom != null && placeTo != null) {
            navToolbar.setVisibility(View.VISIBLE);
            navToolbar.getLayoutParams().height = getResources().getDimensionPixelSize(R.dimen.nav_height);

            navNextBtn.setEnabled(map.canMoveForwardOnRoute());
            navPrevBtn.setEnabled(map.canMoveBackwardOnRoute());

            navDirection.setText(getRouteDirection(map.getCurrentRouteDirection()));
        } else {
            navToolbar.getLayoutParams().height = 0;
            navToolbar.invalidate();
        }
    }

    /**
     * Stores the place as the start or end and restyles its button: a chosen place in bold dark
     * 12dip text, or the hint in regular grey 16dip text when place is null.
     */
    private void setRoutePlace(boolean isFrom, Place place) {
        Button btn;
        if (isFrom) {
            placeFrom = place;
            btn = placeFromBtn;
        } else {
            placeTo = place;
            btn = placeToBtn;
        }

        if (place != null) {
            btn.setText(place.getName());
            btn.setTextColor(Color.parseColor("#555555"));
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            FontLoader.apply(btn, FontLoader.HoloFont.ROBOTO_BOLD);
        } else {
            btn.setText(getString(isFrom ? R.string.map_from_hint : R.string.map_to_hint));
            btn.setTextColor(Color.parseColor("#a1a1a1"));
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            FontLoader.apply(btn, FontLoader.HoloFont.ROBOTO_REGULAR);
        }

        // Every end change re-evaluates the navigation bar, so callers need not do so themselves.
        updateNavigationControls();
    }

    /**
     * Reports the exception, then resets the map route and both ends so the fields, buttons and
     * map do not disagree after a failed map call.
     */
    private void cleanupAfterMapCrash(Exception e) {
        BugSenseHandler.sendException(e);
        e.printStackTrace();
        map.clearRoute();
        setRoutePlace(true, null);
        setRoutePlace(false, null);
        updateNavigationControls();
    }

    /**
     * Get route instructions as interpreted by app based on data received from MapView.
     *
     * @param direction code received from MapView.
     * @return interpreted route instructions.
     */
    private String getRouteDirection(int direction) {
        // Codes outside 1 to 8 leave this empty, so no text is shown for them.
        String directionStr = "";

        switch (direction) {
            case 1:
            case 2:
            case 3:
            case 4:

                // Find next shop on route plan
                String neighborId = map.findNearestObjectIdNextToCurrentRouteLocation();
                // The nearest object's name fills the turn text; if there is no nearby object or
                // it has no place, an empty name is used. For code 2 next to a known shop, the
                // result is the sharp right string formatted with that shop's name.
                String shopTitle =
                        neighborId != null && places.getPlaceByMapId(neighborId) != null
                                ? places.getPlaceByMapId(neighborId).getName()
                                : "";

                switch (direction) {
                    case 1:
                        directionStr = getString(R.string.map_direction_sharp_left, shopTitle);
                        break;
                    case 2:
                        directionStr = getString(R.string.map_direction_sharp_right, shopTitle);
                        break;
                    case 3:
                        directionStr = getString(R.string.map_direction_blunt_left, shopTitle);
                        break;
                    case 4:
                        directionStr = getString(R.string.map_direction_blunt_right, shopTitle);
                        break;
                }
                break;
            // Codes 5 and 6 format the elevator text with the floor number of the next route
            // point.
            case 5:
                directionStr = getString(R.string.map_direction_elevator_up, map.getNextRoutePointFloorNumber());
                break;
            case 6:
                directionStr = getString(R.string.map_direction_elevator_down, map.getNextRoutePointFloorNumber());
                break;
            case 7:
                directionStr = getString(R.string.map_direction_finish);
                break;
            case 8:
                directionStr = getString(R.string.map_direction_forward);
                break;
        }

        return directionStr;
    }

    /**
     * Back closes the search input first, then the place dialog; returning false when neither is
     * open leaves the back press to the caller.
     */
    @Override
    public boolean onBackPressed() {
        boolean handled = false;

        if (placeInputController != null) {
            hidePlaceInput();
            handled = true;
        } else if (placeDialog.getVisibility() == View.VISIBLE) {
            hidePlaceSelectionDialog();
            handled = true;
        }

        return handled;
    }

    /**
     * Receives the place picked from the search list.
     */
    interface OnPlaceSelectedListener {
        void onSelected(Place place);
    }

    /**
     * Each row is a single TextView showing the place name; recycled rows are reused instead of
     * inflating a new one.
     */
    private static class PlaceAdapter extends ArrayAdapter<Place> {
        public PlaceAdapter(Context context, List<Place> objects) {
            super(context, R.layout.map_place_input_item, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // getItem reads the adapter's current, possibly filtered, list, so the row shows the
            // place at that filtered position.
            TextView v = (TextView) (convertView == null
                    ? LayoutInflater.from(getContext()).inflate(R.layout.map_place_input_item, parent, false)
                    : convertView);

            v.setText(getItem(position).getName());

            return v;
        }
    }

    /**
     * Inflates the search layout into the given container, filters the place list as the user
     * types and hands a tapped place to the listener; cleanUp must be called before discarding it
     * so the keyboard, text watcher and inflated views are removed.
     */
    private class PlaceInputController {

        private ViewGroup container;
        private OnPlaceSelectedListener listener;
        private ArrayAdapter<Place> adapter;
        private EditText filterText;
        private View clearFilterBtn;
        private ListView list;

        /**
         * Every text change refilters the list and shows the clear button only while the filter
         * text is non-empty.
         */
        private TextWatcher filterTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);

                if (s.length() > 0) {
                    clearFilterBtn.setVisibility(View.VISIBLE);
                } else {
                    clearFilterBtn.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };

        /**
         * The adapter is created before init because the text watcher and list set up there both
         * use it; places must already be loaded.
         */
        public PlaceInputController(ViewGroup container, OnPlaceSelectedListener onSelected) {
            this.container = container;
            listener = onSelected;

            adapter = new PlaceAdapter(getMainActivity(), places.getPlacesForSearch());

            init();
        }

        private void init() {
            // Attaching to the container adds the inflated search layout directly to it, and
            // cleanUp later removes it again.
            inflater.inflate(R.layout.map_place_input, container, true);
            filterText = (EditText) container.findViewById(R.id.filter);
            filterText.addTextChangedListener(filterTextWatcher);

            list = (ListView) container.findViewById(R.id.list);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // getItemAtPosition reads the filtered list, so the tapped row maps to the
                    // place shown, not to the unfiltered list at that index.
                    listener.onSelected((Place) parent.getItemAtPosition(position));
                }
            });
            clearFilterBtn = container.findViewById(R.id.clear_filter_btn);
            clearFilterBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting empty text triggers the watcher, which clears the filter and hides
                    // this button.
                    filterText.setText("");
                }
            });
        }

        public void cleanUp() {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(filterText.getWindowToken(), 0);
            // Detaching the watcher stops filtering once the controller is discarded.
            filterText.removeTextChangedListener(filterTextWatcher);
            // Empties the shared placeInput view so the next controller can inflate into it
            // without duplicates.
            placeInput.removeAllViews();
        }
    }
}
