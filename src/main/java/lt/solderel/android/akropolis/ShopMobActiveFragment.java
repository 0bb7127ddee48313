/*
 * Shows one active ShopMob, built on ShopMobFragment. It inflates the layout and keeps the
 * inflater, toolbar button and share button for the base class. Each ActiveShopMobEvent fills in
 * the banner image, token, remaining time and terms, then restarts a once-a-second timer that
 * refreshes the remaining time. An available ShopMob gets the active toolbar and sharing; any
 * other gets the end toolbar. The toolbar button switches between the banner and the code view,
 * and the base class's bus registration means events arrive only while the fragment is resumed.
 */
package lt.solderel.android.akropolis;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.github.ignition.core.widgets.RemoteImageView;
import com.squareup.otto.Subscribe;

import java.util.Timer;
import java.util.TimerTask;

import lt.solderel.android.akropolis.events.ActiveShopMobEvent;
import lt.solderel.android.akropolis.util.ViewHelper;

import org.holoeverywhere.FontLoader;
import org.holoeverywhere.LayoutInflater;

public class ShopMobActiveFragment extends ShopMobFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.shopmob_active_main, container, false);

        // Kept for setupSharing, which inflates the share dialog with it.
        this.inflater = inflater;

        toolbarBtn = ViewHelper.findButton(v, R.id.toolbar_btn);
        shareBtn = ViewHelper.findImageButton(v, R.id.share_btn);

        return v;
    }

    @Subscribe
    public void onActiveShopMobEvent(ActiveShopMobEvent e) {
        // Stored in the inherited field so the timer task and the base class's share methods use
        // the latest ShopMob.
        shopMob = e.shopMob;
        final View v = getView();
        RemoteImageView image = (RemoteImageView) v.findViewById(R.id.banner);
        // The URL comes from a format string with the photo id and the card width in pixels, so
        // the requested image matches the card's size.
        image.setImageUrl(getString(R.string.api_photo, shopMob.getPhotoId(), getResources().getDimensionPixelSize(R.dimen.shopmob_card_width)));
        image.loadImage();


        TextView code = ViewHelper.findTextView(v, R.id.code);
        code.setText(shopMob.getToken());
        FontLoader.apply(code, R.raw.roboto_condensed_bold);

        // Filled here once, at once. The timer below keeps it current.
        ViewHelper.findTextView(v, R.id.timer).setText(shopMob.getTimeRemaining());

        // The terms line is the full time string, a space, and then the terms text.
        ViewHelper.findTextView(v, R.id.terms).setText(shopMob.getFullTimeString() + " " + shopMob.getTerms());

        showBanner(v);

        // Refreshes the remaining time every 1000 ms, starting at once. The update is posted to
        // the UI thread because views may only be touched there. The next event and
        // ShopMobFragment.onPause cancel the timer with its thread.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                getMainActivity().runOnUiThread(
                        new Runnable() {
                            public void run() {
                                ViewHelper.findTextView(getView(), R.id.timer).setText(shopMob.getTimeRemaining());
                            }
                        }
                );
            }
        }, 0, 1000);

        // Only an available ShopMob gets the active toolbar and a share button wired through
        // setupSharing; otherwise the end toolbar replaces it.
        if(shopMob.isAvailable()) {
            ViewHelper.findLinearLayout(getView(), R.id.active_toolbar).setVisibility(
                    View.VISIBLE);

            ViewHelper.findLinearLayout(getView(), R.id.active_toolbar_end).setVisibility(
                    View.GONE);

            setupSharing();
        }
        else {
            ViewHelper.findLinearLayout(getView(), R.id.active_toolbar).setVisibility(
                    View.GONE);

            ViewHelper.findLinearLayout(getView(), R.id.active_toolbar_end).setVisibility(
                    View.VISIBLE);
        }
    }

    /**
     * Shows the banner side and sets the toolbar button to "use". Its click logs "Naudoti" and
     * calls showCode, and showCode sets the button back to call this method, so each click flips
     * the view and rebinds the button.
     */
    private void showBanner(final View v) {
        ViewHelper.hide(v, R.id.banner_back);
        ViewHelper.show(v, R.id.banner_container);

        toolbarBtn.setText(getString(R.string.shopmob_use));
        toolbarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgent.onEvent("Naudoti");
                showCode(v);
            }
        });
    }

    private void showCode(final View v) {
        ViewHelper.show(v, R.id.banner_back);
        ViewHelper.hide(v, R.id.banner_container);

        toolbarBtn.setText(getString(R.string.shopmob_close));
        toolbarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBanner(v);
            }
        });
    }
}
