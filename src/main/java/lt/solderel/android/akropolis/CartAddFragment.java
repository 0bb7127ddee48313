/*
 * Screen for adding a new cart item or editing an existing one. The user types a title, helped by
 * saved suggestions, and picks shops from an expandable category list or a filtered search list.
 * Cart and places arrive as bus events while the fragment is resumed. initView builds the adapters
 * only once both are present, and onPause clears both. Edit mode is chosen when MainActivity holds
 * a parameter cart item. Both adapters and the child-click listener share the selectedShops set.
 * addBtn or editBtn then writes the item and its shops into the cart and starts a fresh CartItem.
 */
package lt.solderel.android.akropolis;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import lt.solderel.android.akropolis.adapters.ExpandableShopCategoryAdapter;
import lt.solderel.android.akropolis.adapters.ShopSearchAdapter;
import lt.solderel.android.akropolis.entities.Cart;
import lt.solderel.android.akropolis.entities.CartItem;
import lt.solderel.android.akropolis.entities.Place;
import lt.solderel.android.akropolis.entities.PlaceCollection;
import lt.solderel.android.akropolis.events.BusProvider;
import lt.solderel.android.akropolis.events.CartLoadedEvent;
import lt.solderel.android.akropolis.events.PlacesLoadedEvent;
import lt.solderel.android.akropolis.view.BadgeDrawable;
import lt.solderel.android.akropolis.view.RightDrawableOnTouchListener;

import org.holoeverywhere.ArrayAdapter;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.widget.AutoCompleteTextView;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.EditText;
import org.holoeverywhere.widget.ListView;

public class CartAddFragment extends AkropolisFragment {

    private final static String TAG = "CartAddFragment";

    private ImageButton addBtn;
    private AutoCompleteTextView titleInput;
    private ExpandableListView list;

    private LayoutInflater inflater;
    private ExpandableShopCategoryAdapter adapter;

    private Cart cart;
    private PlaceCollection places;
    private CartItem cartItem;

    /**
     * Titles offered by the title autocomplete. They are stored in the app cache under the key
     * TAG, joined by DELIM.
     */
    private Set<String> suggestions = new HashSet<String>();

    private static final String GLOBAL_ID = "globalId";
    /**
     * The Unicode replacement character, used only as the separator between saved suggestions.
     */
    private static final String DELIM = "\ufffd";

    private ListView searchList = null;
    private ShopSearchAdapter searchAdapter = null;
    private EditText searchInput = null;
    private Button editBtn = null;
    private TextView closeSearch = null;

