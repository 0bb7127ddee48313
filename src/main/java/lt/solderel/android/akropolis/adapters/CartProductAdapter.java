/*
 * Backs an expandable cart list in which each group is a product of the Cart and each child is a
 * shop listed for that product. Checked and done state is read from and written to the Cart's ms*
 * methods while rows are bound and when the user taps or swipes. notifyDataSetChanged re-reads the
 * product list from the cart before redrawing. At most one product row is in edit mode: its edit,
 * progress and chevron views are held in fields and restored by clearEditIcon. A right swipe
 * slides a row away and deletes its product; a left swipe or a tap toggles the product done.
 */
package lt.solderel.android.akropolis.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;

import java.util.List;

import lt.solderel.android.akropolis.AkropolisFragment;
import lt.solderel.android.akropolis.R;
import lt.solderel.android.akropolis.entities.Cart;
import lt.solderel.android.akropolis.entities.CartItem;
import lt.solderel.android.akropolis.entities.Place;
import lt.solderel.android.akropolis.view.GestureRelativeLayout;

import org.holoeverywhere.LayoutInflater;

public class CartProductAdapter extends BaseExpandableListAdapter {
    
    private LayoutInflater inflator;
    private Cart cart;
    /**
     * Snapshot of cart.msGetProducts(), refreshed by initData; the group positions given to the
     * adapter methods index into it.
     */
    private List<CartItem> items;
    private AkropolisFragment fragment;
    /**
     * Views of the single product row in edit mode, or null when no row is; set by the long-press
     * handler and reset by clearEditIcon.
     */
    private View edit = null, progress = null, chevron = null;
    /**
     * Used by the dropdown handlers to expand and collapse groups.
     */
    private ExpandableListView expandableList = null;
    
    public CartProductAdapter(Cart cart, LayoutInflater inflator, AkropolisFragment fragment, ExpandableListView expandableList) {
        super();
        this.inflator = inflator;
        this.cart = cart;
        this.fragment = fragment;
        this.expandableList = expandableList;
        initData();
    }
    
    @Override
    public void notifyDataSetChanged() {
        // Re-reading the products before notifying makes the list draw the cart's current products
        // after any change.
        initData();
        super.notifyDataSetChanged();
    }
    
    /**
     * Returns the row in edit mode to normal: the edit icon is hidden and progress and chevron
     * show again. The activity's cart item parameter is cleared and the views are forgotten; with
     * no row in edit mode, only the parameter is cleared.
     */
    public void clearEditIcon() {
        if (edit != null) {
            edit.setVisibility(View.GONE);
        }
        if (progress != null) {
            progress.setVisibility(View.VISIBLE);
        }
        if (chevron != null) {
            chevron.setVisibility(View.VISIBLE);
        }
        fragment.getMainActivity().setParamCartItem(null);
        edit = progress = chevron = null;
    }

    
    private void removeShop(CartItem item, Place shop) {
        clearEditIcon();
        cart.msRemoveShopFromProduct(item, shop);
        notifyDataSetChanged();
    }

    private void removeProduct(CartItem item) {
        clearEditIcon();
        cart.msRemoveProduct(item);
        notifyDataSetChanged();
    }
    
    public void removeMarkedItems() {
        // Deletes every product whose done flag is set, walking from the last index down, then
        // refreshes the list once at the end.
        for (int i = items.size() - 1; i >= 0; i--) {
            CartItem item = items.get(i);
            if (item.isDone()) {
                cart.msRemoveProduct(item);
            }
        }
        notifyDataSetChanged();
    }
    
