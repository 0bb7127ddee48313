/*
 * Builds the navigation bar, which has a title block (title text, one action button shown as an
 * icon or as text, and an upper toggle) over a button block of tab buttons (cart, map,
 * entertainment, settings, lower toggle). Host screens drive it through the Handler from
 * getHandler: each onChanged sets the title, picks which action button shows and stores the
 * Runnable both action buttons run, and all but one also mark a tab selected. Tab clicks call the
 * matching MainActivity method and then toggle, which slides the title block off by its own width
 * or back to zero offset. titleVisible records which of those states applies, and the shared
 * animator listener reads it to switch the block's visibility at the start and end of each slide.
 * Between onResume and onPause the fragment listens on the event bus, where ShopMob events change
 * the settings button's look.
 */
package lt.solderel.android.akropolis;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;

import com.flurry.android.FlurryAgent;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;
import com.squareup.otto.Subscribe;

import lt.solderel.android.akropolis.events.ActiveShopMobEvent;
import lt.solderel.android.akropolis.events.BusProvider;
import lt.solderel.android.akropolis.events.NoShopMobEvent;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Fragment;
import org.holoeverywhere.widget.LinearLayout;
import org.holoeverywhere.widget.TextView;

public class NavigationFragment extends Fragment {

    /**
     * Tab ids understood by setSelectedTab; any other value falls through to the cart button.
     */
    public static final int TAB_CART = 1;
    public static final int TAB_MAP = 2;
    public static final int TAB_ENT = 3;
    public static final int TAB_SETTINGS = 4;
    /**
     * Static, so it is shared by every instance. A settings click sets it, and
     * setSelectedTab(TAB_SETTINGS) clears it while logging "Settings". The event is therefore
     * logged once per press and not when a screen merely reports the settings tab.
     */
    public static boolean settingsPressed = false;
    private static final String TAG = "NavigationFragment";

    public interface Navigatable {
        public boolean onBackPressed();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    /**
     * Set to true only at the end of onCreateView and back to false in onPause, so isLoaded reads
     * true only from view creation until the next pause.
     */
    boolean loaded = false;

    private MainActivity activity;

    private Button actionTextBtn;
    private ImageButton actionIconBtn;

    private LinearLayout titleBlock;
    private LinearLayout buttonBlock;
    private View lowerToggle;

    /**
     * The one tab view shown as selected. Both the click listener and setSelectedTab deselect it
     * before selecting another, so at most one tab appears selected.
     */
    private View currentActiveTabBtn;
    private ImageButton settingsBtn;

    private TextView titleText;

    /**
     * Resets both toggles and hides the title block at once, without animation. titleVisible is
     * left unchanged.
     */
    public void fixToolbar() {
        lowerToggle.setSelected(false);
        upperToggle.setSelected(true);
        titleBlock.setVisibility(View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "OnCreateView.");
        // The cast requires the host activity to be MainActivity, because tab clicks call its
        // showCart, showMap, showEntertainment and showSettings.
        activity = (MainActivity) getActivity();
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.navigation, container, false);

        titleText = (TextView) v.findViewById(R.id.nav_title_text);

        titleBlock = (LinearLayout) v.findViewById(R.id.nav_title);
        buttonBlock = (LinearLayout) v.findViewById(R.id.nav_buttons);

        // The action buttons and the upper toggle are looked up inside titleBlock, and the
        // settings button and lower toggle inside buttonBlock, so the layout must nest them that
        // way.
        actionIconBtn = (ImageButton) titleBlock.findViewById(R.id.nav_action_icon_btn);
        actionTextBtn = (Button) titleBlock.findViewById(R.id.nav_action_text_btn);

        settingsBtn = (ImageButton) buttonBlock.findViewById(R.id.show_settings_btn);

        upperToggle = titleBlock.findViewById(R.id.toggle_navigation_btn_upper);
        lowerToggle = buttonBlock.findViewById(R.id.toggle_navigation_btn_lower);

