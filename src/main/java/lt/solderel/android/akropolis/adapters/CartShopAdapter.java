/*
 * Presents a cart as a two-level expandable list. Each group is a shop (Place) taken from the
 * Cart, and each child is a CartItem that the Cart links to that shop. Only the shop list is held
 * as a snapshot; child counts and lookups query the Cart on every call. Row click listeners change
 * the checked links in both directions (shop-to-product and product-to-shop) and the done flags on
 * items and shops, then call notifyDataSetChanged. That call reloads the snapshot, so group
 * positions stay aligned with the Cart after every change.
 */
package lt.solderel.android.akropolis.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import lt.solderel.android.akropolis.R;
import lt.solderel.android.akropolis.entities.Cart;
import lt.solderel.android.akropolis.entities.CartItem;
import lt.solderel.android.akropolis.entities.Place;

import org.holoeverywhere.LayoutInflater;

public class CartShopAdapter extends BaseExpandableListAdapter {

    private LayoutInflater inflator = null;
    private List<Place> shops;
    /**
     * Shared and changed in place by the click listeners, while shops is only reread from it in
     * initData.
     */
    private Cart cart;

    public CartShopAdapter(Cart cart, LayoutInflater inflator) {
        this.inflator = inflator;
        this.cart = cart;
        initData();
    }

    /**
     * Reloads the shop snapshot before notifying, so the list asks for groups by positions that
     * match the Cart's current shops.
     */
    @Override
    public void notifyDataSetChanged() {
        initData();
        super.notifyDataSetChanged();
    }

    private void initData() {
        shops = cart.msGetShops();
    }

