/*
 * Draws route markers on a Canvas: lettered pins for the route start and end, and a layered ring
 * marker for turns. Every size comes from fixed base values multiplied by mRoutePinScale. Two
 * static Paint objects are shared by every call, so each method sets the stroke width, colors and
 * text size it needs before drawing.
 */
package lt.solderel.android.indoormap.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

public class DrawHelper {

    /**
     * Base pin size in unscaled units; every radius and text offset is computed from it and then
     * multiplied by mRoutePinScale.
     */
    private static float mRoutePinBase = 48.f;
    private static float mRoutePinScale = 0.5f;
    private static float mRoutePinStroke = 2.f;
    private static float mRoutePinText = 24.f;
    /**
     * Colors are packed ARGB ints; the lower alpha bytes such as 0x80 give the translucent outer
     * rings and halo.
     */
    private static int mRoutePinColor1 = 0xffd9292b;
    private static int mRoutePinColor2 = 0xff4c0e0e;
    private static int mRoutePinColor3 = 0x80ffffff;
    private static int mRouteTurnPinColor1 = 0xfff4dfdf;
    private static int mRouteTurnPinColor2 = 0xffd5352d;
    private static int mRouteTurnPinColor3 = 0xff4c0e0e;
    private static int mRouteTurnPinColor4 = 0x80ffffff;
    private static int mRouteTurnPinColor5 = 0x34dc312e;
    private static int mRouteTurnPinColor6 = 0x50dc312e;


    private static Paint mPaint;
    private static Paint mStrokePaint;

    static {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);

        mStrokePaint = new Paint();
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStrokeWidth(2);
        mStrokePaint.setPathEffect(null);
        mStrokePaint.setStyle(Paint.Style.STROKE);
    }


    public static void drawStartPin(Canvas canvas, float x, float y) {
        drawPin(canvas, x, y, "A");
    }

    public static void drawEndPin(Canvas canvas, float x, float y) {
        drawPin(canvas, x, y, "B");
    }


    private static void drawPin(Canvas canvas, float x, float y, String letter) {

        // With the default values the stroke width is 1 and the text size is 12.
        mStrokePaint.setStrokeWidth(mRoutePinStroke * mRoutePinScale);
        mPaint.setTextSize(mRoutePinText * mRoutePinScale);

        mPaint.setColor(mRoutePinColor1);
        // Fill radius is (48/2-4)*0.5 = 10; the two stroke rings that follow sit at 10.5 and 11.5,
        // just outside it.
        canvas.drawCircle(x, y, (mRoutePinBase / 2 - 4) * mRoutePinScale, mPaint);
        mStrokePaint.setColor(mRoutePinColor2);
        canvas.drawCircle(x, y, (mRoutePinBase / 2 - 3) * mRoutePinScale, mStrokePaint);
        mStrokePaint.setColor(mRoutePinColor3);
        canvas.drawCircle(x, y, (mRoutePinBase / 2 - 1) * mRoutePinScale, mStrokePaint);

        mPaint.setColor(Color.WHITE);
        // A baseline offset of (1+48/6)*0.5 = 4.5 below y lowers the letter so it sits near the
        // middle of the disc.
        canvas.drawText(letter, x, y + (1 + mRoutePinBase / 6) * mRoutePinScale, mPaint);
    }


    public static void drawTurnPin(Canvas canvas, float x, float y) {

        mStrokePaint.setStrokeWidth(mRoutePinStroke * mRoutePinScale);

        mPaint.setColor(mRouteTurnPinColor5);
        // Translucent halo of radius 24 with an outline ring at 24.5; the inner dots that follow
        // have radii 4 and 2, ringed at 4.5 and 5.5.
        canvas.drawCircle(x, y, mRoutePinBase * mRoutePinScale, mPaint);
        mStrokePaint.setColor(mRouteTurnPinColor6);
        canvas.drawCircle(x, y, (1 + mRoutePinBase) * mRoutePinScale, mStrokePaint);

        mPaint.setColor(mRouteTurnPinColor2);
        canvas.drawCircle(x, y, (mRoutePinBase / 6) * mRoutePinScale, mPaint);

        mPaint.setColor(mRouteTurnPinColor1);
        canvas.drawCircle(x, y, (mRoutePinBase / 12) * mRoutePinScale, mPaint);

        mStrokePaint.setColor(mRouteTurnPinColor3);
        canvas.drawCircle(x, y, (1 + mRoutePinBase / 6) * mRoutePinScale, mStrokePaint);
        mStrokePaint.setColor(mRouteTurnPinColor4);
        canvas.drawCircle(x, y, (3 + mRoutePinBase / 6) * mRoutePinScale, mStrokePaint);
    }

}
