/*
 * Runs a spinning horizontal list whose fling decides the result, then reveals an answer and a
 * random offer in a sliding drawer. The list calls back through FlingTimeListener: onFlingStart
 * grades the fling and hides any shown drawer, and onFlingTimeLeft snaps to the middle element
 * near the end and fills the drawer. Offers arrive over the event bus and replace the shared
 * offers list at any time. Drawer open and close lock and unlock list scrolling, and touch events
 * count drags to tell a tap from a full pull.
 */
package lt.solderel.android.akropolis;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import lt.solderel.android.akropolis.adapters.SlotAdapter;
import lt.solderel.android.akropolis.entities.Offer;
import lt.solderel.android.akropolis.events.BusProvider;
import lt.solderel.android.akropolis.events.EntertainmentLoadedEvent;
import lt.solderel.android.akropolis.view.FlingTimeListener;
import lt.solderel.android.akropolis.view.HorizontalListView;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.app.Activity;

public class EntertainmentFragment extends AkropolisFragment implements FlingTimeListener {

    private static final String TAG = "EntertainmentFragment";
    private SlotAdapter mAdapter;
    private HorizontalListView listView;
    private TextView panel, content;
    private SlidingDrawer offerView;
    private Animation appearAnimation, disappearAnimation, goInAnimation, goOutAnimation;
    /**
     * Milliseconds of snap-scroll time per pixel of distance, scaled by screen density; at density
     * 2 it is 10.
     */
    private float coef;
    /**
     * Indexed by the middle element's index, so it needs an entry for every index
     * getIndexOfMidElement can return, or an ArrayIndexOutOfBoundsException follows.
     */
    private String[] answers;
    private View contentPreview;
    private Random random;

    /**
     * Empty until an EntertainmentLoadedEvent arrives; while empty, spins show the answer but
     * never open an offer.
     */
    private List<Offer> offers;
    /**
     * Number of ACTION_MOVE events since the last ACTION_DOWN on the drawer; read and cleared when
     * the drawer opens.
     */
    private int movesWhileOpening = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Resources res = getResources();
        answers = res.getStringArray(R.array.entertainment_answer);
        random = new Random(System.currentTimeMillis());

