/*
 * Lists place categories as groups, each expanding into its places, for choosing shops. Places
 * whose id is in the selectedShops set passed in are drawn disabled. The adapter only reads that
 * set, so whoever changes it must refresh the list for rows to update. Each child row carries its
 * Place as its view tag.
 */
package lt.solderel.android.akropolis.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

import lt.solderel.android.akropolis.R;
import lt.solderel.android.akropolis.entities.Cart;
import lt.solderel.android.akropolis.entities.CartItem;
import lt.solderel.android.akropolis.entities.Place;
import lt.solderel.android.akropolis.entities.PlaceCategory;

import org.holoeverywhere.LayoutInflater;

public class ExpandableShopCategoryAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflator = null;

    private List<PlaceCategory> categories;
    private CartItem item;
    private Cart cart;
    /**
     * Place ids that are already chosen. The reference is kept, not copied, so later changes by
     * its owner show up on the next bind.
     */
    Set<Integer> selectedShops = null;

    public ExpandableShopCategoryAdapter(List<PlaceCategory> categories, CartItem item, LayoutInflater inflator, Cart cart, Set<Integer> selectedShops) {
        this.categories = categories;
        this.inflator = inflator;
        this.item = item;
        this.cart = cart;
        this.selectedShops = selectedShops;
    }

    /**
     * Replaces the item; rows are not refreshed here.
     */
    public void setItem(CartItem item) {
        this.item = item;
    }

    public PlaceCategory getCategory(int position) {
        return categories.get(position);
    }

    public Place getPlace(int categoryPosition, int placePosition) {
        // Child position indexes the category's own place list.
        return getCategory(categoryPosition).getPlaces().get(placePosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Uses the same group-then-place indexing as getPlace.
        return categories.get(groupPosition).getPlaces().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getPlace(groupPosition, childPosition).getId();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Counts the category's whole place list, including places already chosen.
        return categories.get(groupPosition).getPlaces().size();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated only when no recycled row is supplied, so everything below is reset on
            // every bind.
            convertView = inflator.inflate(R.layout.cart_sublist_item, parent, false);
        }
        Place p = getPlace(groupPosition, childPosition);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(p.getName());
        // Chosen places are disabled rather than hidden, so child positions stay the same as the
        // category's place list.
        if(selectedShops.contains(p.getId())){
            convertView.setEnabled(false);
        }else{
            convertView.setEnabled(true);
        }
        // Top shade only on the first child and bottom shade only on the last, reset both ways
        // because rows are recycled.
        if (childPosition == 0) {
            convertView.findViewById(R.id.top_shade).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.top_shade).setVisibility(View.INVISIBLE);
        }

        if (isLastChild) {
            convertView.findViewById(R.id.bottom_shade).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.bottom_shade).setVisibility(View.INVISIBLE);
        }
        // Carries the bound Place on the row, so code that holds only the view can recover which
        // place it shows.
        convertView.setTag(p);
        return convertView;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return categories.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return categories.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return getCategory(groupPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflator.inflate(R.layout.cart_list_category, parent, false);
        }
        // The chevron image follows the group's expanded state on every bind, since a recycled
        // group view may show the other arrow.
        if (isExpanded) {
            ((ImageView) convertView.findViewById(R.id.chevron)).setImageResource(R.drawable.cart_list_arrow_down);
        } else {
            ((ImageView) convertView.findViewById(R.id.chevron)).setImageResource(R.drawable.cart_list_arrow);
        }
        TextView title = (TextView) convertView.findViewById(R.id.title);
        title.setText(getCategory(groupPosition).getName());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
