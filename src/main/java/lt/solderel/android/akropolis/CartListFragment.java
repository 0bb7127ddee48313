/*
 * Shows the loaded cart either as a product list or as a shop list, switched by toolbar tabs, with
 * separate screens for an empty cart and for a cart with no shops. The cart arrives as a
 * CartLoadedEvent on the bus, which the fragment hears only between onResume and onPause. Each
 * event rebuilds both adapters and rewires the toolbar in initView, so onCreateView must already
 * have stored the views and inflater. Each of the four show*Screen methods sets all five
 * containers, so exactly one content area is visible. The menu's delete action and the share
 * dialog act on the same cart.
 */
package lt.solderel.android.akropolis;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;
import com.github.ignition.support.http.IgnitedHttpResponse;
import com.squareup.otto.Subscribe;

import java.io.IOException;

import lt.solderel.android.akropolis.adapters.CartProductAdapter;
import lt.solderel.android.akropolis.adapters.CartShopAdapter;
import lt.solderel.android.akropolis.entities.Cart;
import lt.solderel.android.akropolis.events.BusProvider;
import lt.solderel.android.akropolis.events.CartLoadedEvent;
import lt.solderel.android.akropolis.util.HttpTask;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.json.JSONException;
import org.json.JSONObject;

public class CartListFragment extends AkropolisFragment {

  private static final String TAG = "CartListFragment";
  private ViewGroup emptyLayout;
  private ViewGroup emptyShops;
  private ViewGroup toolbar;
  private ExpandableListView productList;
  private ExpandableListView shopList;
  /**
   * Stays null until the first CartLoadedEvent; initView and both share buttons read it.
   */
  private Cart cart;
  private CartProductAdapter productAdapter = null;
  private CartShopAdapter shopAdapter = null;
  /**
   * Kept from onCreateView because initView and the share dialog run later, outside any inflate
   * callback.
   */
  private LayoutInflater inflater;

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // Sets the navigation title, tab and action icon for this screen; the action button opens the
    // cart-add screen.
    getMainActivity().getNav().getHandler().onChanged(getString(R.string.nav_cart), NavigationFragment.TAB_CART, R.drawable.nav_action_btn_icon_add, new Runnable() {
      @Override
      public void run() {
        FlurryAgent.onEvent("Plus");
        ((MainActivity) getActivity()).showCartAdd();
      }
    });
    // Without this call onCreateOptionsMenu is never invoked and the delete action does not
    // appear.
    setHasOptionsMenu(true);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.cart_list_menu, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;
    switch (item.getItemId()) {
      case R.id.delete_selected:
        FlurryAgent.onEvent("DoneDel");
        // Deletion goes to whichever list is showing; on the empty screen or the empty-shops
        // screen neither list is visible and nothing is removed.
        if(productList.getVisibility() == View.VISIBLE) {
          productAdapter.removeMarkedItems();
        }else if(shopList.getVisibility() == View.VISIBLE) {
          shopAdapter.removeMarkedItems();
        }
        break;

      default:
        result = super.onOptionsItemSelected(item);
        break;
    }
    return result;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Log.d(TAG, "CartListFragment: onCreateView.");
    ViewGroup v = (ViewGroup) inflater.inflate(R.layout.cart_list, container, false);

    emptyLayout = (ViewGroup) v.findViewById(R.id.cart_layout_empty);
    toolbar = (ViewGroup) v.findViewById(R.id.toolbar);
    shopList = (ExpandableListView) v.findViewById(R.id.shop_list);
    productList = (ExpandableListView) v.findViewById(R.id.product_list);
    emptyShops = (ViewGroup) v.findViewById(R.id.cart_layout_shops_empty);