        v.findViewById(R.id.show_cart_btn).setOnClickListener(onTabClickListener);
        v.findViewById(R.id.show_entertainment_btn).setOnClickListener(onTabClickListener);
        v.findViewById(R.id.show_map_btn).setOnClickListener(onTabClickListener);
        v.findViewById(R.id.show_settings_btn).setOnClickListener(onTabClickListener);
        // The toggles share the tab listener, whose id check keeps them from becoming the selected
        // tab.
        v.findViewById(R.id.toggle_navigation_btn_lower).setOnClickListener(onTabClickListener);
        v.findViewById(R.id.toggle_navigation_btn_upper).setOnClickListener(onTabClickListener);

        // One listener serves both action buttons and reads actionBtnListener only when clicked. A
        // later onChanged therefore swaps the action without rebinding, and a null action makes
        // the click do nothing.
        View.OnClickListener btnListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionBtnListener != null) {
                    actionBtnListener.run();
                }
            }
        };

        actionIconBtn.setOnClickListener(btnListener);
        actionTextBtn.setOnClickListener(btnListener);


        loaded = true;

        return v;
    }

    /**
     * Replaced by every Handler.onChanged call; the two-argument variant sets it to null.
     */
    private Runnable actionBtnListener = null;

    private View.OnClickListener onTabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Only real tabs take the selection; the two toggle buttons skip this block.
            if (v.getId() != R.id.toggle_navigation_btn_lower && v.getId() != R.id.toggle_navigation_btn_upper) {
                if (currentActiveTabBtn != null) {
                    currentActiveTabBtn.setSelected(false);
                }

                v.setSelected(true);
                currentActiveTabBtn = v;
            }

            // Each tab shows its screen and then toggles the title block. Settings sets the static
            // flag first, so the settings tab that is later reported through setSelectedTab logs
            // its event once.
            switch (v.getId()) {
                case R.id.show_cart_btn:
                    activity.showCart();
                    toggle();
                    break;
                case R.id.show_map_btn:
                    activity.showMap();
                    toggle();
                    break;
                case R.id.show_entertainment_btn:
                    activity.showEntertainment();
                    toggle();
                    break;
                case R.id.show_settings_btn:
                    settingsPressed = true;
                    activity.showSettings();
                    toggle();
                    break;
                case R.id.toggle_navigation_btn_upper:
                case R.id.toggle_navigation_btn_lower:
                    toggle();
                    break;
            }
        }
    };

    /**
     * True while the title block sits at zero offset. toggle, getSlideInButtonsAnimator and the
     * three-argument onChanged change it.
     */
    private boolean titleVisible = true;

    @Override
    public void onResume() {
        Log.d(TAG, "OnResume.");
        // The bus delivers onActiveShopMob and onNoShopMob only between this registration and the
        // unregister in onPause.
        BusProvider.register(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        loaded = false;
        Log.d(TAG, "OnPause.");
        BusProvider.unregister(this);
        super.onPause();
    }

    @Subscribe
    public void onActiveShopMob(ActiveShopMobEvent e) {

        // An active ShopMob turns the settings button into a ShopMob button. onNoShopMob below
        // restores the settings background and icon.
        settingsBtn.setBackgroundResource(R.drawable.nav_shopmob_btn_bg);
        settingsBtn.setImageResource(R.drawable.nav_icon_shopmob);
    }

    @Subscribe
    public void onNoShopMob(NoShopMobEvent e) {

        settingsBtn.setBackgroundResource(R.drawable.nav_btn_bg);
        settingsBtn.setImageResource(R.drawable.nav_icon_settings);
    }

    public void setTitle(String newTitle) {
        titleText.setText(newTitle);
    }

    /**
     * The contract host screens use to set the title, the action button and the selected tab, and
     * to get the slide animators for the two blocks.
     */
    public interface Handler {
        void onChanged(String newTitle, int tabId, int buttonIconDrawableId, Runnable onClickListener);

        void onChanged(String newTitle, int tabId, Drawable buttonIconDrawable, Runnable onClickListener);

        void onChanged(String newTitle, int buttonIconDrawableId, Runnable onClickListener);

        void onChanged(String newTitle, int tabId, String buttonText, Runnable onClickListener);

        void onChanged(String newTitle, int tabId);

        Animator getSlideInButtonsAnimator();

        Animator getSlideOutButtonsAnimator();

        void hideButtons();
    }

    /**
     * Each onChanged returns early while titleText is still null, which is the case before
     * onCreateView has run, so calls made that early are dropped and not queued.
     */
    private Handler handler = new Handler() {

        public void onChanged(String newTitle, int tabId, int buttonIconDrawableId, Runnable onClickListener) {

            if (titleText == null) {
                return;
            }

            setTitle(newTitle);

            actionIconBtn.setImageResource(buttonIconDrawableId);
            actionIconBtn.setVisibility(View.VISIBLE);
            actionTextBtn.setVisibility(View.GONE);
            actionBtnListener = onClickListener;
            setSelectedTab(tabId);
        }

        public void onChanged(String newTitle, int tabId, Drawable buttonIconDrawable, Runnable onClickListener) {

            if (titleText == null) {
                return;
            }

            setTitle(newTitle);

            actionIconBtn.setImageDrawable(buttonIconDrawable);
            actionIconBtn.setVisibility(View.VISIBLE);
            actionTextBtn.setVisibility(View.GONE);
            actionBtnListener = onClickListener;
            setSelectedTab(tabId);
        }

        // Unlike the other variants, this one leaves the selected tab as it is. If the title block
        // is hidden, it slides it back with the same 300 ms animation and the same order of steps
        // as toggle.
        public void onChanged(String newTitle, int buttonIconDrawableId, Runnable onClickListener) {

            if (titleText == null) {
                return;
            }

            setTitle(newTitle);

            actionIconBtn.setImageResource(buttonIconDrawableId);
            actionIconBtn.setVisibility(View.VISIBLE);
            actionTextBtn.setVisibility(View.GONE);
            actionBtnListener = onClickListener;

            if (titleVisible == false) {
                Animator showAnimator = ObjectAnimator.ofFloat(titleBlock, "translationX", 0);
                showAnimator.setDuration(300);
                showAnimator.addListener(toggleAnimatorListener);
                showAnimator.start();

                lowerToggle.setSelected(false);
                titleVisible = true;
            }
        }

        public void onChanged(String newTitle, int tabId, String buttonText, Runnable onClickListener) {

            if (titleText == null) {
                return;
            }

            setTitle(newTitle);

            actionIconBtn.setVisibility(View.GONE);
            actionTextBtn.setVisibility(View.VISIBLE);
            actionTextBtn.setText(buttonText);
            actionBtnListener = onClickListener;
            setSelectedTab(tabId);
        }

        public void onChanged(String newTitle, int tabId) {

            if (titleText == null) {
                return;
            }

            setTitle(newTitle);

            actionIconBtn.setVisibility(View.GONE);
            actionTextBtn.setVisibility(View.GONE);
            actionBtnListener = null;
            setSelectedTab(tabId);
        }


        // Makes the title block visible but parks it one width to the right, with a width of 480
        // meaning translationX 480, and marks it hidden. It then returns an unstarted 200 ms
        // animator that brings buttonBlock back to zero offset. The caller must start it.
        public Animator getSlideInButtonsAnimator() {
            titleBlock.setVisibility(View.VISIBLE);
            ViewHelper.setTranslationX(titleBlock, titleBlock.getWidth());
            titleVisible = false;

            Animator slideIn = ObjectAnimator.ofFloat(buttonBlock, "translationX", 0);
            slideIn.setDuration(200);
            slideIn.setInterpolator(new AccelerateInterpolator(1));

            return slideIn;
        }

        // If the title is hidden, it is made GONE first. Both blocks then move left by their own
        // widths, so a width of 480 becomes -480. The returned set is not started.
        public Animator getSlideOutButtonsAnimator() {
            if(titleVisible == false) {
                titleBlock.setVisibility(View.GONE);
            }
            AnimatorSet out = new AnimatorSet();
            out.playTogether(
                    ObjectAnimator.ofFloat(buttonBlock, "translationX", buttonBlock.getWidth() * -1),
                    ObjectAnimator.ofFloat(titleBlock, "translationX", titleBlock.getWidth() * -1)
            );
            out.setDuration(200);
            out.setInterpolator(new DecelerateInterpolator(1));

            return out;
        }

        // Works without animation. It hides the title and pushes buttonBlock left by the whole
        // screen width in pixels, so a 720 px screen gives translationX -720.
        public void hideButtons() {
            titleBlock.setVisibility(View.GONE);
            ViewHelper.setTranslationX(buttonBlock, getResources().getDisplayMetrics().widthPixels * -1);
        }
    };

    public Handler getHandler() {
        return handler;
    }

    /**
     * Maps a tab id to its button and logs a Flurry event for it, then moves the selection as the
     * click listener does. It needs the fragment's view to exist, because it looks the buttons up
     * through getView.
     */
    private void setSelectedTab(int tabId) {
        View tabBtn;

        switch (tabId) {
            case TAB_CART:
                FlurryAgent.onEvent("Cart");
                tabBtn = getView().findViewById(R.id.show_cart_btn);
                break;
            case TAB_MAP:
                FlurryAgent.onEvent("Maps");
                tabBtn = getView().findViewById(R.id.show_map_btn);
                break;
            case TAB_ENT:
                FlurryAgent.onEvent("Sprendikas");
                tabBtn = getView().findViewById(R.id.show_entertainment_btn);
                break;
            case TAB_SETTINGS:
                if (settingsPressed) {
                    FlurryAgent.onEvent("Settings");
                    settingsPressed = false;
                }

                tabBtn = getView().findViewById(R.id.show_settings_btn);
                break;
            default:
                tabBtn = getView().findViewById(R.id.show_cart_btn);
                break;
        }

        if (currentActiveTabBtn != null) {
            currentActiveTabBtn.setSelected(false);
        }

        tabBtn.setSelected(true);
        currentActiveTabBtn = tabBtn;
    }

    private View upperToggle;

    /**
     * Flips the title block between offset 0 and one width to the right, over 300 ms. The flag is
     * changed after start(), and start() reports the start to listeners when a delay-free
     * animation begins. A show therefore begins while the flag is still false, so the block is
     * made VISIBLE. onAnimationEnd, which runs later, sees the new value, so a hide ends with the
     * block GONE.
     */
    private void toggle() {
        if (titleVisible) {
            Animator hideAnimator = ObjectAnimator.ofFloat(titleBlock, "translationX", titleBlock.getWidth());
            hideAnimator.setDuration(300);
            hideAnimator.addListener(toggleAnimatorListener);
            hideAnimator.start();

            lowerToggle.setSelected(true);
            titleVisible = false;
        } else {
            Animator showAnimator = ObjectAnimator.ofFloat(titleBlock, "translationX", 0);
            showAnimator.setDuration(300);
            showAnimator.addListener(toggleAnimatorListener);
            showAnimator.start();

            lowerToggle.setSelected(false);
            titleVisible = true;
        }
    }

    /**
     * Shared by every slide of the title block. It keeps the upper toggle selected while a slide
     * runs and uses titleVisible to decide whether the block must be shown at the start or removed
     * at the end.
     */
    private Animator.AnimatorListener toggleAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            upperToggle.setSelected(true);
            if (!titleVisible) {
                titleBlock.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            upperToggle.setSelected(false);
            if (!titleVisible) {
                titleBlock.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
        }
    };
}
