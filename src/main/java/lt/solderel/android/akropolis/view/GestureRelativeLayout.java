/*
 * Swipe-to-act row layout. A horizontal drag slides the main view aside and widens the left or
 * right gesture frame behind it. Crossing an action threshold toggles that side's completion and
 * fires an intermediate callback. On release, the views animate back and the complete callback
 * fires if the drag ended past the threshold. The same touch handling also reports taps and long
 * presses. It expects children with the ids gesture_left, gesture_right and main_view, and each
 * gesture frame's first child serves as its icon.
 */
package lt.solderel.android.akropolis.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.ViewHelper;

import lt.solderel.android.akropolis.R;

public class GestureRelativeLayout extends RelativeLayout {
    /**
     * True from ACTION_DOWN until the first move that is more horizontal than vertical, which
     * starts the gesture.
     */
    private boolean initialMove;
    /**
     * Set by startGesture; only a touch that started a gesture slides back and reports completion
     * on up or cancel.
     */
    private boolean intercepting;
    private float lastX;
    private float lastY;
    /**
     * Total drag since ACTION_DOWN; positive means a drag to the right, which reveals the left
     * gesture.
     */
    private float xDistance;
    private float yDistance;
    /**
     * Drag total before the current move, used to detect direction changes and threshold
     * crossings.
     */
    private float prevXDistance;

    private FrameLayout leftGesture;
    private FrameLayout rightGesture;

    private View leftIcon;
    private View rightIcon;
    private View mainView;

    private FrameLayout currentGesture;
    private View currentIcon;

    private OnGestureCompleteListener listener;

    public interface OnClickListener {
        void onClick();
    }

    private OnClickListener clickListener = null;

    private Runnable longClickListener = null;
    private boolean fingerStillDown = false;
    private boolean longPressUsed = false;
    private long fingerDownTime = 0;
    private boolean gestureEnabled = true;

    private static final int LONG_PRESS_TIME = 500;
    private final int CLICK_DELTA_MAX = 5;
    /**
     * Sum of horizontal movement only, so vertical motion never turns a tap into a drag; both
     * checks allow at most 5 pixels either way.
     */
    private float clickDelta = 0;

    private float gravityChangeThreshold;
    private float movementStopThreshold;
    private float actionThreshold;

    private boolean leftActionComplete;
    private boolean rightActionComplete;
    private boolean currentActionComplete;

    public interface OnGestureCompleteListener {
        void onLeftComplete(GestureRelativeLayout v);

        void onLeftIntermediate(GestureRelativeLayout v, boolean isCompleting);

        boolean shouldAnimateWhenLeftComplete();

        void onRightComplete(GestureRelativeLayout v);

        void onRightIntermediate(GestureRelativeLayout v, boolean isCompleting);

        boolean shouldAnimateWhenRightComplete();
    }

    public GestureRelativeLayout(Context context) {
        super(context);
    }