    /**
     * Walks from the end so that, if removal shrinks this same list, the entries still to visit
     * keep their indices; the final notifyDataSetChanged rereads the shops.
     */
    public void removeMarkedItems() {
        for (int i = shops.size() - 1; i >= 0; i--) {
            Place shop = shops.get(i);
            if (shop.isDone()) {
                cart.msRemoveShop(shop);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * shopPosition indexes the shops snapshot and itemPosition indexes the product list the Cart
     * returns for that shop; a position outside either list makes List.get throw
     * IndexOutOfBoundsException.
     */
    public CartItem getCartItem(int shopPosition, int itemPosition) {
        return cart.msGetProducts(shops.get(shopPosition)).get(itemPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getCartItem(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getCartItem(groupPosition, childPosition).getId();
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflator.inflate(R.layout.cart_list_child, parent, false);
        }
        final RelativeLayout titleContainer = (RelativeLayout) convertView.findViewById(R.id.title_container);
        ImageView deleteIcon = (ImageView) convertView.findViewById(R.id.delete_icon);
        final CartItem item = getCartItem(groupPosition, childPosition);
        final Place shop = shops.get(groupPosition);
        View toggle = convertView.findViewById(R.id.toggle);
        // Delete unlinks the product from the shop, drops the shop once it has no products left,
        // then unlinks the shop from the product. For example, a shop with one product loses that
        // product, its count becomes 0, and the whole group vanishes on refresh.
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cart.msRemoveProductFromShop(shop, item);
                if (cart.msGetShopProductCount(shop) == 0) {
                    cart.msRemoveShop(shop);
                }
                cart.msRemoveShopFromProduct(item, shop);
                notifyDataSetChanged();
            }
        });
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When unchecking, the done flags are cleared before the links are unchecked,
                // because the all-checked tests must still see this product as checked; run
                // afterwards, they would return false and leave the flags set.
                if (cart.msIsProductCheckedForShop(shop, item)) {
                    if (cart.msIsAllShopsCheckedForProduct(item)) {
                        item.setDone(false);
                    }
                    if (cart.msIsAllProductsCheckedForShop(shop)) {
                        shop.setDone(false);
                    }
                    cart.msUncheckProductForShop(shop, item);
                    cart.msUncheckShopForProduct(item, shop);
                    titleContainer.setEnabled(true);
                } else {
                    // When checking, both links are set first, so the all-checked tests count this
                    // product. For example, a shop with 3 products, 2 already checked, becomes
                    // done when the third is checked.
                    cart.msCheckShopForProduct(item, shop);
                    cart.msCheckProductForShop(shop, item);
                    titleContainer.setEnabled(false);
                    if (cart.msIsAllShopsCheckedForProduct(item)) {
                        item.setDone(true);
                    }
                    if (cart.msIsAllProductsCheckedForShop(shop)) {
                        shop.setDone(true);
                    }
                }
                notifyDataSetChanged();
            }
        });
        TextView name = (TextView) convertView.findViewById(R.id.title);
        name.setText(item.getTitle());
        // A disabled title container is how a checked product is drawn.
        if (cart.msIsProductCheckedForShop(shop, item)) {
            titleContainer.setEnabled(false);
        } else {
            titleContainer.setEnabled(true);
        }

        // Top shade only on the first child and bottom shade only on the last; both are hidden
        // explicitly otherwise, because a recycled row may carry the other state.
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
        return convertView;
    }


    @Override
    public int getChildrenCount(int groupPosition) {
        return cart.msGetShopProductCount(shops.get(groupPosition));
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns null for an empty snapshot, while getGroupId and getGroupView index the list
        // directly.
        return shops.size() == 0 ? null : shops.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return shops.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return shops.get(groupPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Points the arrow down and enables it only when the group is expanded and has products. A
     * shop with 0 products gets a transparent image, and a collapsed shop with products gets the
     * right arrow; both are disabled.
     */
    private void handleArrow(ImageView arrow, boolean isExpanded, int productCount) {
        if (isExpanded && productCount > 0) {
            arrow.setEnabled(true);
            arrow.setImageResource(R.drawable.cart_list_parent_arrow_down);
        } else {
            if (productCount == 0) {
                arrow.setImageResource(R.color.transparent);
            } else {
                arrow.setImageResource(R.drawable.cart_list_parent_arrow_right);
            }
            arrow.setEnabled(false);
        }
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflator.inflate(R.layout.cart_list_group_title, parent, false);
        }
        final RelativeLayout titleContainer = (RelativeLayout) convertView.findViewById(R.id.title_container);
        TextView progress = (TextView) convertView.findViewById(R.id.progress);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        ImageView chevron = (ImageView) convertView.findViewById(R.id.chevron);
        View toggle = convertView.findViewById(R.id.title_toggle);
        final Place shop = shops.get(groupPosition);
        List<CartItem> items = cart.msGetProducts(shop);
        // Counts products not yet checked for this shop; this count is the number shown in the
        // progress view.
        int availableChildCount = 0;
        for (CartItem item : items) {
            if (!cart.msIsProductCheckedForShop(shop, item))
                availableChildCount++;
        }
        // A shop not marked done is drawn enabled and a done shop disabled; the number shown is
        // the unchecked count, or 0 in the last branch. For example, 3 products with 1 checked
        // shows "2".
        if (shop.isDone() == false && availableChildCount > 0) {
            progress.setText(String.valueOf(availableChildCount));
            titleContainer.setEnabled(true);
            progress.setEnabled(true);
        } else if (shop.isDone() == false && availableChildCount == 0) {
            progress.setText(String.valueOf(availableChildCount));
            titleContainer.setEnabled(true);
            progress.setEnabled(true);
        } else if (shop.isDone() == true && availableChildCount > 0) {
            progress.setText(String.valueOf(availableChildCount));
            titleContainer.setEnabled(false);
            progress.setEnabled(false);
        } else {
            progress.setText(String.valueOf(0));
            titleContainer.setEnabled(false);
            progress.setEnabled(false);
        }
        handleArrow(chevron, isExpanded, cart.msGetShopProductCount(shop));
        // The group toggle flips the shop's done flag and checks or unchecks all of its products
        // at once, then refreshes so child rows redraw.
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (shop.isDone()) {
                    titleContainer.setEnabled(false);
                    shop.setDone(false);
                    cart.msUncheckAllProductsForShop(shop);
                } else {
                    cart.msCheckAllProductsForShop(shop);
                    shop.setDone(true);
                    titleContainer.setEnabled(true);
                }
                notifyDataSetChanged();
            }
        });
        title.setText(shop.getName());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
