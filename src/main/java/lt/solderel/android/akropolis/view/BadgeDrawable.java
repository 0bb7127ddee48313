/*
 * Builds a counter badge with a number drawn onto it. create decodes the normal and pressed badge
 * bitmaps, copies each into a mutable bitmap, and has drawBadge paint the number onto each copy in
 * its own colour. The two copies are then wrapped in a StateListDrawable so the pressed version
 * shows while the view is pressed.
 */
package lt.solderel.android.akropolis.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import lt.solderel.android.akropolis.R;

public class BadgeDrawable {
    private static final int defaultColor = 0xFFD21D1D;
    private static final int downColor = 0xFF891313;

    /**
     * Each call decodes both resources again and returns a new drawable, so badges made for
     * different numbers share no bitmaps.
     */
    public static Drawable create(Resources res, int number) {
        Bitmap orig = BitmapFactory.decodeResource(res, R.drawable.navigation_action_counter);
        Bitmap origDown = BitmapFactory.decodeResource(res, R.drawable.navigation_action_counter_down);

        // Decoded resources are immutable, so draw on mutable copies.
        orig = orig.copy(orig.getConfig(), true);
        origDown = origDown.copy(origDown.getConfig(), true);

        drawBadge(res, orig, number, defaultColor);
        drawBadge(res, origDown, number, downColor);

        StateListDrawable stateDrawable = new StateListDrawable();
        // The empty state set matches any state and StateListDrawable uses the first entry that
        // matches, so the pressed entry comes first.
        stateDrawable.addState(new int[] { android.R.attr.state_pressed }, new BitmapDrawable(res, origDown));
        stateDrawable.addState(new int[0], new BitmapDrawable(res, orig));
        return stateDrawable;
    }

    /**
     * Draws the number onto the given mutable bitmap with bold, centered text whose size and
     * position come from dimension resources. With CENTER alignment the x coordinate is the middle
     * of the text and y is its baseline, so numbers with more digits grow evenly to both sides.
     * Negative numbers keep their minus sign.
     */
    private static void drawBadge(Resources res, Bitmap orig, int number, int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(res.getDimension(R.dimen.cart_list_badge_size));
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        Canvas canvas = new Canvas(orig);
        canvas.drawText(String.valueOf(number), res.getDimension(R.dimen.cart_list_badge_left), res.getDimension(R.dimen.cart_list_badge_top), paint);
    }
}
