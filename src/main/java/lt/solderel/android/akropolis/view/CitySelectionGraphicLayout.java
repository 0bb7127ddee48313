/*
 * Sets the layout's background to a city graphic scaled to the layout's width. On every size
 * change the graphic is decoded again as RGB_565, which uses 16 bits per pixel and no alpha, so it
 * needs less memory than the default format. It is then scaled so its width matches the measured
 * width and cropped to the layout's height. A few rows may be cut off the top, so the lower part
 * of a tall graphic stays in view.
 */
package lt.solderel.android.akropolis.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import lt.solderel.android.akropolis.R;

public class CitySelectionGraphicLayout extends RelativeLayout {

    public CitySelectionGraphicLayout(Context context) {
        super(context);
    }

    public CitySelectionGraphicLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CitySelectionGraphicLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    @SuppressLint("DrawAllocation")
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap photo = BitmapFactory.decodeResource(getResources(), R.drawable.city_selection_graphic, options);

        Matrix matrix = new Matrix();
        matrix.reset();

        // Scale the graphic to fill the layout width.
        float scale = getMeasuredWidth()/(float)photo.getWidth();
        matrix.postScale(scale, scale);

        photo = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);

        int width = photo.getWidth();
        // height is the number of rows kept; realHeight is the larger of the layout height and the
        // graphic height, so diff is how much the two differ.
        int height = Math.min(getMeasuredHeight(), photo.getHeight());
        int realHeight = Math.max(getMeasuredHeight(), photo.getHeight());

        // Crop at most maxOffset pixels off the top.
        int actualOffset = 0;
        int maxOffset = 80;
        int diff = realHeight - height;
        // Example: a graphic scaled to 900 rows in an 800-row layout gives diff 100, which is
        // capped at 80, so rows 80 to 879 are kept.
        if(diff>maxOffset) {
            actualOffset = maxOffset;
        } else if(diff>0) {
            actualOffset = diff;
        }

        // If the graphic is shorter than the layout, height equals the graphic height and any
        // offset would run past its bottom edge. Example: a 900-row graphic in a 1000-row layout
        // gives offset 80, but 80 + 900 > 900, so the offset falls back to 0.
        if(actualOffset+height>photo.getHeight()) {
            actualOffset = 0;
        }

        Bitmap bmp = Bitmap.createBitmap(photo, 0, actualOffset, width, height);

        if (bmp != null) {
            setBackgroundDrawable(new BitmapDrawable(getResources(), bmp));
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
