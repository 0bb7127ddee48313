/*
 * Shows an upcoming shop mob and lets the user set a reminder for it. onCreateView keeps the
 * toolbar and share buttons, and the card is filled only when an ActiveShopMobEvent arrives
 * through the Otto bus, so the layout must exist by then. The toolbar button opens a dialog with
 * three choices. Each choice schedules a wake-up alarm that broadcasts to ShopMobReminder at the
 * start time or at a fixed offset before it.
 */
package lt.solderel.android.akropolis;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.github.ignition.core.widgets.RemoteImageView;
import com.squareup.otto.Subscribe;

import lt.solderel.android.akropolis.events.ActiveShopMobEvent;
import lt.solderel.android.akropolis.util.ViewHelper;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.AlertDialog;
import org.holoeverywhere.widget.Button;

/**
 * This is fragment to show future shop moba.
 * 
 */
public class ShopMobFutureFragment extends ShopMobFragment {
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.shopmob_future_main, container, false);
        this.inflater = inflater;
        // These button references are used by onActiveShopMobEvent, which therefore relies on this
        // method having run first.
        toolbarBtn = ViewHelper.findButton(v, R.id.toolbar_btn);
        shareBtn = ViewHelper.findImageButton(v, R.id.share_btn);
        return v;
    }
    
    
    /**
     * Schedules a broadcast carrying the reminder text for millis, a wall-clock time in epoch
     * milliseconds; RTC_WAKEUP wakes the device if it is asleep.
     */
    private void setNotification(long millis) {
        Intent i = new Intent(getMainActivity(), ShopMobReminder.class);
        i.putExtra("message", getString(R.string.shopmob_reminder_remind));
        // Request code 0 with an intent for the same receiver gives an equal PendingIntent on
        // every call, and AlarmManager cancels an earlier alarm for an equal PendingIntent, so a
        // newly chosen reminder replaces the previous one.
        PendingIntent pi = PendingIntent.getBroadcast(getMainActivity(), 0, i, 0);
        final AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, millis, pi);
    }
    
    @Subscribe
    public void onActiveShopMobEvent(ActiveShopMobEvent e) {
        Log.d("ShopMobFutureFragment", "onActiveShopMobEvent.");
        // The event's shop mob is stored in the inherited field before the view is filled from it.
        shopMob = e.shopMob;
        View v = getView();
        
        RemoteImageView image = (RemoteImageView) v.findViewById(R.id.banner);
        // The photo URL comes from a string resource formatted with the photo id and the card
        // width in pixels.
        image.setImageUrl(getString(R.string.api_photo, shopMob.getPhotoId(), 
                getResources().getDimensionPixelSize(R.dimen.shopmob_card_width)));
        image.loadImage();
        
        String startDate = shopMob.getStartDateString(getMainActivity());
        String startTime = shopMob.getStartTimeString();
        ViewHelper.findTextView(v, R.id.start_time).setText(startDate + " " + startTime);
        ViewHelper.findTextView(v, R.id.duration).setText(shopMob.getDurationString());
        
        // Made visible once they hold this shop mob's data.
        ViewHelper.show(v, R.id.future_time_container);
        ViewHelper.show(v, R.id.banner_container);
        
        // Captured as a final local so that every reminder handler below uses this event's start
        // time, in epoch milliseconds.
        final long start = shopMob.getStartTime().getMillis();
        toolbarBtn.setText(getString(R.string.shopmob_remind));
        toolbarBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View reminderView = View.inflate(getMainActivity(), R.layout.shopmob_reminder_dialog, null);
                final AlertDialog ad = new AlertDialog.Builder(getMainActivity(), 1).
                        setView(reminderView)
                        .setNegativeButton(R.string.shopmob_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                ad.show();
                // The buttons belong to reminderView, the layout inflated above, so they are
                // looked up on it directly; each one schedules its alarm and then closes the
                // dialog.
                Button remindAtStart = (Button) reminderView.findViewById(R.id.remind_at_start);
                remindAtStart.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        setNotification(start);
                        ad.dismiss();
                    }
                });
                Button remind15minsBefore = (Button) reminderView.findViewById(R.id.remind_15min_before);
                // Example: a start at 18:00 gives an alarm at 17:45, which is 900000 ms earlier.
                remind15minsBefore.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // 15 minutes in milliseconds
                        setNotification(start - 900000L);
                        ad.dismiss();
                    }
                });
                Button remind1hBefore = (Button) reminderView.findViewById(R.id.remind_1h_before);
                // Example: a start at 18:00 gives an alarm at 17:00, which is 3600000 ms earlier.
                remind1hBefore.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // 1 hour in milliseconds
                        setNotification(start - 3600000L);
                        ad.dismiss();
                    }
                });
            }
        });
        setupSharing();
    }
}