        goInAnimation = AnimationUtils.loadAnimation(activity, R.anim.go_in);
        goOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.go_out);
        appearAnimation = AnimationUtils.loadAnimation(activity, R.anim.appear);
        disappearAnimation = AnimationUtils.loadAnimation(activity, R.anim.disappear);
        // Used as coef in onFlingTimeLeft.
        coef = 5.0f * res.getDisplayMetrics().density;

        mAdapter = new SlotAdapter(activity);
        // Placeholder text shown in the list before the first spin.
        mAdapter.setTemporaryString(res.getString(R.string.entertaiment_first_time));

        offers = new ArrayList<Offer>();

        // Registered from attach to detach rather than with the view, so offers loaded while no
        // view exists are still kept.
        BusProvider.register(this);
    }

    @Override
    public void onDetach() {
        BusProvider.unregister(this);
        super.onDetach();
    }

    @Subscribe
    public void onEntertainmentLoaded(EntertainmentLoadedEvent e) {
        Log.d(TAG, "EntertainmentFragment: onEntertainmentLoadedEvent.");
        // The list is swapped, not merged; the next finished spin picks from the new one.
        offers = e.offers;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.entertainment_main, container, false);

        contentPreview = v.findViewById(R.id.contentPreview);
        // Both the preview and the drawer stay hidden until a spin that is not too slow finishes.
        contentPreview.setVisibility(View.INVISIBLE);

        offerView = (SlidingDrawer) v.findViewById(R.id.offer);
        offerView.setVisibility(View.INVISIBLE);
        panel = (TextView) offerView.findViewById(R.id.panel);
        content = (TextView) offerView.findViewById(R.id.content);
        offerView.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
            @Override
            public void onDrawerClosed() {
                // Scrolling comes back only when the drawer is closed, pairing with the lock set
                // on open.
                listView.setScrollable(true);
            }
        });
        offerView.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
            @Override
            public void onDrawerOpened() {
                listView.setScrollable(false);
                // Fewer than 3 moves counts as a tap-open, otherwise as a dragged-open; for
                // example down plus 5 moves gives 5 and logs FullOffer.
                if (movesWhileOpening < 3) {
                    FlurryAgent.onEvent("ClickOffer");
                } else {
                    FlurryAgent.onEvent("FullOffer");
                }
                movesWhileOpening = 0;
            }
        });
        offerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    movesWhileOpening = 0;
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    movesWhileOpening++;
                }
                // Returning false leaves the touch to the drawer, which still slides normally.
                return false;
            }
        });


        listView = (HorizontalListView) v.findViewById(R.id.list);
        listView.setCyclic(true);
        listView.setAdapter(mAdapter);
        // Overwrites the text of any child views already present with the placeholder.
        for (int i = 0; i < listView.getChildCount(); i++) {
            TextView text = (TextView) listView.getChildAt(i).findViewById(R.id.text);
            text.setText(mAdapter.getTemporaryString());
        }
        listView.requestLayout();
        // Centring runs after a 10 ms delay, letting the layout requested just above take place
        // first.
        listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.scrollToMidElement(0);
            }
        }, 10);
        listView.setStoppable(false);
        // This fragment receives the fling start, time-left and end callbacks.
        listView.setFlingTimeLeftListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        // Tells the navigation fragment which title and tab to show for this screen.
        getMainActivity().getNav().getHandler().onChanged(
                getString(R.string.nav_entertainment),
                NavigationFragment.TAB_ENT
        );
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onFlingStart(int allTime) {
        // A fling lasting under 1500 ms is too slow: 1200 logs TurnLow and shows tooSlowString in
        // every visible item, 2000 logs TurnOk and clears the mode.
        if (allTime < 1500) {
            FlurryAgent.onEvent("TurnLow");
            mAdapter.setTooSlow(true);
            for (int i = 0; i < listView.getChildCount(); i++) {
                TextView text = (TextView) listView.getChildAt(i).findViewById(R.id.text);
                text.setText(mAdapter.tooSlowString);
            }
            listView.requestLayout();
        } else {
            FlurryAgent.onEvent("TurnOk");
            mAdapter.setTooSlow(false);
        }
        // Every new fling first closes and hides an offer still on screen, so each spin reveals a
        // fresh one.
        if (offerView.getVisibility() == View.VISIBLE) {
            offerView.close();
            offerView.startAnimation(goOutAnimation);
            offerView.setVisibility(View.INVISIBLE);

            contentPreview.startAnimation(disappearAnimation);
            contentPreview.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onFlingTimeLeft(int timeLeft) {
        // Acts once less than 150 ms of fling remain; for distance -40 and coef 10 the snap takes
        // 800 + 40 * 10 = 1200 ms.
        if (timeLeft < 150) {
            int distance = listView.distanceToMidElement();
            if (distance != 0) {
                int time = (int) (800 + Math.abs(distance) * coef);
                listView.scrollBy(distance, time);
            }
            // A too-slow spin gets no offer and no answer.
            if (!mAdapter.isTooSlow()) {
                // The visibility check keeps the offer from being picked again if this callback
                // fires more than once in a fling.
                if (offerView.getVisibility() != View.VISIBLE && offers.size() > 0) {
                    // Each offer has equal chance of being picked.
                    Offer offer = offers.get(random.nextInt(offers.size()));
                    content.setText(offer.getText());

                    offerView.startAnimation(goInAnimation);
                    offerView.setVisibility(View.VISIBLE);

                    contentPreview.startAnimation(appearAnimation);
                    contentPreview.setVisibility(View.VISIBLE);
                }
                // The answer follows the middle element even when the drawer was already visible.
                panel.setText(answers[listView.getIndexOfMidElement()]);
            }
        }
    }

    /**
     * Nothing is needed here because all work is done in the time-left callback.
     */
    @Override
    public void onFlingEnd() {
    }
}