    public GestureRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The thresholds are read from dimension resources, so they are in pixels and match the
        // event coordinates.
        gravityChangeThreshold = context.getResources().getDimension(R.dimen.cart_gesture_gravity_change_threshold);
        movementStopThreshold = context.getResources().getDimension(R.dimen.cart_gesture_movement_stop_threshold);
        actionThreshold = context.getResources().getDimension(R.dimen.cart_gesture_action_threshold);
    }

    public GestureRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return super.onInterceptTouchEvent(e);
    }

    public void setOnLongClickListener(Runnable listener) {
        longClickListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        boolean intercept = true;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Reset states.
                clickDelta = 0;
                fingerStillDown = true;
                longPressUsed = false;
                fingerDownTime = System.currentTimeMillis();
                prevXDistance = 0;
                xDistance = 0;
                yDistance = 0;
                lastX = e.getX();
                lastY = e.getY();
                initialMove = true;
                intercepting = false;
                rightActionComplete = false;
                leftActionComplete = false;

                // Set long click timer.
                if (longClickListener != null) {
                    // The posted timer is never removed, so it checks again when it runs. The
                    // elapsed-time check stops a timer from an earlier touch from firing during a
                    // newer one, because fingerDownTime has been reset. longPressUsed keeps
                    // ACTION_UP from also reporting a click.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (fingerStillDown && Math.abs(clickDelta) <= CLICK_DELTA_MAX && System.currentTimeMillis() - fingerDownTime >= LONG_PRESS_TIME) {
                                longClickListener.run();
                                fingerStillDown = false;
                                longPressUsed = true;
                            }
                        }
                    }, LONG_PRESS_TIME);
                }
                break;
            case MotionEvent.ACTION_UP:
                fingerStillDown = false;

                if(clickListener!=null) {
                    // Check for clicks.
                    if (Math.abs(clickDelta) <= CLICK_DELTA_MAX) {
                        // A long press of this touch takes the place of its click.
                        if(!longPressUsed) {
                            clickListener.onClick();
                        } else {
                            longPressUsed = false;
                        }
                    }
                    clickDelta = 0;
                }

                if(intercepting) {
                    endGesture();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float currentX;
                float currentY;
                // With gestures disabled the position stays at the last one, so dX and dY are
                // zero. Nothing slides, but taps and long presses still work.
                if(gestureEnabled) {
                    currentX = e.getX();
                } else {
                    currentX = lastX;
                }
                if(gestureEnabled) {
                    currentY = e.getY();
                } else {
                    currentY = lastY;
                }

                prevXDistance = xDistance;
                float dX = currentX - lastX;
                float dY = currentY - lastY;
                clickDelta += dX;
                // A move that would take the drag past movementStopThreshold is ignored and lastX
                // is not updated. The next dX is then measured from the last accepted point, so
                // the drag resumes once the finger comes back within range.
                if (initialMove || Math.abs(prevXDistance + dX) <= movementStopThreshold) {

                    xDistance += dX;
                    yDistance += dY;

                    lastX = currentX;
                    lastY = currentY;

                    // Only a move that is mainly horizontal starts the gesture; otherwise the move
                    // is reported as not consumed.
                    if (Math.abs(xDistance) > Math.abs(yDistance)) {
                        if(initialMove) {
                            startGesture();
                            initialMove = false;
                        }
                        intercept = true;
                    } else {
                        intercept = false;
                    }

                    if(!initialMove) {
                        continueGesture(currentX-lastX);
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                fingerStillDown = false;
                // A cancelled touch slides back without completing its action.
                if(intercepting) {
                    currentActionComplete = false;
                    endGesture();
                }
                break;
            default:
        }
        return intercept;
    }

    private void startGesture() {
        // Stops the parent from taking the rest of this touch stream, for example to scroll, while
        // the row is being dragged.
        getParent().requestDisallowInterceptTouchEvent(true);
        if (xDistance > 0) {
            currentGesture = leftGesture;
            currentIcon = leftIcon;
            // leftActionComplete and rightActionComplete are only ever reset to false on
            // ACTION_DOWN, so a gesture that starts or switches sides begins as not complete.
            currentActionComplete = leftActionComplete;
        } else {
            currentGesture = rightGesture;
            currentIcon = rightIcon;
            currentActionComplete = rightActionComplete;
        }

        intercepting = true;
    }

    private void continueGesture(float dX) {
        // Example with a gravityChangeThreshold of 40: a drag of -100 gives a width of 100 and an
        // icon offset of 60. The offset is negated to -60 because the right gesture grows to the
        // left.
        int newDistance = Math.abs(Math.round(xDistance));

        if (newDistance <= movementStopThreshold) {
            // The drag has crossed zero. prevXDistance is set to xDistance before the recursive
            // call, so that call does not see a direction change again and lays out the side that
            // was just picked.
            if(xDistance<0 && prevXDistance>0 || xDistance>0 && prevXDistance<0) {
                // direction changed: switch to the gesture on the other side
                prevXDistance = xDistance;
                startGesture();
                continueGesture(dX);
            } else {
                currentGesture.getLayoutParams().width = newDistance;
                ViewHelper.setTranslationX(mainView, xDistance);
                float iconX = Math.max(newDistance - gravityChangeThreshold, 0);
                if (currentGesture == rightGesture) {
                    iconX *= -1;
                }
                ViewHelper.setTranslationX(currentIcon, iconX);

                // True only on the move that crosses actionThreshold in either direction. Example
                // with a threshold of 120: going from 110 to 125 turns completion on, and going
                // back to 115 turns it off again. A distance exactly equal to the threshold counts
                // as neither.
                boolean overActionThreshold =
                        (newDistance > actionThreshold && Math.abs(prevXDistance) <= actionThreshold) ||
                        (newDistance < actionThreshold && Math.abs(prevXDistance) > actionThreshold);

                if(overActionThreshold) {
                    // The enabled state flips along with completion, so state-based visuals of the
                    // frame follow it. setInitialGestureViewStates sets the starting value.
                    currentGesture.setEnabled(!currentGesture.isEnabled());

                    currentActionComplete = !currentActionComplete;
                    if(currentGesture==leftGesture) {
                        getOnGestureCompleteListener().onLeftIntermediate(this, currentActionComplete);
                    } else {
                        getOnGestureCompleteListener().onRightIntermediate(this, currentActionComplete);
                    }
                }

                // The gesture frame's width was changed through its layout params, which only
                // takes effect after a new layout.
                requestLayout();
            }
        }
    }

    private void endGesture() {
        boolean overrideAnimation;
        if(currentGesture==leftGesture) {
            overrideAnimation = getOnGestureCompleteListener().shouldAnimateWhenLeftComplete();
        } else {
            overrideAnimation = getOnGestureCompleteListener().shouldAnimateWhenRightComplete();
        }

        // The views slide back when the listener asks for it or when the action did not complete.
        // If a completed action's listener returns false, the views stay where the drag left them.
        if(overrideAnimation || !currentActionComplete) {
            // A new drag may change the current side before the animation ends.
            final FrameLayout gesture = currentGesture;
            final View icon = currentIcon;
            AnimatorSet set = new AnimatorSet();
            set.playTogether(
                    ObjectAnimator.ofFloat(mainView, "translationX", 0f),
                    ObjectAnimator.ofFloat(currentGesture, "translationX", 0f, xDistance * -1)
            );
            set.setDuration(300);
            set.setInterpolator(new DecelerateInterpolator(2f));
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Resets the icon, width and offset so the frame is collapsed for the next
                    // drag.
                    ViewHelper.setTranslationX(icon, 0);
                    gesture.getLayoutParams().width = 0;
                    ViewHelper.setTranslationX(gesture, 0);
                    requestLayout();
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            set.start();
        }

        // The complete callback fires right away, not when the animation ends.
        if(currentActionComplete) {
            if(currentGesture==leftGesture) {
                getOnGestureCompleteListener().onLeftComplete(this);
            } else {
                getOnGestureCompleteListener().onRightComplete(this);
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        leftGesture = (FrameLayout) findViewById(R.id.gesture_left);
        rightGesture = (FrameLayout) findViewById(R.id.gesture_right);

        leftIcon = leftGesture.getChildAt(0);
        rightIcon = rightGesture.getChildAt(0);

        mainView = findViewById(R.id.main_view);
    }

    /**
     * Creates a listener on first use whose callbacks do nothing and which asks for the slide-back
     * animation on both sides, so the gesture code always has a listener to call.
     */
    public OnGestureCompleteListener getOnGestureCompleteListener() {
        if(listener==null) {
            listener = new OnGestureCompleteListener() {
                @Override
                public void onRightIntermediate(GestureRelativeLayout v, boolean isCompleting) {

                }

                @Override
                public void onRightComplete(GestureRelativeLayout v) {

                }

                @Override
                public void onLeftIntermediate(GestureRelativeLayout v, boolean isCompleting) {

                }

                @Override
                public void onLeftComplete(GestureRelativeLayout v) {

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
        }
        return listener;
    }

    public void setOnGestureCompleteListener(OnGestureCompleteListener l) {
        listener = l;
    }

    /**
     * Must be called after inflation, since both frames are looked up in onFinishInflate.
     */
    public void setInitialGestureViewStates(boolean leftEnabled, boolean rightEnabled) {
        leftGesture.setEnabled(leftEnabled);
        rightGesture.setEnabled(rightEnabled);
    }

    public View getLeftGestureView() {
        return leftGesture;
    }

    public View getRightGestureView() {
        return rightGesture;
    }

    public View getMainView() {
        return mainView;
    }

    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    public boolean isGestureEnabled() {
        return gestureEnabled;
    }

    public void setGestureEnabled(boolean enabled) {
        gestureEnabled = enabled;
    }
}