    /**
     * Ids of the shops chosen for the current item. The same set instance is passed to both
     * adapters and changed by the category click listener.
     */
    private Set<Integer> selectedShops = new HashSet<Integer>();
    /**
     * Shops the edited item had before editing, with their checked state. editBtn replays them.
     */
    private ArrayList<ShopData> tempShops = new ArrayList<ShopData>();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Shows a badge of 0 until onCartLoadedEvent sets the real product count.
        this.setNavigation(0);
    }

    /**
     * Search mode replaces the category list with the search results and shows the close control.
     */
    private void enableSearchInput() {
        this.showKeyboard(this.searchInput);
        this.searchList.setVisibility(View.VISIBLE);
        this.list.setVisibility(View.GONE);
        this.closeSearch.setVisibility(View.VISIBLE);
    }

    private void disableSearchInput() {
        this.closeSearch.setVisibility(View.GONE);
        this.list.setVisibility(View.VISIBLE);
        this.searchList.setVisibility(View.GONE);
        this.hideKeyboard();
    }

    private void clearSearchInput() {
        this.searchInput.setText("");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final ViewGroup v = (ViewGroup) inflater.inflate(R.layout.cart_add, container, false);
        this.list = (ExpandableListView) v.findViewById(R.id.shop_list);
        this.searchList = (ListView) v.findViewById(R.id.shop_search_list);
        this.titleInput = (AutoCompleteTextView) v.findViewById(R.id.title);
        this.searchInput = (EditText) v.findViewById(R.id.search);
        this.addBtn = (ImageButton) v.findViewById(R.id.add_btn);
        this.closeSearch = (TextView) v.findViewById(R.id.close_search);
        this.editBtn = (Button) v.findViewById(R.id.edit_btn);

        this.inflater = inflater;

        // Clearing the text first makes the search text watcher filter with "", so the list is
        // reset before search mode ends.
        this.closeSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
                disableSearchInput();
            }
        });

        // Stays disabled until the title text watcher sees at least one character.
        this.addBtn.setEnabled(false);

        // Returning false lets the list still handle the touch for scrolling and clicks after the
        // keyboard is hidden.
        list.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CartAddFragment.this.hideKeyboard();
                CartAddFragment.this.list.requestFocus();
                return false;
            }
        });

        this.titleInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CartAddFragment.this.showKeyboard(v);
            }
        });

        this.titleInput.setOnTouchListener(new RightDrawableOnTouchListener(this.titleInput) {
            @Override
            public boolean onDrawableTouch(MotionEvent event, boolean rightSideClicked) {
                if (rightSideClicked) {
                    titleInput.setText("");
                } else {
                    showKeyboard(titleInput);
                }
                return false;
            }
        });

        this.loadSuggestions();
        // The adapter gets an array copy of suggestions as loaded now. Titles added later while
        // this view exists are not offered until the view is built again.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this.getMainActivity(), android.R.layout.simple_list_item_1, this.suggestions.toArray(new String[0]));
        this.titleInput.setAdapter(adapter);
        this.titleInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                addBtn.setEnabled(s.length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Any editor action only hides the keyboard and moves focus to the list. Returning true
        // marks the action as handled.
        this.titleInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                hideKeyboard();
                CartAddFragment.this.list.requestFocus();
                return true;
            }
        });
        // A touch away from the right drawable enters search mode, while the right drawable only
        // clears the text.
        this.searchInput.setOnTouchListener(new RightDrawableOnTouchListener(this.searchInput) {
            @Override
            public boolean onDrawableTouch(MotionEvent event, boolean rightSideClicked) {
                if (rightSideClicked) {
                    searchInput.setText("");
                } else {
                    Log.d(TAG, "CartAddFragment: onDrawableTouch: left side.");
                    showKeyboard(searchInput);
                    enableSearchInput();
                }
                return false;
            }
        });
        this.searchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    Log.d(TAG, "CartAddFragment: onFocusChange.");
                    enableSearchInput();
                }
            }
        });
        this.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Log.d(TAG, "CartAddFragment: onTextChanged.");
                // searchAdapter exists only after initView, so typing before cart and places
                // arrive filters nothing.
                if (searchAdapter != null) {
                    searchAdapter.getFilter().filter(s);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        return v;
    }

    /**
     * Requires cart and places to be non-null, which both event handlers check before calling. In
     * edit mode the parameter item is read and then cleared on MainActivity, so a later initView
     * falls back to add mode.
     */
    private void initView() {
        if (this.getMainActivity().isParamCartItemSet()) {
            this.editBtn.setVisibility(View.VISIBLE);
            this.addBtn.setVisibility(View.GONE);
            CartItem item = this.getMainActivity().getParamCartItem();
            this.getMainActivity().setParamCartItem(null);
            this.cartItem = item;

            this.titleInput.setText(item.getTitle());
            this.getMainActivity().getNav().setTitle(getString(R.string.nav_cart_edit));
            this.selectedShops.clear();
            this.tempShops.clear();
            // Every old shop goes into tempShops. Only shops still found in places are
            // preselected, because those are the only ones the lists can show and toggle.
            for (Place p : this.cart.msGetShops(this.cartItem)) {
                boolean checked = this.cart.msIsShopCheckedForProduct(this.cartItem, p);
                if (this.places.getPlaceById(p.getId()) != null)
                    this.selectedShops.add(p.getId());
                this.tempShops.add(new ShopData(p, checked));
            }
            // The item stays in the cart while it is being edited, so leaving without editBtn
            // keeps it. editBtn takes it out and adds it back with its old and new shops.
        } else {
            // In add mode cartItem is the fresh item created in onPlacesLoaded.
            this.selectedShops.clear();
            this.getMainActivity().getNav().setTitle(getString(R.string.nav_cart_add));
            this.titleInput.setText("");
        }

        this.adapter = new ExpandableShopCategoryAdapter(this.places.getCategoriesForCart(),
                this.cartItem, this.inflater, this.cart, this.selectedShops);
        this.list.setAdapter(this.adapter);
        // Each tap toggles the shop's id in selectedShops. A disabled row marks a selected shop.
        // Returning false leaves further handling to the list.
        this.list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Place p = adapter.getPlace(groupPosition, childPosition);
                if (selectedShops.contains(p.getId())) {
                    selectedShops.remove(p.getId());
                    v.setEnabled(true);
                } else {
                    FlurryAgent.onEvent("AddsShopCat");
                    v.setEnabled(false);
                    selectedShops.add(p.getId());
                }
                return false;
            }
        });

        this.searchAdapter = new ShopSearchAdapter(this.getMainActivity().getBaseContext(),
                this.places.getPlaces(), this.cartItem, this.cart, this.selectedShops);
        this.searchList.setAdapter(this.searchAdapter);

        // Adds the item and links it to every selected shop. It then takes a new global id for a
        // fresh CartItem and rebuilds both adapters around that item. The title joins suggestions
        // but is saved only later, by the cart-tab action or editBtn.
        this.addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlurryAgent.onEvent("AddsItem");
                cartItem.setTitle(titleInput.getText().toString());
                cart.msAddItem(cartItem);
                for (Integer id : selectedShops)
                    cart.msAddProductAndShop(cartItem, places.getPlaceById(id));
                selectedShops.clear();
                cartItem = new CartItem(getGlobalId(), places);
                adapter = new ExpandableShopCategoryAdapter(places.getCategoriesForCart(),
                        cartItem, inflater, cart, selectedShops);
                list.setAdapter(adapter);
                searchAdapter = new ShopSearchAdapter(getMainActivity().getBaseContext(),
                        places.getPlaces(), cartItem, cart, selectedShops);
                searchList.setAdapter(searchAdapter);
                suggestions.add(titleInput.getText().toString());
                titleInput.setText("");
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    list.collapseGroup(i);
                }

                setNavigation(cart.msGetProductCount());
            }
        });

        this.editBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is kept only if non-empty. Removing and then re-adding the item lets
                // its shops be rebuilt from tempShops and selectedShops.
                FlurryAgent.onEvent("Gerai");
                String title = titleInput.getText().toString();
                if (title.length() > 0)
                    cartItem.setTitle(title);
                cart.msRemoveProduct(cartItem);
                cart.msAddItem(cartItem);
                // Restores the shops the item had before the edit, including which ones were
                // checked, except those deselected now; a shop no longer in places can't be
                // deselected and is kept.
                for (ShopData sd : tempShops) {
                    if (!selectedShops.contains(sd.shop.getId()) && places.getPlaceById(sd.shop.getId()) != null)
                        continue;
                    cart.msAddShopToProduct(cartItem, sd.shop);
                    if (sd.checked)
                        cart.msCheckShopForProduct(cartItem, sd.shop);
                }
                for (Integer id : selectedShops) {
                    // An id whose place can no longer be found gives null and is skipped.
                    Place p = places.getPlaceById(id);
                    if (p != null)
                        cart.msAddProductAndShop(cartItem, p);
                }
                suggestions.add(titleInput.getText().toString());
                saveSuggestions();
                // Takes a new global id so that any following add starts from a fresh item.
                cartItem = new CartItem(getGlobalId(), places);
                titleInput.setText("");
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    list.collapseGroup(i);
                }

                setNavigation(cart.msGetProductCount());
                getMainActivity().showCartList();
            }
        });
    }

    @Subscribe
    public void onCartLoadedEvent(CartLoadedEvent e) {
        // cart is dereferenced for the badge before the null check below.
        this.cart = e.cart;
        this.setNavigation(this.cart.msGetProductCount());

        if (this.cart != null && this.places != null)
            this.initView();
    }

    @Subscribe
    public void onPlacesLoaded(PlacesLoadedEvent e) {
        this.places = e.places;

        // Every places event creates a new CartItem and so uses up one global id.
        this.cartItem = new CartItem(this.getGlobalId(), this.places);

        if (this.cart != null && this.places != null)
            this.initView();
    }

    @Override
    public void onResume() {
        // Registering here and unregistering in onPause limits event delivery to the resumed
        // fragment.
        BusProvider.register(this);
        this.titleInput.requestFocus();
        ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this.titleInput, InputMethodManager.SHOW_IMPLICIT);
        super.onResume();
    }

    @Override
    public void onPause() {
        BusProvider.unregister(this);
        this.hideKeyboard();

        // Clearing both makes initView wait for fresh cart and places events after the next
        // resume.
        this.cart = null;
        this.places = null;

        super.onPause();
    }

    private void hideKeyboard() {
        ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.titleInput.getWindowToken(), 0);
    }

    private void showKeyboard(View v) {
        v.setFocusable(true);
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        ((InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(v, 0);
    }

    /**
     * Updates the cart tab badge. Its action saves suggestions, leaves and clears search mode,
     * then shows the cart list.
     */
    private void setNavigation(int cartItemCount) {
        this.getMainActivity().getNav().getHandler().onChanged(this.getString(R.string.nav_cart_add), NavigationFragment.TAB_CART,
                BadgeDrawable.create(this.getResources(), cartItemCount),
                new Runnable() {
                    @Override
                    public void run() {
                        FlurryAgent.onEvent("List");
                        saveSuggestions();
                        disableSearchInput();
                        clearSearchInput();
                        ((MainActivity) getActivity()).showCartList();
                    }
                });
    }

    /**
     * A counter kept in the app cache. With no entry it returns 0 and stores "1"; with "5" stored
     * it returns 5 and stores "6".
     */
    private int getGlobalId() {
        int id = 0;
        if (this.getMainActivity().getApp().hasInCache(GLOBAL_ID))
            id = Integer.parseInt(this.getMainActivity().getApp().getFromCache(GLOBAL_ID));
        this.getMainActivity().getApp().putInCache(GLOBAL_ID, "" + (id + 1));
        return id;
    }

    /**
     * Replaces the in-memory set only when a saved list exists; otherwise the set is left as it
     * is.
     */
    private void loadSuggestions() {
        if (this.getMainActivity().getApp().hasInCache(TAG)) {
            this.suggestions.clear();
            Log.d(TAG, "Loading suggestions from cache.");
            for (String s : this.getMainActivity().getApp().getFromCache(TAG).split(DELIM)) {
                this.suggestions.add(s);
            }
        }
    }

    private void saveSuggestions() {
        Log.d(TAG, "Loading suggestions to cache.");
        String save = "";
        for (String s : this.suggestions) {
            // Each non-empty title is prefixed with DELIM, so {a, b} saves as DELIM+a+DELIM+b in
            // set order. Loading it back gives an empty first element, which adds nothing on the
            // next save.
            if (s.length() == 0) save += s;
            else save += DELIM + s;
        }
        this.getMainActivity().getApp().putInCache(TAG, save);
    }

    /**
     * Pairs a shop with whether it was checked for the edited item.
     */
    private class ShopData {
        public Place shop;
        public boolean checked;

        public ShopData(Place shop, boolean checked) {
            this.shop = shop;
            this.checked = checked;
        }
    }
}
