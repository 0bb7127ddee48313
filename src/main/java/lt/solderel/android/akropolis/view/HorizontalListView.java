package lt.solderel.android.akropolis.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;

/**
 * A list whose items are laid out left to right and scrolled by drag and fling. When cyclic, the
 * positions wrap around, so it spins endlessly like a wheel. A fling reports its whole time, the
 * time left on every frame and its end to the FlingTimeListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private static final int FRAME_DELAY = 16;

    private ListAdapter adapter;
    private final LinkedList<View> recycled = new LinkedList<View>();
    private final Scroller scroller = new Scroller(getContext());
    private final GestureDetector detector;
    private FlingTimeListener listener;

    private boolean cyclic = false;
    private boolean scrollable = true;
    private boolean stoppable = true;

    /**
     * The item at firstPosition starts at offset. Children hold the items from there on that are
     * on screen. When cyclic, firstPosition is not wrapped; wrap() turns it into an adapter
     * position.
     */
    private int firstPosition = 0;
    private int offset = 0;
    private int lastScrollerX;
    private int pendingMid = -1;

    /** True from a fling until its motion (with any scrollBy started meanwhile) ends. */
    private boolean flinging;
    /** True while the scroller still runs the fling itself; only then is time left reported. */
    private boolean timing;

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                stop();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                getParent().requestDisallowInterceptTouchEvent(true);
                scrollItems((int) distanceX);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                fling((int) -velocityX);
                return true;
            }
        });
    }

    /** Runs the scroller one frame at a time until it finishes. */
    private final Runnable animation = new Runnable() {
        @Override
        public void run() {
            scroller.computeScrollOffset();
            int x = scroller.getCurrX();
            scrollItems(x - lastScrollerX);
            lastScrollerX = x;
            if (timing && listener != null) {
                // The listener may start a scrollBy here, which takes over from the fling.
                listener.onFlingTimeLeft(scroller.isFinished()
                        ? 0 : Math.max(scroller.getDuration() - scroller.timePassed(), 0));
            }
            if (scroller.isFinished()) {
                stop();
            } else {
                nextFrame();
            }
        }
    };

    private void nextFrame() {
        removeCallbacks(animation);
        postDelayed(animation, FRAME_DELAY);
    }

    private void fling(int velocity) {
        lastScrollerX = 0;
        scroller.fling(0, 0, velocity, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
        flinging = timing = true;
        if (listener != null) {
            listener.onFlingStart(scroller.getDuration());
        }
        nextFrame();
    }

    /** Stops any motion; a fling in progress reports its end. */
    private void stop() {
        scroller.forceFinished(true);
        removeCallbacks(animation);
        if (flinging) {
            flinging = timing = false;
            if (listener != null) {
                listener.onFlingEnd();
            }
        }
    }

    /**
     * Scrolls the items by distance pixels (positive moves them left) over duration ms. This
     * replaces View.scrollBy. During a fling it takes over from it, and the fling's end is
     * reported when this scroll ends.
     */
    @Override
    public void scrollBy(int distance, int duration) {
        lastScrollerX = 0;
        scroller.startScroll(0, 0, distance, 0, duration);
        timing = false;
        nextFrame();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touches pass through while scrolling is off or while a motion that may not be stopped runs.
        if (!scrollable || (!stoppable && !scroller.isFinished())) {
            return false;
        }
        return detector.onTouchEvent(e);
    }

    /** Signed distance from the view's centre to the centre of the item under it. */
    public int distanceToMidElement() {
        View mid = getChildAt(midChild());
        return mid == null ? 0 : (mid.getLeft() + mid.getRight()) / 2 - getWidth() / 2;
    }

    /** Adapter position of the item under the view's centre. */
    public int getIndexOfMidElement() {
        return wrap(firstPosition + Math.max(midChild(), 0));
    }

    private int midChild() {
        int i = 0;
        while (i < getChildCount() - 1 && getChildAt(i).getRight() <= getWidth() / 2) {
            i++;
        }
        return getChildCount() == 0 ? -1 : i;
    }

    /** Puts the item at index in the middle at once. Before the first layout it waits for it. */
    public void scrollToMidElement(int index) {
        if (getWidth() == 0) {
            pendingMid = index;
            return;
        }
        while (getChildCount() > 0) {
            recycle(0);
        }
        firstPosition = index;
        offset = (getWidth() - addItem(index, 0).getMeasuredWidth()) / 2;
        layoutItems();
    }

    private void scrollItems(int dx) {
        offset -= dx;
        layoutItems();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        for (int i = 0; i < getChildCount(); i++) {
            measureItem(getChildAt(i));
        }
        if (pendingMid >= 0) {
            int index = pendingMid;
            pendingMid = -1;
            scrollToMidElement(index);
        } else {
            layoutItems();
        }
    }

    /**
     * Recycles the children that left the screen, adds the items that came into view on either
     * side (dropping at once one that lands wholly off screen), and places them left to right.
     */
    private void layoutItems() {
        if (adapter == null || adapter.getCount() == 0) {
            removeAllViewsInLayout();
            return;
        }
        int width = getWidth();
        View c;
        while (getChildCount() > 0 && offset + (c = getChildAt(0)).getMeasuredWidth() <= 0) {
            offset += c.getMeasuredWidth();
            firstPosition++;
            recycle(0);
        }
        int right = offset;
        for (int i = 0; i < getChildCount(); i++) {
            right += getChildAt(i).getMeasuredWidth();
        }
        while (getChildCount() > 0 && right - (c = getChildAt(getChildCount() - 1)).getMeasuredWidth() >= width) {
            right -= c.getMeasuredWidth();
            recycle(getChildCount() - 1);
        }
        int w = 1;
        while (w > 0 && offset > 0 && exists(firstPosition - 1)) {
            w = addItem(--firstPosition, 0).getMeasuredWidth();
            offset -= w;
            if (getChildCount() == 1 && offset >= width) {
                right = offset;
                recycle(0);
            }
        }
        w = 1;
        while (w > 0 && right < width && exists(firstPosition + getChildCount())) {
            w = addItem(firstPosition + getChildCount(), -1).getMeasuredWidth();
            right += w;
            if (getChildCount() == 1 && right <= 0) {
                offset = right;
                firstPosition++;
                recycle(0);
            }
        }
        int left = offset;
        for (int i = 0; i < getChildCount(); i++) {
            c = getChildAt(i);
            c.layout(left, 0, left + c.getMeasuredWidth(), c.getMeasuredHeight());
            left += c.getMeasuredWidth();
        }
        invalidate();
    }

    private boolean exists(int position) {
        return cyclic || (position >= 0 && position < adapter.getCount());
    }

    private int wrap(int position) {
        int count = adapter.getCount();
        return cyclic ? (position % count + count) % count : position;
    }

    private View addItem(int position, int index) {
        View v = adapter.getView(wrap(position), recycled.poll(), this);
        LayoutParams lp = v.getLayoutParams();
        if (lp == null) {
            lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        }
        addViewInLayout(v, index, lp, true);
        measureItem(v);
        return v;
    }

    private void measureItem(View v) {
        LayoutParams lp = v.getLayoutParams();
        v.measure(getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), 0, lp.width),
                getChildMeasureSpec(MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY), 0, lp.height));
    }

    private void recycle(int index) {
        View v = getChildAt(index);
        removeViewInLayout(v);
        recycled.offer(v);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        removeAllViewsInLayout();
        recycled.clear();
        firstPosition = 0;
        offset = 0;
        requestLayout();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
        scrollToMidElement(position);
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }

    /** While false, touches neither drag nor fling the items. */
    public void setScrollable(boolean scrollable) {
        this.scrollable = scrollable;
    }

    /** Whether a touch stops a running fling or scroll. If not, touches are ignored until it ends. */
    public void setStoppable(boolean stoppable) {
        this.stoppable = stoppable;
    }

    public void setFlingTimeLeftListener(FlingTimeListener listener) {
        this.listener = listener;
    }
}
