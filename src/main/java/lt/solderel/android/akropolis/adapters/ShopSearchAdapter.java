/*
 * Shows a searchable list of places and lets the user toggle each one in a shared set of chosen
 * place ids. The Filter builds a narrowed list off the UI thread and swaps it in, and getView
 * reads only that narrowed list. A row click adds or removes the place's id in the set and
 * restyles that row directly. Additions are also reported as an analytics event.
 */
package lt.solderel.android.akropolis.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import lt.solderel.android.akropolis.R;
import lt.solderel.android.akropolis.entities.Cart;
import lt.solderel.android.akropolis.entities.CartItem;
import lt.solderel.android.akropolis.entities.Place;

public class ShopSearchAdapter extends BaseAdapter implements Filterable {

    private List<Place> places = new ArrayList<Place>();
    private List<Place> filteredPlaces = new ArrayList<Place>();
    /**
     * Shared with the caller and changed here by row clicks, so the caller sees choices without a
     * callback.
     */
    Set<Integer> selectedShops = null;

    private Context context = null;
    private CartItem item = null;
    private Cart cart = null;

    public ShopSearchAdapter(Context context, List<Place> places, CartItem item, Cart cart, Set<Integer> selectedShops) {
        this.context = context;
        this.places.addAll(places);
        // The visible list starts as the full list, until a filter result replaces it.
        filteredPlaces.addAll(places);
        this.item = item;
        this.cart = cart;
        this.selectedShops = selectedShops;
    }

    @Override
    public int getCount() {
        return filteredPlaces.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null or 0 when the filtered list is empty, instead of calling get on it.
        return filteredPlaces.size() == 0 ? null : filteredPlaces.get(position);
    }

    @Override
    public long getItemId(int position) {
        return filteredPlaces.size() == 0 ? 0 : filteredPlaces.get(position).getId();
    }

    @Override
    public View getView(final int pos, View view, ViewGroup viewGroup) {
        // Recycled rows get their enabled state, listener and title reset below, so no state leaks
        // between places.
        if (view == null) {
            view = (RelativeLayout) View.inflate(context, R.layout.cart_search_item, null);
        }
        final Place place = filteredPlaces.get(pos);
        final TextView title = (TextView) view.findViewById(R.id.title);
        final View indicator = view.findViewById(R.id.indicator);
        // Chosen places are drawn disabled, the same look the click listener sets.
        if (selectedShops.contains(place.getId())) {
            title.setEnabled(false);
            indicator.setEnabled(false);
        } else {
            title.setEnabled(true);
            indicator.setEnabled(true);
        }
        // The toggle restyles only this row's views and does not notify, so other rows and the
        // count stay as they are.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedShops.contains(place.getId())) {
                    selectedShops.remove(place.getId());
                    title.setEnabled(true);
                    indicator.setEnabled(true);
                } else {
                    // The analytics event is sent only when a shop is added, not when it is
                    // removed.
                    FlurryAgent.onEvent("AddsShopSearch");
                    selectedShops.add(place.getId());
                    title.setEnabled(false);
                    indicator.setEnabled(false);
                }
            }
        });
        title.setText(place.getName());
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // A null result empties the visible list rather than keeping the previous one.
                if (results != null) {
                    filteredPlaces = (List<Place>) results.values;
                } else {
                    filteredPlaces = new ArrayList<Place>();
                }
                notifyDataSetChanged();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // This runs off the UI thread, so it fills a new list; publishResults swaps it in.
                List<Place> filtered = new ArrayList<Place>();
                // Both sides are lowercased with Locale.ENGLISH, so matching does not depend on
                // the device locale. An empty constraint is a prefix of every name, so all places
                // match.
                String prefix = constraint.toString().toLowerCase(Locale.ENGLISH);
                for (Place p : places) {
                    // Matching uses the place's toString, not getName.
                    String name = p.toString().toLowerCase(Locale.ENGLISH);
                    if (name.startsWith(prefix)) {
                        filtered.add(p);
                    } else {
                        // Otherwise a place matches if any space-separated word starts with the
                        // prefix. For example, "mar" matches "Green Market" through its second
                        // word.
                        String[] words = name.split(" ");
                        for (int i = 0, cnt = words.length; i < cnt; i++) {
                            if (words[i].startsWith(prefix)) {
                                filtered.add(p);
                                // Stops at the first matching word, so a place is added at most
                                // once.
                                break;
                            }
                        }
                    }
                }
                FilterResults results = new FilterResults();
                results.values = filtered;
                return results;
            }
        };
    }

}
