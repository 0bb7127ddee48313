/*
 * Base for ShopMob screens. Once the activity exists, it sets the navigation bar to the ShopMob
 * title with the settings tab selected and a close icon that logs and returns to settings. It
 * registers on the event bus while resumed and, on pause, cancels any timer a subclass started.
 * setupSharing binds the share button to a dialog offering Facebook or email; both build the share
 * link from the ShopMob id. Subclasses must set inflater, shareBtn and shopMob before sharing is
 * used.
 */
package lt.solderel.android.akropolis;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.flurry.android.FlurryAgent;

import java.util.Timer;

import lt.solderel.android.akropolis.entities.ShopMob;
import lt.solderel.android.akropolis.events.BusProvider;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;

public class ShopMobFragment extends AkropolisFragment {

    protected ShopMob shopMob;
    protected Timer timer;
    protected Button toolbarBtn;
    protected LayoutInflater inflater;
    protected ImageButton shareBtn;

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Uses the int icon variant with TAB_SETTINGS. setSelectedTab logs "Settings" only when
        // the settings button was pressed to get here.
        getMainActivity().getNav().getHandler().onChanged(
                getString(R.string.nav_shopmob),
                NavigationFragment.TAB_SETTINGS,
                R.drawable.nav_action_btn_icon_close,
                new Runnable() {
                    @Override
                    public void run() {
                        FlurryAgent.onEvent("CloseShopMob");
                        getMainActivity().showSettings();
                    }
                }
        );
    }

    @Override
    public void onResume() {
        BusProvider.register(this);
        super.onResume();
    }

    @Override
    public void onPause() {
        BusProvider.unregister(this);
        // Stops the subclass's refresh timer so it no longer posts updates once the fragment is
        // paused.
        if (timer != null) {
            timer.cancel();
        }
        super.onPause();
    }

    /**
     * The dialog is built anew on each click, so each share option's listener holds the dialog it
     * must dismiss.
     */
    protected void setupSharing() {
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View btn) {
                FlurryAgent.onEvent("ShopMobShare");

                View v = inflater.inflate(R.layout.shopmob_share_dialog);
                final AlertDialog d = new AlertDialog.Builder(getMainActivity(), 1)
                        .setView(v)
                        .setNegativeButton(R.string.shopmob_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FlurryAgent.onEvent("ShopMobAtsaukti");
                                dialog.dismiss();
                            }
                        }).create();

                // Each option dismisses the dialog before starting its share, so the dialog does
                // not stay behind the next screen.
                v.findViewById(R.id.share_facebook).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlurryAgent.onEvent("ShopMobFB");
                        d.dismiss();
                        shareFacebook();
                    }
                });

                v.findViewById(R.id.share_email).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlurryAgent.onEvent("ShopMobEmail");
                        d.dismiss();
                        shareEmail();
                    }
                });

                d.show();
            }
        });

    }

    /**
     * Opens a Facebook feed dialog whose only parameter is the link built from the ShopMob id.
     * Errors and cancellation show nothing.
     */
    private void shareFacebook() {
        Bundle params = new Bundle();
        params.putString("link", getString(R.string.shopmob_share_url, shopMob.getId()));
        Facebook fb = new Facebook(getString(R.string.facebook_app_id));
        fb.dialog(getMainActivity(), "feed", params, new Facebook.DialogListener() {
            @Override
            public void onFacebookError(FacebookError e) {

            }

            @Override
            public void onError(DialogError e) {

            }

            @Override
            public void onComplete(Bundle values) {
                // A toast is shown only when the returned bundle carries a post_id.
                if (values.get("post_id") != null) {
                    Toast.makeText(getMainActivity(), R.string.shopmob_share_facebook_success, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onCancel() {

            }
        });
    }

    /**
     * Sends the share link through any app that handles ACTION_SEND with type text/html.
     */
    private void shareEmail() {
        String url = getString(R.string.shopmob_share_url, shopMob.getId());

        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.shopmob_share_email_subject));

        // The literal LINK in the content string is replaced by the share URL, and Html.fromHtml
        // turns the result into styled text for the body.
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml(getString(R.string.shopmob_share_email_content).replace("LINK", url)));

        emailIntent.setType("text/html");

        startActivity(emailIntent);
    }
}