    /**
     * One listener is shared by all product rows; each callback reads the product from the row tag
     * set in getGroupView.
     */
    private GestureRelativeLayout.OnGestureCompleteListener gestureListener = new GestureRelativeLayout.OnGestureCompleteListener() {
        @Override
        public void onRightIntermediate(GestureRelativeLayout v, boolean isCompleting) {
            //nothing
        }
        @Override
        public void onRightComplete(GestureRelativeLayout v) {
            final CartItem item = (CartItem) v.getTag();
            v.setBackgroundResource(R.drawable.cart_gesture_right_bg);
            AnimatorSet anims = new AnimatorSet();
            // The right gesture view and the main view move left by the row width together, so the
            // row slides out; with a 1080 px row both end at translationX -1080.
            anims.playTogether(
                    ObjectAnimator.ofFloat(v.getRightGestureView(), "translationX", v.getWidth() * -1),
                    ObjectAnimator.ofFloat(v.getMainView(), "translationX", v.getWidth() * -1));
            anims.setInterpolator(new AccelerateInterpolator());
            anims.setDuration(150L);
            anims.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }
                @Override
                public void onAnimationEnd(Animator animation) {
                    FlurryAgent.onEvent("SwipeDel");
                    removeProduct(item);
                }
                @Override
                public void onAnimationCancel(Animator animation) {
                }
                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            anims.start();
        }
        @Override
        public void onLeftIntermediate(GestureRelativeLayout v, boolean isCompleting) {
            // Lays the row out again while the left swipe is under way.
            v.requestLayout();
        }
        @Override
        public void onLeftComplete(GestureRelativeLayout v) {
            FlurryAgent.onEvent("Swipe");
            CartItem item = (CartItem) v.getTag();
            clearEditIcon();
            TextView progress = (TextView) v.findViewById(R.id.progress);
            RelativeLayout titleContainer = (RelativeLayout) v.findViewById(R.id.title_container);
            // Flips the done flag. Marking done checks every shop of the product and redraws.
            // Marking not done only re-enables the title and leaves the shop checks unchanged.
            item.setDone(!item.isDone());
            progress.setEnabled(!item.isDone());
            if (item.isDone()) {
                titleContainer.setEnabled(false);
                cart.msCheckAllShopsForProduct(item);
                CartProductAdapter.this.notifyDataSetChanged();
            } else {
                titleContainer.setEnabled(true);
            }
        }
        @Override
        public boolean shouldAnimateWhenLeftComplete() {
            return true;
        }
        @Override
        public boolean shouldAnimateWhenRightComplete() {
            return true;
        }
    };
    
    /**
     * Flips one shop's check for one product, which the cart keeps in both directions, then
     * updates both done flags. Example: a product with shops A and B, where A is checked. Toggling
     * B checks it, so all shops are checked and the product becomes done. B becomes done as well
     * if all of its products are checked.
     */
    private void toggleShop(CartItem item, Place shop, View view) {
        clearEditIcon();
        if (cart.msIsShopCheckedForProduct(item, shop)) {
            // This is read before the uncheck below, while a fully checked product still reports
            // all shops checked, so its done flag gets cleared.
            if (cart.msIsAllShopsCheckedForProduct(item)) {
                item.setDone(false);
            }
            cart.msUncheckShopForProduct(item, shop);
            // view is the child's title container, and its enabled state matches how getChildView
            // draws checked and unchecked shops.
            view.setEnabled(true);
            cart.msUncheckProductForShop(shop, item);
            shop.setDone(false);
        } else {
            cart.msCheckShopForProduct(item, shop);
            view.setEnabled(false);
            cart.msCheckProductForShop(shop, item);
            if (cart.msIsAllProductsCheckedForShop(shop)) {
                shop.setDone(true);
            }
            if (cart.msIsAllShopsCheckedForProduct(item)) {
                item.setDone(true);
            }
        }
        
        notifyDataSetChanged();
    }
    
    /**
     * The arrow points down and is enabled only when the group is expanded and the product has
     * shops. A product with no shops gets a transparent image; otherwise it gets a right arrow. In
     * both of these cases the arrow is disabled.
     */
    private void handleArrow(ImageView arrow, boolean isExpanded, int shopCount) {
        if (isExpanded && shopCount > 0) {
            arrow.setEnabled(true);
            arrow.setImageResource(R.drawable.cart_list_parent_arrow_down);
        } else {
            if (shopCount == 0) {
                arrow.setImageResource(R.color.transparent);
            } else {
                arrow.setImageResource(R.drawable.cart_list_parent_arrow_right);
            }
            arrow.setEnabled(false);
        }
    }
    
    private void initData() {
        items = cart.msGetProducts();
    }
    
    /**
     * Returns null when the product has no shops; otherwise shopPosition must lie within the
     * product's shop list.
     */
    public Place getPlace(int itemPosition, int shopPosition) {
        CartItem item = items.get(itemPosition);
        List<Place> places = cart.msGetShops(item);
        return places.size() == 0 ? null :places.get(shopPosition);
    }
    
    public boolean isShopChecked(int itemPosition, Place shop) {
        return cart.msIsShopCheckedForProduct(items.get(itemPosition), shop);
    }
    
    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return getPlace(groupPosition, childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return getPlace(groupPosition, childPosition).getId();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // The child count comes from the cart's shop count for the product, which must agree with
        // msGetShops for getPlace to find each child.
        return cart.msGetProductShopCount(items.get(groupPosition));
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Rows are recycled, so every listener and state below is set again on each bind for the
        // current product and shop.
        if (convertView == null) {
            convertView = inflator.inflate(R.layout.cart_list_product_child, parent, false);
        }
        final RelativeLayout titleContainer = (RelativeLayout) convertView.findViewById(R.id.title_container);
        TextView title = (TextView) convertView.findViewById(R.id.title);
        
        ImageView deleteIcon = (ImageView) convertView.findViewById(R.id.delete_icon);
        View toggle = convertView.findViewById(R.id.toggle);
        final Place shop = getPlace(groupPosition, childPosition);
        final CartItem item = items.get(groupPosition);
        // The toggle flips this shop's check, and the delete icon removes the shop from the
        // product.
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleShop(item, shop, titleContainer);
            }
        });
        
        title.setText(shop.getName());
        // A checked shop is drawn with its title container disabled.
        if (cart.msIsShopCheckedForProduct(item, shop)) {
            titleContainer.setEnabled(false);
        } else {
            titleContainer.setEnabled(true);
        }
        
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeShop(item, shop);
            }
        });
        
        
        //gradient color
        if (childPosition == 0) {
            // The top shade shows only on the first shop row and the bottom shade only on the
            // last, so a single shop shows both; INVISIBLE keeps their space in the layout.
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
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return items.get(groupPosition).getId();
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflator.inflate(R.layout.cart_list_product_parent, parent, false);
        }
        // The parent layout's root is a GestureRelativeLayout, which reports taps, long presses
        // and swipes.
        final GestureRelativeLayout gestureView = (GestureRelativeLayout) convertView;
        
        final RelativeLayout mainView = (RelativeLayout) convertView.findViewById(R.id.main_view);
        final RelativeLayout titleContainer = (RelativeLayout) convertView.findViewById(R.id.title_container);
        final TextView progress = (TextView) mainView.findViewById(R.id.progress);
        TextView title = (TextView) mainView.findViewById(R.id.title);
        final ImageView chevron = (ImageView) mainView.findViewById(R.id.chevron);
        final ImageView edit = (ImageView) mainView.findViewById(R.id.edit);
        
        final CartItem item = items.get(groupPosition);
        // A recycled row in edit mode that now shows another product leaves edit mode; the tag
        // still holds the product it showed.
        if (edit == this.edit && convertView.getTag() != item) {
            clearEditIcon();
        }
        // This product's shops, for the unchecked count below.
        final List<Place> shops = cart.msGetShops(item);
        
        ((GestureRelativeLayout) convertView).setOnGestureCompleteListener(gestureListener);
        
        ((GestureRelativeLayout) convertView).setOnLongClickListener(new Runnable() {

            @Override
            public void run() {
                clearEditIcon();
                CartProductAdapter.this.edit = edit;
                CartProductAdapter.this.progress = progress;
                CartProductAdapter.this.chevron = chevron;
                edit.setVisibility(View.VISIBLE);
                progress.setVisibility(View.INVISIBLE);
                chevron.setVisibility(View.INVISIBLE);
                // The edit icon hands this product to the activity and opens the add screen for
                // it.
                edit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlurryAgent.onEvent("Edit");
                        fragment.getMainActivity().setParamCartItem(item);
                        fragment.getMainActivity().showCartAdd();
                    }
                });
            }
        });
        
        ((GestureRelativeLayout) convertView).setOnClickListener(new GestureRelativeLayout.OnClickListener() {
            @Override
            public void onClick() {
                clearEditIcon();
                item.setDone(!item.isDone());
                progress.setEnabled(!item.isDone());
                if (item.isDone()) {
                    titleContainer.setEnabled(false);
                    cart.msCheckAllShopsForProduct(item);
                } else {
                    cart.msUncheckAllShopsForProduct(item);
                    titleContainer.setEnabled(true);
                }
                CartProductAdapter.this.notifyDataSetChanged();
            }
        });
        
        // The dropdown listener follows the current state: a collapsed group expands and an
        // expanded group collapses, and either way gestures are enabled on the row.
        if (!isExpanded) {
            mainView.findViewById(R.id.dropdown).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expandableList.expandGroup(groupPosition);
                    gestureView.setGestureEnabled(true);
                    CartProductAdapter.this.notifyDataSetChanged();
                }
            });
        } else {
            mainView.findViewById(R.id.dropdown).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expandableList.collapseGroup(groupPosition);
                    gestureView.setGestureEnabled(true);
                    CartProductAdapter.this.notifyDataSetChanged();
                }
            });
        }
        
        title.setText(item.getTitle());
        
        // Counts the shops not yet checked for this product; progress shows this number.
        int activeChildCount = 0;
        for (Place place : shops) {
            if (!cart.msIsShopCheckedForProduct(item, place)) {
                activeChildCount++;
            }
        }
        
        // Examples: 3 shops with 1 checked, not done, shows 2 enabled. All shops checked, or no
        // shops, not done, shows 0 enabled. Done with 2 unchecked shows 2 disabled. Done with none
        // unchecked shows 0 disabled.
        if (!item.isDone() && !cart.msIsAllShopsCheckedForProduct(item) && activeChildCount > 0) {
            progress.setText(String.valueOf(activeChildCount));
            titleContainer.setEnabled(true);
            progress.setEnabled(true);
        } else if (!item.isDone() && activeChildCount == 0) {
            progress.setText(String.valueOf(activeChildCount));
            titleContainer.setEnabled(true);
            progress.setEnabled(true);
        } else if (item.isDone() && activeChildCount > 0) {
            progress.setText(String.valueOf(activeChildCount));
            titleContainer.setEnabled(false);
            progress.setEnabled(false);
        } else {
            progress.setText("0");
            titleContainer.setEnabled(false);
            progress.setEnabled(false);
        }
        
        handleArrow(chevron, isExpanded, cart.msGetProductShopCount(item));
        // The tag records the product shown here; the gesture listener reads it, and so does the
        // recycle check above on the next bind.
        convertView.setTag(item);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