    emptyLayout.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        FlurryAgent.onEvent("AddText");
        ((MainActivity) getActivity()).showCartAdd();

      }
    });
    // Stored here because the adapters built in initView need an inflater after this method has
    // returned.
    this.inflater = inflater;
    return v;
  }

  @Subscribe
  public void onCartLoaded(CartLoadedEvent e) {
    Log.d(TAG, "CartListFragment: onCartLoaded.");
    // Every event replaces the cart and rebuilds both adapters, so a reloaded cart never shows
    // stale rows.
    cart = e.cart;
    initView();
  }

  @Override
  public void onResume() {
    // Registering only while resumed means cart events that arrive while the fragment is paused
    // are not delivered.
    BusProvider.register(this);
    super.onResume();
  }

  @Override
  public void onPause() {
    BusProvider.unregister(this);
    // Both adapters stay null until the first cart event, so each one is checked before it is
    // invalidated.
    if (productAdapter != null) {
      productAdapter.notifyDataSetInvalidated();
    }
    if (shopAdapter != null) {
      shopAdapter.notifyDataSetInvalidated();
    }
    super.onPause();
  }

  private void initView() {
    // Fresh adapters are made on every call, and the observer below is attached to the new product
    // adapter only.
    productAdapter = new CartProductAdapter(cart, inflater, this, productList);
    productList.setAdapter(productAdapter);

    shopAdapter = new CartShopAdapter(cart, inflater);
    shopList.setAdapter(shopAdapter);

    // Only a drop to zero products reacts: after the last product is removed, the empty screen
    // replaces the list. A change that leaves products in the cart leaves the screen as it is.
    productAdapter.registerDataSetObserver(new DataSetObserver() {

      @Override
      public void onChanged() {
        if (cart.msGetProductCount() == 0) {
          showEmptyScreen();
        }
      }
    });

    final View productsTab = toolbar.findViewById(R.id.tab_products);
    final View shopsTab = toolbar.findViewById(R.id.tab_shops);

    productsTab.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        FlurryAgent.onEvent("Prekes");
        productsTab.setSelected(true);
        shopsTab.setSelected(false);
        showProductsScreen();
        productAdapter.notifyDataSetChanged();
      }
    });
    shopsTab.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        FlurryAgent.onEvent("Parduotuves");
        // The edit icon is cleared before the product tab is left.
        productAdapter.clearEditIcon();
        productsTab.setSelected(false);
        shopsTab.setSelected(true);
        shopAdapter.notifyDataSetChanged();
        // The group count, read after the refresh, decides between the shop list and the
        // empty-shops screen; for example, zero groups shows emptyShops.
        if (shopAdapter.getGroupCount() > 0) {
          showShopsScreen();
        } else {
          showEmptyShopsScreen();
        }
      }
    });

    // Every rebuild starts on the products tab, which matches the screen chosen below.
    productsTab.setSelected(true);
    shopsTab.setSelected(false);
    toolbar.findViewById(R.id.tab_share).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        FlurryAgent.onEvent("ShareList");
        showShareDialog(inflater);

      }
    });

    toolbar.findViewById(R.id.tab_map).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        FlurryAgent.onEvent("MapsBottom");
        getMainActivity().showMap();
      }
    });

    // The first screen follows the product count: a cart with 0 products shows the empty layout
    // with the toolbar hidden, and any other count shows the product list.
    if (cart.msGetProductCount() == 0) {
      showEmptyScreen();
    } else {
      showProductsScreen();
    }
  }

  private void showProductsScreen() {
    toolbar.setVisibility(View.VISIBLE);
    productList.setVisibility(View.VISIBLE);
    shopList.setVisibility(View.GONE);
    emptyShops.setVisibility(View.GONE);
    emptyLayout.setVisibility(View.GONE);
  }

  private void showEmptyScreen() {
    toolbar.setVisibility(View.GONE);
    productList.setVisibility(View.GONE);
    shopList.setVisibility(View.GONE);
    emptyShops.setVisibility(View.GONE);
    emptyLayout.setVisibility(View.VISIBLE);
  }
  private void showShopsScreen() {
    toolbar.setVisibility(View.VISIBLE);
    productList.setVisibility(View.GONE);
    shopList.setVisibility(View.VISIBLE);
    emptyShops.setVisibility(View.GONE);
    emptyLayout.setVisibility(View.GONE);
  }
  private void showEmptyShopsScreen() {
    toolbar.setVisibility(View.VISIBLE);
    productList.setVisibility(View.GONE);
    shopList.setVisibility(View.GONE);
    emptyShops.setVisibility(View.VISIBLE);
    emptyLayout.setVisibility(View.GONE);
  }
  /**
   * Both share buttons post {"items": ...} to the cart share endpoint for this user and read a
   * "url" field from the reply. The dialog is dismissed once a reply arrives, whether or not the
   * reply parses; if the list has been left for good by then, nothing more is done.
   */
  private void showShareDialog(LayoutInflater inflater) {
    // The share buttons live inside this inflated content and not in the dialog's own button row;
    // the only dialog button is the neutral cancel.
    final View content = inflater.inflate(R.layout.cart_share_dialog);

    final AlertDialog d = new AlertDialog.Builder(getActivity()).setTitle(getActivity().getString(R.string.cart_share_title)).setView(content).setNeutralButton(R.string.cart_share_cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        FlurryAgent.onEvent("Atsaukti");
        dialog.dismiss();
      }
    }).create();

    content.findViewById(R.id.share_email).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        FlurryAgent.onEvent("ListEmail");
        
        final JSONObject json = new JSONObject();
        try {
          // If building the items array throws, the request is still sent, with an empty JSON
          // object as its body.
          json.put("items", cart.getJSON());
        } catch (JSONException e) {
          e.printStackTrace();
        }

        // Posts the JSON body to the api_cart_share URL, formatted with the current user's uid.
        new HttpTask(getMainActivity(), new HttpTask.OnHttpResultHandler() {

          @Override
          public void onSuccess(IgnitedHttpResponse response) {
            try {
              final String url = new JSONObject(response.getResponseBodyAsString()).getString("url");
              d.dismiss();
              // The reply can arrive after the fragment has been detached; getString and
              // startActivity below need an attached fragment, so the handler stops here.
              if (getActivity() == null) {
                return;
              }

              Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
              emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.cart_share_email_subject));
              // The literal token LINK in the message resource is replaced by the returned url,
              // then Html.fromHtml turns the markup into styled text for the mail body.
              emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.cart_share_email_content).replace("LINK", url)));
              emailIntent.setType("text/html");
              startActivity(emailIntent);
            } catch (IOException e) {
              e.printStackTrace();
            } catch (JSONException e) {
              e.printStackTrace();
            }

            d.dismiss();
          }
        }, json.toString()).execute(new String[] { getString(R.string.api_cart_share, getMainActivity().getApp().getUid()) });
      }
    });
    content.findViewById(R.id.share_facebook).setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        FlurryAgent.onEvent("ListFB");
        final JSONObject json = new JSONObject();
        try {
          json.put("items", cart.getJSON());
        } catch (JSONException e) {
          e.printStackTrace();
        }

        // Same request as the email button; only what is done with the returned url differs.
        new HttpTask(getMainActivity(), new HttpTask.OnHttpResultHandler() {

          @Override
          public void onSuccess(IgnitedHttpResponse response) {
            try {
              final String url = new JSONObject(response.getResponseBodyAsString()).getString("url");
              d.dismiss();
              if (getActivity() == null) {
                return;
              }

              Bundle params = new Bundle();
              params.putString("link", url);
              // A new Facebook object is built with the app id for each share, and the feed dialog
              // is opened with the url as its link parameter.
              final Facebook fb = new Facebook(getString(R.string.facebook_app_id));
              fb.dialog(getMainActivity(), "feed", params, new Facebook.DialogListener() {

                @Override
                public void onFacebookError(FacebookError e) {
                }

                @Override
                public void onError(DialogError e) {
                }

                @Override
                public void onComplete(Bundle values) {
                  // The success toast appears only when the completed dialog returns a post_id;
                  // errors and cancels are ignored.
                  if (values.get("post_id") != null) {
                    Toast.makeText(getMainActivity(), R.string.cart_share_facebook_success, Toast.LENGTH_SHORT).show();
                  }
                }

                @Override
                public void onCancel() {
                }
              });
            } catch (IOException e) {
              e.printStackTrace();
            } catch (JSONException e) {
              e.printStackTrace();
            }

            d.dismiss();
          }
        }, json.toString()).execute(new String[] { getString(R.string.api_cart_share, getMainActivity().getApp().getUid()) });

      }
    });

    // The dialog is shown only after both share handlers are attached, because the handlers close
    // over d.
    d.show();
  }
}
