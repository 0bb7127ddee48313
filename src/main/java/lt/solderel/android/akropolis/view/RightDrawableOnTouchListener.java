/*
 * Base for touch listeners on a TextView's right compound drawable. Only ACTION_DOWN is checked. A
 * press within the drawable's area, widened by fuzz pixels, calls onDrawableTouch with true, and
 * other presses inside the view's width call it with false.
 */
package lt.solderel.android.akropolis.view;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Drawable touch listener.
 */
public abstract class RightDrawableOnTouchListener implements View.OnTouchListener {
    /**
     * Stays null when the view has no right drawable, and then no touch is handled.
     */
    Drawable drawable;
    private int fuzz = 10;

    /**
     * Provides touch events from a compound drawable
     * @param textView view whose right compound drawable is tracked
     */
    public RightDrawableOnTouchListener(TextView textView) {
        super();
        Drawable[] drawables = textView.getCompoundDrawables();
        if (drawables != null && drawables.length == 4) {
            this.drawable = drawables[2];
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean handled = false;

        if (event.getAction() == MotionEvent.ACTION_DOWN && drawable != null) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            Rect bounds = drawable.getBounds();
            // The drawable is taken to sit against the right padding. Example: width 400, right
            // padding 20 and a drawable 48 wide accept x from 322 to 390.
            if (x >= (view.getWidth() - view.getPaddingRight() - bounds.width()-fuzz) && x <= (view.getWidth() - view.getPaddingRight()+fuzz)
                    && y >= (view.getPaddingTop()-fuzz) && y <= ((view.getHeight() - view.getPaddingBottom())+fuzz)) {
                handled = onDrawableTouch(event, true);
            } else if (x > 0 && x < view.getWidth()) {
                handled = onDrawableTouch(event, false);
            }
        }
        return handled;
    }

    public abstract boolean onDrawableTouch(final MotionEvent event, final boolean remove);

}
