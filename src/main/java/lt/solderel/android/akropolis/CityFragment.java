/*
 * Lets the user pick one of four shopping-center cities and then shows that city's address,
 * opening hours and phone, plus a shop-mob banner. onCreateView reads the city stored in the
 * application. With none stored it fills the panel with Vilnius data and opens on the city list;
 * otherwise it opens on the info panel. selectCity swaps the panel contents and animates to it. It
 * then sends the choice to the server, which leads on to push registration, stores the city and
 * posts CityChangedEvent. Bus events arrive only between onResume and onPause and toggle the
 * banner. A shared countdown timer is cancelled on pause, on a no-shop-mob event and before each
 * new banner.
 */
package lt.solderel.android.akropolis;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.github.ignition.support.http.IgnitedHttpResponse;
import com.github.ignition.support.images.remote.RemoteImageLoader;
import com.github.ignition.support.images.remote.RemoteImageLoaderHandler;
import com.google.android.gcm.GCMRegistrar;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.otto.Subscribe;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import lt.solderel.android.akropolis.entities.City;
import lt.solderel.android.akropolis.entities.GlobalData;
import lt.solderel.android.akropolis.entities.ShopMob;
import lt.solderel.android.akropolis.events.ActiveShopMobEvent;
import lt.solderel.android.akropolis.events.BusProvider;
import lt.solderel.android.akropolis.events.CityChangedEvent;
import lt.solderel.android.akropolis.events.NoShopMobEvent;
import lt.solderel.android.akropolis.util.HttpTask;
import lt.solderel.android.akropolis.util.SimpleAnimatorListener;

import org.holoeverywhere.FontLoader;
import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Button;
import org.holoeverywhere.widget.TextView;
import org.json.JSONException;
import org.json.JSONObject;

public class CityFragment extends AkropolisFragment {
  private static final String TAG = "CityFragment";

  /**
   * Currently shown city. Its id decides which button getThisBtn returns and how the other three
   * are ordered, so it must be set before any of those helpers run.
   */
  private City city;
  private Button vilniusBtn;
  private Button kaunasBtn;
  private Button klaipedaBtn;
  private Button siauliaiBtn;
  /**
   * Separate button that carries the chosen city's label while the info panel is up; it is hidden
   * whenever the city list is showing.
   */
  private Button selectedBtn;
  private View infoBlock;

  /**
   * True when the application had no stored city. It makes onCreateView open on the list and makes
   * the first selectCity show the intro dialog; selectCity then clears it, so the dialog appears
   * once.
   */
  private boolean isFirstLaunch;

  /**
   * Countdown for an ongoing shop-mob; stays null until a started banner is first set up.
   */
  private Timer shopMobTimer;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    Log.d(TAG, "CityFragment: onCreateView.");
    View v = inflater.inflate(R.layout.city_main, container, false);

    // Init city selection buttons
    city = ((MainActivity) getActivity()).getApp().getCity();

    GlobalData.getInstance().setCity(city);

    // Without a stored city, Vilnius data still fills the panel so every view has content, but the
    // list is shown instead.
    if (city == null) {
      city = City.byId(getActivity(), R.string.city_vilnius);
      isFirstLaunch = true;
    } else {
      isFirstLaunch = false;
    }

    // Each city button logs an analytics event and passes its string resource id to selectCity;
    // that same id is what City.byId takes and what city.id is compared against.
    vilniusBtn = (Button) v.findViewById(R.id.city_selection_btn_vilnius);
    vilniusBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FlurryAgent.onEvent("Vilnius");
        selectCity(R.string.city_vilnius);
      }
    });
    FontLoader.apply(vilniusBtn, R.raw.roboto_light);

    kaunasBtn = (Button) v.findViewById(R.id.city_selection_btn_kaunas);
    kaunasBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FlurryAgent.onEvent("Kaunas");
        selectCity(R.string.city_kaunas);
      }
    });
    FontLoader.apply(kaunasBtn, R.raw.roboto_light);

    klaipedaBtn = (Button) v.findViewById(R.id.city_selection_btn_klaipeda);
    klaipedaBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FlurryAgent.onEvent("Klaipeda");
        selectCity(R.string.city_klaipeda);
      }
    });
    FontLoader.apply(klaipedaBtn, R.raw.roboto_light);

    siauliaiBtn = (Button) v.findViewById(R.id.city_selection_btn_siauliai);
    siauliaiBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FlurryAgent.onEvent("Siauliai");
        selectCity(R.string.city_siauliai);
      }
    });
    FontLoader.apply(siauliaiBtn, R.raw.roboto_light);

    selectedBtn = (Button) v.findViewById(R.id.city_selection_btn_selected);
    FontLoader.apply(selectedBtn, R.raw.roboto_light);

    // Init info panel
    infoBlock = v.findViewById(R.id.city_info);
    infoBlock.setDrawingCacheEnabled(true);
    infoBlock.findViewById(R.id.change_city_button).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FlurryAgent.onEvent("ChangeTown");
        // Animates from the info panel back to the city list.
        showSelection(true);
      }
    });
    infoBlock.findViewById(R.id.shopmob_history_button).setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            FlurryAgent.onEvent("ShopMobHistory");
            ((MainActivity) getActivity()).showShopMobHistory();
          }
        });

    // Only logs, so taps on the graphic do nothing visible.
    infoBlock.findViewById(R.id.city_graphic).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // NOOP; debug in this block
        Log.d(TAG, "EMPTY CITY CLICK.");
      }
    });

    // Init here for use in dialogs
    final TextView address = (TextView) infoBlock.findViewById(R.id.info_address);
    final TextView phone = (TextView) infoBlock.findViewById(R.id.info_phone);
    TextView time = (TextView) infoBlock.findViewById(R.id.info_time);

    // City texts go through Html.fromHtml so any markup in them renders rather than showing as
    // tags.
    address.setText(Html.fromHtml(city.address));
    time.setText(Html.fromHtml(city.time));
    phone.setText(Html.fromHtml(city.phone));

    time.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FlurryAgent.onEvent("BizHours");
        AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).create();
        alertDialog.setTitle(getString(R.string.shopmob_time_title));
        String text = "";
        // The hours text is picked by comparing city.id with each of the four city ids; an id
        // matching none leaves the message empty.
        if (city.id == R.string.city_vilnius) {
          text = getString(R.string.shopmob_time_text_vilnius);
        } else if (city.id == R.string.city_klaipeda) {
          text = getString(R.string.shopmob_time_text_klaipeda);
        } else if (city.id == R.string.city_siauliai) {
          text = getString(R.string.shopmob_time_text_siauliai);
        } else if (city.id == R.string.city_kaunas) {
          text = getString(R.string.shopmob_time_text_kaunas);
        }
        alertDialog.setMessage(text);
        // The OK listener is empty because the button only has to dismiss the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.shopmob_time_ok),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
              }
            });
        alertDialog.setIcon(R.drawable.icon);
        alertDialog.show();
      }
    });

    address.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FlurryAgent.onEvent("Address");
        try {
          // A geo URI at 0,0 with the address as a URL-encoded query asks a maps app to search for
          // it. If encoding fails, the stack trace is printed and no intent is sent.
          String uri = String.format("geo:0,0?q=%s",
              URLEncoder.encode(city.realAddress, "utf8"));
          Intent intent = new Intent(
              android.content.Intent.ACTION_VIEW,
              Uri.parse(uri));
          getMainActivity().startActivity(intent);
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      }
    });

    phone.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FlurryAgent.onEvent("Calls");
        // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
        Intent intent = new Intent(
            android.content.Intent.ACTION_DIAL,
            Uri.parse("tel:" + city.realPhone));
        getMainActivity().startActivity(intent);
      }
    });

    infoBlock.findViewById(R.id.city_graphic).setBackgroundResource(
        city.graphicResource);
    // Copies the label of the current city's button so the visible label matches the stored city.
    selectedBtn.setText(getThisBtn().getText());

    // The first layout is set without animation: the list on first launch, the info panel
    // otherwise.
    if (isFirstLaunch) {
      showSelection(false);
    } else {
      showInfo(false);
    }

    return v;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    Log.d(TAG, "CityFragment: onActivityCreated.");
    super.onActivityCreated(savedInstanceState);
    // Tells the navigation handler that the settings tab is the active one.
    getMainActivity().getNav().getHandler().onChanged(getString(R.string.nav_settings), NavigationFragment.TAB_SETTINGS);
  }

  @Override
  public void onResume() {
    Log.d(TAG, "CityFragment: onResume.");
    // Registration here, paired with unregister in onPause, limits event delivery to the time the
    // fragment is visible.
    BusProvider.register(this);
    super.onResume();
  }

  @Override
  public void onPause() {
    Log.d(TAG, "CityFragment: onPause.");
    // Stops the countdown thread while the fragment is not visible.
    if (shopMobTimer != null) {
      shopMobTimer.cancel();
    }
    BusProvider.unregister(this);
    super.onPause();
  }

  @Subscribe
  public void onActiveShopMob(final ActiveShopMobEvent e) {
    // Replaces the city graphic with the banner. The click target is chosen from hasStarted at
    // click time, so a shop-mob that has begun by then opens the active screen.
    Log.d(TAG, "CityFragment: onActiveShopMob.");
    infoBlock.findViewById(R.id.city_graphic).setVisibility(View.GONE);
    infoBlock.findViewById(R.id.shopmob_banner).setVisibility(View.VISIBLE);

    infoBlock.findViewById(R.id.shopmob_banner).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FlurryAgent.onEvent("ShopMob");
        if (e.shopMob.hasStarted()) {
          getMainActivity().showActiveShopMob();
        } else {
          getMainActivity().showFutureShopMob();
        }
      }
    });

    // Banner views are looked up from the fragment's root view.
    setupShopMobBanner(e.shopMob, getView());
  }

  @Subscribe
  public void onNoShopMob(final NoShopMobEvent e) {
    Log.d(TAG, "CityFragment: onNoShopMob.");
    // Stops any countdown and brings the city graphic back in place of the banner.
    if (shopMobTimer != null) {
      shopMobTimer.cancel();
    }
    infoBlock.findViewById(R.id.city_graphic).setVisibility(View.VISIBLE);
    infoBlock.findViewById(R.id.shopmob_banner).setVisibility(View.GONE);
  }

  private void selectCity(int cityId) {
    // On the first selection only, an intro dialog is shown; its OK button just dismisses it.
    if (isFirstLaunch) {
      AlertDialog alertDialog = new AlertDialog.Builder(getMainActivity()).create();
      alertDialog.setTitle(getString(R.string.shopmob_dialog_title));
      alertDialog.setMessage(getString(R.string.shopmob_dialog_text));
      alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.shopmob_dialog_ok),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
          });
      alertDialog.setIcon(R.drawable.icon);
      alertDialog.show();
    }

    // Loading the new city first means getThisBtn and the other button helpers resolve to the new
    // city's buttons from here on.
    city = City.byId(getActivity(), cityId);
    isFirstLaunch = false;

    ((TextView) infoBlock.findViewById(R.id.info_address)).setText(Html
        .fromHtml(city.address));
    ((TextView) infoBlock.findViewById(R.id.info_time)).setText(Html
        .fromHtml(city.time));
    ((TextView) infoBlock.findViewById(R.id.info_phone)).setText(Html
        .fromHtml(city.phone));
    selectedBtn.setText(getThisBtn().getText());
    infoBlock.findViewById(R.id.city_graphic).setBackgroundResource(
        city.graphicResource);

    // Select specified city
    showInfo(true);

    // Sends the chosen center as a JSON body to the city endpoint for this app's uid, e.g.
    // identifier "abc" gives {"shoppingCenter":"abc"}. Push registration starts only from the
    // success handler.
    new HttpTask((MainActivity) getActivity(), new HttpTask.OnHttpResultHandler() {
      @Override
      public void onSuccess(IgnitedHttpResponse response) {
        try {
          // checkDevice and checkManifest throw when GCM cannot be used; the outer catch swallows
          // that so the city choice itself still goes ahead.
          GCMRegistrar.checkDevice(getActivity());
          GCMRegistrar.checkManifest(getActivity());

          String regId = GCMRegistrar.getRegistrationId(getActivity());
          // An empty id means no registration yet, so register starts one. Otherwise the existing
          // token is sent with platform "android" to the GCM endpoint for this uid, and that
          // request's handler is empty.
          if (regId.equals("")) {
            GCMRegistrar.register(getActivity(), getString(R.string.gcm_sender_id));
          } else {
            try {
              AkropolisApplication app = (AkropolisApplication) getActivity().getApplication();
              JSONObject json = new JSONObject();
              json.put("token", regId);
              json.put("platform", "android");
              String url = getString(R.string.api_gcm, app.getUid());
              try {
                Log.d(TAG, "Registering device to: " + url);
                new HttpTask((MainActivity) getActivity(), new HttpTask.OnHttpResultHandler() {
                }, json.toString()).execute(url);
              } catch (Exception e) {
                e.printStackTrace();
              }
            } catch (JSONException e) {
            }
          }
        } catch (Exception e) {
        }
      }
    }, String.format("{\"shoppingCenter\":\"%s\"}", city.identifier)).execute(
        getString(R.string.api_city, getMainActivity().getApp().getUid()));

    new Thread(new Runnable() {
      @Override
      public void run() {
        ((MainActivity) getActivity()).getApp().setCity(city);
        BusProvider.post(new CityChangedEvent(city, true));
      }
    }).run();

    // Lets the navigation adjust its toolbar after the change.
    getMainActivity().getNav().fixToolbar();
  }

  private void showSelection(boolean animate) {
    if (animate) {
      // With animation, positions are reset first: the info block at rest and the chosen button at
      // y 0. The nav buttons then slide out. Next the info block drops by its own height while the
      // chosen button returns to its layout place. Last, the other three slide back to x 0.
      ViewHelper.setTranslationY(infoBlock, 0f);
      ViewHelper.setTranslationX(getThisBtn(), 0f);
      ViewHelper.setY(getThisBtn(), 0f);

      selectedBtn.setVisibility(View.GONE);
      infoBlock.setVisibility(View.VISIBLE);

      AnimatorSet downAnims = new AnimatorSet();
      downAnims.playTogether(
          ObjectAnimator.ofFloat(infoBlock, "translationY",
              infoBlock.getHeight()),
          ObjectAnimator.ofFloat(getThisBtn(), "translationY", 0f));
      downAnims.setDuration(300);

      ValueAnimator otherAnim = ObjectAnimator.ofFloat(getOtherBtn(),
          "translationX", 0f);

      // Overshoot tensions fall from 2.4 to 1.2 to 0.6 over the three buttons, so each lands with
      // a smaller bounce than the one before.
      otherAnim.setInterpolator(new OvershootInterpolator(2.4f));
      otherAnim.setDuration(300);

      ValueAnimator anotherAnim = ObjectAnimator.ofFloat(getAnotherBtn(),
          "translationX", 0f);
      anotherAnim.setInterpolator(new OvershootInterpolator(1.2f));
      anotherAnim.setDuration(300);

      ValueAnimator oneMoreAnim = ObjectAnimator.ofFloat(getOneMoreBtn(),
          "translationX", 0f);
      oneMoreAnim.setInterpolator(new OvershootInterpolator(0.6f));
      oneMoreAnim.setDuration(300);

      AnimatorSet showBtnsAnim = new AnimatorSet();
      showBtnsAnim.playTogether(otherAnim, anotherAnim, oneMoreAnim);

      AnimatorSet anims = new AnimatorSet();
      anims.playSequentially(getMainActivity().getNav().getHandler()
          .getSlideOutButtonsAnimator(), downAnims, showBtnsAnim);
      anims.start();
      anims.addListener(new SimpleAnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animation) {
          // The info block is hidden only after the whole sequence, so it stays visible while
          // sliding down.
          infoBlock.setVisibility(View.GONE);
        }
      });
    } else {
      // Without animation, the end state is set directly: nav buttons hidden, info block pushed
      // down by its height, all four buttons at x 0, and both the panel and the label button gone.
      getMainActivity().getNav().getHandler().hideButtons();
      ViewHelper.setTranslationY(infoBlock, infoBlock.getHeight());
      ViewHelper.setTranslationX(getThisBtn(), 0f);
      ViewHelper.setTranslationX(getOtherBtn(), 0f);
      ViewHelper.setTranslationX(getAnotherBtn(), 0f);
      ViewHelper.setTranslationX(getOneMoreBtn(), 0f);
      infoBlock.setVisibility(View.GONE);
      selectedBtn.setVisibility(View.GONE);
    }

    // Makes sure the chosen city's button can be tapped again in the list.
    getThisBtn().setClickable(true);
  }

  private void showInfo(boolean animate) {
    if (animate) {
      infoBlock.setVisibility(View.VISIBLE);
      // The panel starts at the chosen button's top and slides up to rest while that button moves
      // to y 0. The other three first slide left by their own widths with anticipate tensions 2.4,
      // 1.2 and 0.6.
      ViewHelper.setTranslationY(infoBlock, getThisBtn().getTop());

      ValueAnimator otherAnim = ObjectAnimator.ofFloat(getOtherBtn(),
          "translationX", getOtherBtn().getWidth() * -1);
      otherAnim.setInterpolator(new AnticipateInterpolator(2.4f));
      otherAnim.setDuration(300);

      ValueAnimator anotherAnim = ObjectAnimator.ofFloat(getAnotherBtn(),
          "translationX", getAnotherBtn().getWidth() * -1);
      anotherAnim.setInterpolator(new AnticipateInterpolator(1.2f));
      anotherAnim.setDuration(300);

      ValueAnimator oneMoreAnim = ObjectAnimator.ofFloat(getOneMoreBtn(),
          "translationX", getOneMoreBtn().getWidth() * -1);
      oneMoreAnim.setInterpolator(new AnticipateInterpolator(0.6f));
      oneMoreAnim.setDuration(300);

      AnimatorSet hideBtnsAnim = new AnimatorSet();
      hideBtnsAnim.playTogether(otherAnim, anotherAnim, oneMoreAnim);

      AnimatorSet upAnims = new AnimatorSet();
      upAnims.playTogether(
          ObjectAnimator.ofFloat(infoBlock, "translationY", 0),
          ObjectAnimator.ofFloat(getThisBtn(), "y", 0));
      upAnims.setDuration(300);

      AnimatorSet anims = new AnimatorSet();
      // Order: other buttons leave, then panel and chosen button move up, then nav buttons slide
      // in.
      anims.playSequentially(hideBtnsAnim, upAnims, getMainActivity().getNav()
          .getHandler().getSlideInButtonsAnimator());
      anims.start();
      anims.addListener(new SimpleAnimatorListener() {
        @Override
        public void onAnimationEnd(Animator animation) {
          // After the animation the label button appears and the chosen button is shifted left by
          // its width, e.g. a 300 px button goes to translationX -300, so only one label shows.
          selectedBtn.setVisibility(View.VISIBLE);
          ViewHelper.setTranslationX(getThisBtn(), getThisBtn().getWidth() * -1);
        }
      });
    } else {
      ViewHelper.setTranslationY(infoBlock, 0);
      // Without animation, every button is moved left by the full screen width, e.g. -1080 on a
      // 1080 px screen, which puts it off screen whatever its own width.
      ViewHelper.setTranslationX(getThisBtn(), getResources()
          .getDisplayMetrics().widthPixels * -1);
      ViewHelper.setTranslationX(getOtherBtn(), getResources()
          .getDisplayMetrics().widthPixels * -1);
      ViewHelper.setTranslationX(getAnotherBtn(), getResources()
          .getDisplayMetrics().widthPixels * -1);
      ViewHelper.setTranslationX(getOneMoreBtn(), getResources()
          .getDisplayMetrics().widthPixels * -1);
      selectedBtn.setVisibility(View.VISIBLE);
      infoBlock.setVisibility(View.VISIBLE);
    }
  }

  private void setupShopMobBanner(final ShopMob shopMob, View parent) {
    // Cancelling first keeps a single countdown updating the banner when a new event arrives.
    if (shopMobTimer != null) {
      shopMobTimer.cancel();
    }
    // A started shop-mob shows the ongoing heading and a live countdown. One not yet started shows
    // the upcoming heading, its start date and its start time, with no timer.
    if (shopMob.hasStarted()) {
      ((TextView) parent.findViewById(R.id.banner_heading))
          .setText(getString(R.string.shopmob_heading_ongoing));

      ((TextView) parent.findViewById(R.id.banner_time_heading))
          .setText(getString(R.string.shopmob_time_remaining));

      final TextView time = (TextView) parent.findViewById(R.id.banner_time);
      time.setText(shopMob.getTimeRemaining());

      if (shopMob.hasStarted()) {
        // TimerTask runs on the Timer's thread, so the text change is posted to the UI thread. It
        // is skipped once the fragment has no activity. First update runs immediately, then every
        // 1000 ms. The next banner, onNoShopMob and onPause cancel the timer with its thread.
        shopMobTimer = new Timer();
        shopMobTimer.schedule(new TimerTask() {
          @Override
          public void run() {
            if (getMainActivity() != null) {
              getMainActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  time.setText(shopMob.getTimeRemaining());
                }
              });
            }
          }
        }, 0, 1000);
      }
    } else {
      ((TextView) parent.findViewById(R.id.banner_heading))
          .setText(getString(R.string.shopmob_heading_upcomming));

      ((TextView) parent.findViewById(R.id.banner_time_heading))
          .setText(shopMob.getStartDateString(getMainActivity()));

      ((TextView) parent.findViewById(R.id.banner_time))
          .setText(shopMob.getStartTimeString());
    }

    // The photo is requested at the card's pixel width, and the loaded bitmap is cut to the width
    // by height region from its top-left corner before the default handler sets it on the image
    // view.
    int width = getResources().getDimensionPixelSize(
        R.dimen.shopmob_settings_banner_card_width_image);
    int height = getResources().getDimensionPixelSize(
        R.dimen.shopmob_settings_banner_card_height_image);

    final int finalWidth = width;
    final int finalHeight = height;

    ImageView image = (ImageView) parent.findViewById(R.id.banner_card);
    String url = getString(R.string.api_photo, shopMob.getPhotoId(),
        width);
    RemoteImageLoader loader = new RemoteImageLoader(getMainActivity(), false);
    loader.loadImage(new RemoteImageLoaderHandler(image, url, null) {
      @Override
      protected boolean handleImageLoaded(Bitmap bitmap, Message msg) {
        // A null bitmap only logs a warning and reports the load as not handled.
        if (bitmap == null) {
          Log.w(TAG, "No bitmap loaded.");
        } else {
          bitmap = Bitmap.createBitmap(bitmap, 0, 0, finalWidth, finalHeight);
          return super.handleImageLoaded(bitmap, msg);
        }
        return false;
      }
    });
  }

  private Button getThisBtn() {
    // Ids other than Vilnius, Klaipeda and Siauliai all map to the Kaunas button.
    return city.id == R.string.city_vilnius ? vilniusBtn : (city.id == R.string.city_klaipeda ? klaipedaBtn
        : (city.id == R.string.city_siauliai ? siauliaiBtn : kaunasBtn));
  }

  private Button getOtherBtn() {
    // The four cities form the cycle Vilnius, Kaunas, Klaipeda, Siauliai. This returns the next
    // one after the current city, e.g. Klaipeda gives Siauliai and Siauliai wraps to Vilnius.
    return city.id == R.string.city_vilnius ? kaunasBtn : (city.id == R.string.city_kaunas ? klaipedaBtn
        : (city.id == R.string.city_klaipeda ? siauliaiBtn : vilniusBtn));
  }

  private Button getAnotherBtn() {
    // Returns the city two steps ahead in the cycle, e.g. Kaunas gives Siauliai.
    return city.id == R.string.city_vilnius ? klaipedaBtn : (city.id == R.string.city_kaunas ? siauliaiBtn
        : (city.id == R.string.city_klaipeda ? vilniusBtn : kaunasBtn));
  }

  private Button getOneMoreBtn() {
    // Returns the city three steps ahead, so for each of the four ids the four helpers together
    // return every button exactly once.
    return city.id == R.string.city_vilnius ? siauliaiBtn : (city.id == R.string.city_kaunas ? vilniusBtn
        : (city.id == R.string.city_klaipeda ? kaunasBtn : klaipedaBtn));
  }
}
