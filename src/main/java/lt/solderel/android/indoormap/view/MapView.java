/*
 * Draws one floor of an indoor map (contour, filled objects, text labels, route line and pins)
 * through a single scale-then-translate matrix, and turns touch input into panning, pinch zoom,
 * flings and object taps. Scale and position live in mScaleFactor, mPos and mScaleFocus; every
 * drawing, hit test and coordinate conversion rebuilds the matrix from those three. The first draw
 * after a floor switch or size change measures the view, derives the zoom limits and fits the map.
 * Camera and pin animations run through ObjectAnimator property names ("zoom",
 * "centerAsPathPoint", "translation", "currentRoutePositionAsPathPoint") that resolve to the
 * public getter and setter pairs below.
 */
package lt.solderel.android.indoormap.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

import java.util.HashSet;
import java.util.List;

import lt.solderel.android.akropolis.indoormap.anim.PathEvaluator;
import lt.solderel.android.akropolis.indoormap.anim.QuadBezierFloatEvaluator;
import lt.solderel.android.indoormap.models.Edge;
import lt.solderel.android.indoormap.models.Node;
import lt.solderel.android.indoormap.models.ObjectData;
import lt.solderel.android.indoormap.models.PathDirection;
import lt.solderel.android.indoormap.models.PathNode;

public class MapView extends MapViewBase {

    private static final String TAG = MapView.class.getSimpleName();
    /**
     * Marks that no pointer is being tracked; written on ACTION_UP and ACTION_CANCEL.
     */
    private static final int INVALID_POINTER_ID = -1;
    /**
     * Multiplied by the display density in computeBounds, so on a density of 2 the maximum zoom is
     * 3.5.
     */
    private static final float MAX_SCALE_FACTOR_BASE = 1.75f;

    //Last tapped object
    private ObjectData mLastSelectedObject;
    //Objects that should be highlighted
    private HashSet<ObjectData> mHighlightedObjects;
    /**
     * Fill colour used in onDraw for objects in mHighlightedObjects; set together with that set in
     * setHighlightedObjects.
     */
    private int mHighlightColor;
    /**
     * Set true by ScaleListener when a pinch begins, and cleared when it ends or when the touch
     * stream is cancelled.
     */
    private boolean mIsScaling;

    //Animations
    private Animator mPanAnimation;
    /**
     * While this animator is running, onTouchEvent returns false for every event.
     */
    private Animator mRouteAnimation;

    //Pointer trackers
    private int mActivePointerId = INVALID_POINTER_ID;
    /**
     * Summed left/top of this view and its ancestors below the root, measured on the first draw;
     * it is part of the matrix translation, so touch and focus points must add it before being
     * inverted.
     */
    private PointF mViewOffset = new PointF(); //Used to correct view offset coordinates
    private PointF mLastTouch = new PointF(); //last touch point
    /**
     * Screen translation that still includes the scale-focus correction; getMapTranslationX/Y
     * subtract that correction to get the translation the matrix actually uses.
     */
    private PointF mPos = new PointF(); //computed (unsafe) pos of view port
    /**
     * Map point that zoom changes pivot around; getScaleOffsetX/Y derive the correction term from
     * it.
     */
    private PointF mScaleFocus = new PointF(); //last scaling focus point in map coordinates


    //Scaling
    //current scaling factor
    private float mScaleFactor = 1f;

    //minimum scaling factor - enough to fit the map in viewport
    private float mMinScaleFactor = 1f;

    //best fit scaling factor - enough for the map to fill the whole viewport
    private float mBestScaleFactor = 1f;

    //maximum allowed scaling factor
    private float mMaxScaleFactor = 1f;

    //drawing rect
    private Rect mBounds;

    //draw styles
    private Paint mPaint, mStrokePaint;

    //set when bounds, scale and position must be recomputed on the next draw
    private boolean mIsFirstDraw = true;


    /**
     * Reset and refilled in place on every getTransformationMatrix call, so a caller that keeps
     * the returned instance will see it change.
     */
    private Matrix mTransformationMatrix = new Matrix(); //cache of transf. matrix

    //Gesture Detectors
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    /**
     * ARGB colours for the floor outline stroke and the route line, both drawn with mStrokePaint.
     */
    private int mFloorContourColor = 0xff768e94;
    private int mRouteColor        = 0xffe12d33;

    /**
     * Builds the two gesture detectors, the fill paint for objects and text, and the two-pixel
     * stroke paint for contour and route; the scale limits are only computed on the first draw,
     * once the view has a size.
     */
    @SuppressLint("NewApi")
    public MapView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        // LAYER_TYPE_NONE is only available from Honeycomb on, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(View.LAYER_TYPE_NONE, null);
        }

        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        // A null handler and ignoreMultitouch set to true are passed, and onTouchEvent also stops
        // feeding this detector while a pinch is in progress.
        mGestureDetector = new GestureDetector(getContext(), new GestureListener(), null, true);

        mBounds = new Rect();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTypeface(Typeface.SANS_SERIF);

        mStrokePaint = new Paint();
        mStrokePaint.setAntiAlias(true);
        mStrokePaint.setStrokeWidth(2);
        mStrokePaint.setPathEffect(null);
        mStrokePaint.setStyle(Paint.Style.STROKE);

        // Starts as an empty set so the contains check in onDraw works before
        // setHighlightedObjects is ever called.
        mHighlightedObjects = new HashSet<ObjectData>(0);

        // initializeScrollbars needs a TypedArray; one is obtained from the theme with no
        // attributes requested and recycled straight after use.
        TypedArray styleAttribs = context.getTheme().obtainStyledAttributes(new int[] { });
        initializeScrollbars(styleAttribs);
        styleAttribs.recycle();

    }

    public MapView(final Context context, final AttributeSet attrs) {
        // Delegates with defStyle 0.
        this(context, attrs, 0);
    }

    /**
     * Resets zoom, position and scale focus before the base class changes floors, so that nothing
     * carries over from the previous floor's coordinates.
     */
    @Override
    public void switchFloor(final int floorNumber) {
        mScaleFactor = 1f;
        mPos.x = 0;
        mPos.y = 0;
        mScaleFocus.set(0, 0);


        super.switchFloor(floorNumber);
        // The background colour comes from the new floor, so this must run after
        // super.switchFloor.
        setBackgroundColor(getCurrentFloor().getBackgroundColor());

        // Once the view has drawn, the limits are recomputed for the new floor size and the
        // first-draw path is forced again, which refits the scale to mBestScaleFactor.
        if (!mIsFirstDraw) {
            computeBounds();
            mIsFirstDraw = true;
        }


    }

    @Override
    public void onDraw(final Canvas canvas) {

        // With no floor loaded, only the base view is drawn.
        if (getCurrentFloor() == null) {
            super.onDraw(canvas);
            return;
        }

        // The clip bounds give the view size. For a 1080x1920 view and a 540x1280 floor,
        // computeBounds gives min 1.5 and best 2, so the map starts at scale 2 and fills the view,
        // and the position is then clamped.
        if (mIsFirstDraw) {
            // Find our offset from the viewport
            mViewOffset = computeViewOffset(this);

            //Setup canvas
            canvas.getClipBounds(mBounds);
            computeBounds();

            mScaleFactor = mBestScaleFactor;
            safelySetPos(mPos);
            enableScrollbarsIfNeeded();

            mIsFirstDraw = false;
        }

        // save/restore around setMatrix keeps the map transform from reaching super.onDraw, which
        // therefore draws in view coordinates.
        canvas.save();

        canvas.setMatrix(getTransformationMatrix());

        //render floor layout path
        mStrokePaint.setColor(mFloorContourColor);
        canvas.drawPath(getCurrentFloor().getContour().getPath(), mStrokePaint);


        /* Render all of the objects */
        for (final ObjectData o : getCurrentFloor().getObjects()) {
            // Objects whose path lies entirely outside the clip are skipped.
            if (canvas.quickReject(o.getPath(), Canvas.EdgeType.AA)) {
                continue;
            }

            // Text objects are drawn at their centre point (the paint is CENTER aligned) and never
            // take a highlight colour.
            if (o.isText()) {
                mPaint.setColor(o.getColor());
                mPaint.setTextSize(o.getHeight() - 10);
                canvas.drawText(o.getText(),  o.getCenterPointX(), o.getCenterPointY() + 8, mPaint);
            } else {
                // Colour priority: the tapped object and the route's start and end objects first,
                // then the active route's start and end objects on this floor, then the highlight
                // set, and otherwise the object's own colour.
                if (o == mLastSelectedObject || o == mRouteStart || o == mRouteEnd) {
                    mPaint.setColor(o.getColorHighlighted());
                } else {
                    if (mRoute != null && (mRoute.getStartObject(getCurrentFloorNumber()) == o || mRoute.getEndObject(getCurrentFloorNumber()) == o)) {
                        mPaint.setColor(o.getColorHighlighted());
                    } else if (mHighlightedObjects != null && mHighlightedObjects.contains(o)) {
                        mPaint.setColor(mHighlightColor);
                    } else {
                        mPaint.setColor(o.getColor());
                    }
                }

                canvas.drawPath(o.getPath(), mPaint);
            }

        }

        //render route paths/pins (if exists)
        if (mRoute != null) {
            mStrokePaint.setColor(mRouteColor);

            // Route drawing needs a path for the floor on screen; without one, no route line and
            // no pins are drawn for this floor.
            Path routePath = mRoute.getPathToNext(mCurrentFloorNumber);
            if (routePath != null) {
                canvas.drawPath(routePath, mStrokePaint);

                Node startNode = mRoute.getStartNode(mCurrentFloorNumber).getNode();
                Node endNode   = mRoute.getEndNode(mCurrentFloorNumber).getNode();

                //current route position pin is only shown on the route's current floor
                if (mCurrentFloorNumber == mRoute.getCurrentFloor()) {
                    DrawHelper.drawTurnPin(canvas, mRoutePosition.x, mRoutePosition.y);
                }

                DrawHelper.drawStartPin(canvas, startNode.getX(), startNode.getY());
                DrawHelper.drawEndPin(canvas, endNode.getX(), endNode.getY());


            }
        } else {
            //render only pins: start & end

            try {
                // Without a route, each pin is drawn only when its object's floor is the one on
                // screen.
                if (mRouteStart != null && mRouteStartFloor == getCurrentFloorNumber()) {
                    DrawHelper.drawStartPin(canvas, mRouteStart.getNode().getX(), mRouteStart.getNode().getY());
                }

                if (mRouteEnd != null && mRouteEndFloor == getCurrentFloorNumber()) {
                    DrawHelper.drawEndPin(canvas, mRouteEnd.getNode().getX(), mRouteEnd.getNode().getY());
                }
            } catch (Exception e) {
            }
        }

        canvas.restore();
        super.onDraw(canvas);
    }


    /* Debug drawing */
    private void onDrawDebug(final Canvas canvas) {
        final Paint textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);

        textPaint.setColor(Color.BLUE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(4f);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);

        for (final Edge e : getCurrentFloor().getEdges()) {
            paint.setColor(Color.YELLOW);

            canvas.drawLine(e.getFrom().getX(), e.getFrom().getY(), e.getTo().getX(), e.getTo().getY(), paint);
            final float fromX = e.getFrom().getX(), fromY = e.getFrom().getY(), toX = e.getTo().getX(), toY = e.getTo().getY();

            final float x = Math.min(fromX, toX) + Math.abs(fromX - toX) / 2, y = Math.min(fromY, toY) + Math.abs(fromY - toY) / 2;
            canvas.drawText(String.format("%.0f", e.getDistance()), x, y, textPaint);
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.GREEN);

        for (final Node n : getCurrentFloor().getNodes()) {
            canvas.drawCircle(n.getX(), n.getY(), 2f, paint);
        }
    }




    /* Hit testing */


    private ObjectData tapHitTest(final PointF hitPoint) {

        // An 11x11 bitmap is placed so that the map hit point lands on pixel (5,5). The transform
        // gives pixel = scale*(p - hit) + 5, so at scale 2 with hit (100,50), the map point
        // (101,50) falls on pixel x 7.
        final Bitmap hitBitmap = Bitmap.createBitmap(11, 11, Bitmap.Config.ARGB_4444);
        final Canvas canvas = new Canvas(hitBitmap);
        final Paint paint = new Paint();

        // General bitmapTransf. matrix
        final Matrix bitmapTransf = new Matrix();

        paint.setColor(Color.BLACK);

        bitmapTransf.preScale(mScaleFactor, mScaleFactor);
        bitmapTransf.preTranslate(-hitPoint.x + 5 / mScaleFactor, -hitPoint.y + 5 / mScaleFactor);
        canvas.setMatrix(bitmapTransf);

        // Objects are tried in list order, so when objects overlap, the first interactive non-text
        // object covering the centre pixel is the one returned.
        final List<ObjectData> objs = getCurrentFloor().getObjects();

        for (int i = 0; i < objs.size(); i++) {
            final ObjectData object = objs.get(i);

            // BW rejection against the tiny canvas skips every object that cannot reach the 11x11
            // window.
            if (canvas.quickReject(object.getPath(), Canvas.EdgeType.BW)) {
                continue;
            }

            if (!object.isInteractive()) {
                continue;
            }

            canvas.drawPath(object.getPath(), paint);

            // A non-zero alpha at the centre pixel after drawing in opaque black means the path
            // covers the tapped point.
            if (Color.alpha(hitBitmap.getPixel(5, 5)) > 0) {
                if (!object.isText()) {
                    return object;
                }
            }
        }

        return null;
    }



    /* Touch handling */


    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        //Ignore interaction while the route animation is running
        if (mRouteAnimation != null && mRouteAnimation.isRunning()) {
            return false;
        }

        // The scale detector sees every event. The gesture detector is skipped during a pinch, so
        // no flings or taps fire while two fingers are zooming.
        mScaleDetector.onTouchEvent(ev);

        if (!mScaleDetector.isInProgress()) {
            mGestureDetector.onTouchEvent(ev);
        }


        final int action = ev.getAction();

        switch (action & MotionEvent.ACTION_MASK) {
        //Pointer down
        case MotionEvent.ACTION_DOWN: {

            // A new touch stops any running camera animation so the finger takes over at once.
            if (mPanAnimation != null && mPanAnimation.isRunning()) {
                mPanAnimation.cancel();
            }


            final float x = ev.getX();
            final float y = ev.getY();

            mLastTouch.x = x;
            mLastTouch.y = y;
            // The first pointer becomes the one whose movement drives panning.
            mActivePointerId = ev.getPointerId(0);
            break;
        }

        //Pointer up: release active pointer
        case MotionEvent.ACTION_UP: {
            mActivePointerId = INVALID_POINTER_ID;

            if (ev.getPointerCount() == 0) {
                if (mIsScaling) {
                    mIsScaling = false;
                }
            }
            break;
        }

        // Pointer cancelled: release active pointer
        case MotionEvent.ACTION_CANCEL: {
            mActivePointerId = INVALID_POINTER_ID;
            mIsScaling = false;
            break;
        }

        case MotionEvent.ACTION_POINTER_UP: {
            // The action word also carries the index of the pointer that went up; masking and
            // shifting extracts it.
            final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            final int pointerId = ev.getPointerId(pointerIndex);

            if (pointerId == mActivePointerId) {

                // Pick a new active pointer
                final int newPointerIndex = pointerIndex == 0 ? 1 : 0;

                // When the tracking pointer lifts, the other of the first two pointers takes over,
                // and the last touch point is moved to it so the next move produces no jump.
                mLastTouch.x = ev.getX(newPointerIndex);
                mLastTouch.y = ev.getY(newPointerIndex);
                mActivePointerId = ev.getPointerId(newPointerIndex);
            }

            if (ev.getPointerCount() == 0) {
                if (mIsScaling) {
                    mIsScaling = false;
                }
            }
            break;
        }

        case MotionEvent.ACTION_MOVE: {
            // The move position is read from the tracked pointer, not from index 0, so lifting
            // fingers in any order does not make the map jump.
            final int pointerIndex = ev.findPointerIndex(mActivePointerId);
            final float x = ev.getX(pointerIndex);
            final float y = ev.getY(pointerIndex);

            // Panning adds the finger's displacement to mPos and clamps it. Moving 30 px right
            // from mPos.x -100 gives -70, then computeSafePos keeps it inside the map edges.
            if (!mScaleDetector.isInProgress()) {
                final float dx = x - mLastTouch.x;
                final float dy = y - mLastTouch.y;

                mPos.x += dx;
                mPos.y += dy;

                safelySetPos(mPos);
                awakenScrollBars(300, false);
                invalidate();
            }

            // The last touch point is updated even during a pinch, so panning that resumes
            // afterwards starts from the current finger position.
            mLastTouch.x = x;
            mLastTouch.y = y;
            break;
        }
        }
        // Every event is consumed while no route animation runs, so the view keeps receiving the
        // full gesture stream.
        return true;
    }





    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The very first layout (old size 0) is already covered by the initial mIsFirstDraw; later
        // size changes force the bounds and fit to be recomputed on the next draw.
        if (oldw != 0 && oldh != 0) {
            mIsFirstDraw = true;
        }
    }







    /* Panning */

    private void panTo(final PointF newPos) {
        // The current view centre in map coordinates is the start of the pan. The distance is in
        // map units, and getAnimationDurationForPan turns it into milliseconds.
        final PointF oldPos = getCenterPoint();


        final double dist = Math.sqrt(Math.pow(newPos.x - oldPos.x, 2) + Math.pow(newPos.y - oldPos.y, 2));

        final Path panPath = new Path();
        panPath.moveTo(oldPos.x, oldPos.y);
        panPath.lineTo(newPos.x, newPos.y);

        final RectF r = new RectF();
        panPath.computeBounds(r, false);
        // The zoom target is the best scale for the box spanned by the start and end points;
        // getBestScaleFactorForRect scales this rect in place, which is harmless because it is
        // local.
        final float newZoom = getBestScaleFactorForRect(r);

        //animate zoom
        final ObjectAnimator zoomAnim = ObjectAnimator.ofObject(
                this,
                "zoom",
                new QuadBezierFloatEvaluator(newZoom),
                mScaleFactor,
                mMaxScaleFactor
        );

        // The zoom runs from the current scale to the maximum, evaluated by
        // QuadBezierFloatEvaluator built with the fitted zoom, and goes through setZoom, so every
        // step is clamped.
        zoomAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        //animate pan
        final ObjectAnimator panAnim = ObjectAnimator.ofObject(
                this,
                "centerAsPathPoint",
                new PathEvaluator(panPath),
                oldPos,
                newPos
        );

        panAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        // Pan and zoom share one duration and start together because they play as one set.
        final AnimatorSet zoomAndPanAnim = new AnimatorSet();

        zoomAndPanAnim.playTogether(panAnim, zoomAnim);

        zoomAndPanAnim.setDuration(getAnimationDurationForPan(dist));
        zoomAndPanAnim.start();

        // Stored so that ACTION_DOWN can cancel it.
        mPanAnimation = zoomAndPanAnim;
    }




    /**
     * Moves the camera in a straight line from start to end while the route pin follows the real
     * route path. All three animators are linear and share one duration, so pin and camera reach
     * the end together.
     */
    private void panAlongPath(final Path path, final PointF start, final PointF end) {
        final float newZoom = getBestScaleFactorForRect(new RectF(
                Math.min(start.x, end.x),
                Math.min(start.y, end.y),
                Math.max(start.x, end.x),
                Math.max(start.y, end.y)
        ));

        //animate zoom
        final ObjectAnimator zoomAnim = ObjectAnimator.ofObject(
                this,
                "zoom",
                new QuadBezierFloatEvaluator(newZoom),
                mScaleFactor,
                mMaxScaleFactor
        );

        zoomAnim.setInterpolator(new LinearInterpolator());

        //pan along the straight line between start and end
        final Path panPath = new Path();
        panPath.moveTo(start.x, start.y);
        panPath.lineTo(end.x, end.y);

        final ObjectAnimator panAnim = ObjectAnimator.ofObject(
                this,
                "centerAsPathPoint",
                new PathEvaluator(panPath),
                start,
                end
        );

        panAnim.setInterpolator(new LinearInterpolator());

        //animate pin along the route path
        final ObjectAnimator pinAnim = ObjectAnimator.ofObject(this,
                "currentRoutePositionAsPathPoint",
                new PathEvaluator(path),
                start,
                end
        );

        pinAnim.setInterpolator(new LinearInterpolator());
        // Straight-line distance in map units between the segment's ends, used for the duration.
        final double dist = Math.sqrt(Math.pow(start.x - end.x, 2) + Math.pow(start.y - end.y, 2));


        final AnimatorSet pinAndPanAnim = new AnimatorSet();

        pinAndPanAnim.playTogether(zoomAnim, panAnim, pinAnim);

        pinAndPanAnim.setDuration(getAnimationDurationForPan(dist));
        pinAndPanAnim.start();

        mPanAnimation = pinAndPanAnim;
    }




    /**
     * Six milliseconds per density-independent unit, at least 300 ms. A distance of 200 on a
     * density of 2 gives 600 ms, and a distance of 50 gives 150, which is raised to 300.
     */
    private long getAnimationDurationForPan(final double pixelsDistance) {
        return (long) Math.max(6.0 * pixelsDistance / getContext().getResources().getDisplayMetrics().density, 300);
    }



    /**
     * Advances the route by one node and needs a route with a current node. Elevator hops and
     * zero-length steps jump straight to the next node, switching floor if needed; other steps are
     * animated along the segment path. The route advances right after the animation starts, not
     * when it finishes.
     */
    public void animateAlongRouteForward() {
        final PathNode currentNode = mRoute.getCurrentNode();

        //no next node: stay at the route's end
        if (currentNode.getNext() == null) {
            return;
        }

        //elevator or no distance to the next node: jump there
        if (mRoute.getCurrentNode().getDirectionToNext() == PathDirection.ELEVATOR_DOWN || mRoute.getCurrentNode().getDirectionToNext() == PathDirection.ELEVATOR_UP ||
                        currentNode.getNode().getPoint().equals(currentNode.getNext().getNode().getPoint())) {

            //switch floor
            if (currentNode.getFloor() != currentNode.getNext().getFloor()) {
                // switchFloor resets zoom and position, so the pin and centre are set afterwards
                // on the new floor.
                switchFloor(currentNode.getNext().getFloor());
            }

            //pin move (no animation)
            setCurrentRoutePositionAsPathPoint(currentNode.getNext().getNode().getPoint());
            setCenterAsPathPoint(currentNode.getNext().getNode().getPoint());

            //center view on centerPoint (with animation)
            panTo(currentNode.getNext().getNode().getPoint());

            mRoute.moveToNext();

        } else {
            //pan & pin + zoom
            panAlongPath(currentNode.getPathToNext(), currentNode.getNode().getPoint(), currentNode.getNext().getNode().getPoint());
            mRoute.moveToNext();
        }
    }




    /**
     * Mirror of animateAlongRouteForward, stepping to the previous node and moving the route back
     * by one.
     */
    public void animateAlongRouteBackward() {
        final PathNode currentNode = mRoute.getCurrentNode();

        //no previous node: stay at the route's start
        if (currentNode.getPrev() == null) {
            return;
        }

        //elevator or no distance to the previous node: jump there
        if (mRoute.getCurrentNode().getDirectionToPrev() == PathDirection.ELEVATOR_DOWN || mRoute.getCurrentNode().getDirectionToPrev() == PathDirection.ELEVATOR_UP ||
                        currentNode.getNode().getPoint().equals(currentNode.getPrev().getNode().getPoint())
                        ) {

            //switch floor
            if (currentNode.getFloor() != currentNode.getPrev().getFloor()) {
                switchFloor(currentNode.getPrev().getFloor());
            }

            //pin move (no animation)
            setCurrentRoutePositionAsPathPoint(currentNode.getPrev().getNode().getPoint());
            setCenterAsPathPoint(currentNode.getPrev().getNode().getPoint());

            //center view on centerPoint (with animation)
            panTo(currentNode.getPrev().getNode().getPoint());

            mRoute.moveToPrev();

        } else {
            //pan & pin + zoom
            panAlongPath(currentNode.getPathToPrev(), currentNode.getNode().getPoint(), currentNode.getPrev().getNode().getPoint());
            mRoute.moveToPrev();
        }
    }


    public void panToObject(final String objectId) {
        // Floors are looked up by number from 1 to the floor count, and the first floor holding
        // the id wins. When no floor has the id, nothing happens.
        for (int floorNo = 1; floorNo <= mFloors.size(); floorNo++) {
            final ObjectData target = mFloors.get(floorNo).getObject(objectId);

            if (target != null) {
                if (getCurrentFloorNumber() != floorNo) {
                    switchFloor(floorNo);
                }

                this.panTo(target.getNode().getPoint());
                break;
            }
        }
    }


    public void setSelectedObject(final String id) {
        // Looks only on the floor on screen, so an id from another floor clears the selection to
        // null. The view is not redrawn here; the new selection shows on the next draw.
        mLastSelectedObject = getCurrentFloor().getObject(id);
    }

    public void setHighlightedObjects(final List<String> ids, final int highlightColor) {
        mHighlightColor = highlightColor;
        // The previous set is replaced. Each id is added from the first floor holding it, and ids
        // found on no floor are skipped.
        mHighlightedObjects = new HashSet<ObjectData>(ids.size());

        for (final String id: ids) {
            for (int floorId = 1; floorId <= mFloors.size(); floorId++) {
                final ObjectData obj = mFloors.get(floorId).getObject(id);

                if (obj != null) {
                    mHighlightedObjects.add(obj);
                    break;
                }
            }
        }
    }



    /**
     * Returns a zoom for showing anchorRect and modifies that rect in place. With scale 2 and a
     * 600x100 map rect, the pixel rect is 1200x200, which exceeds a 1080-wide view. CENTER fitting
     * gives min(1080/1200, 1920/200) = 0.9, which is below a best scale of 2, so 2 is returned. A
     * rect that already fits keeps the current scale.
     */
    private float getBestScaleFactorForRect(final RectF anchorRect) {
        final Matrix m = new Matrix();

        //scale the anchor to current scale factor
        anchorRect.left   *= mScaleFactor;
        anchorRect.right  *= mScaleFactor;
        anchorRect.top    *= mScaleFactor;
        anchorRect.bottom *= mScaleFactor;

        //increase length of the anchor if it's too small
        if (anchorRect.left == anchorRect.right) {
            anchorRect.right += 1;
        }

        if (anchorRect.top == anchorRect.bottom) {
            anchorRect.bottom += 1;
        }

        final RectF viewRect = new RectF(0, 0, mBounds.width(), mBounds.height());

        float newScaleFactor = mScaleFactor;
        if (anchorRect.width() > viewRect.width() || anchorRect.height() > viewRect.height()) {
            m.setRectToRect(anchorRect, viewRect, Matrix.ScaleToFit.CENTER);
            final float values[] = new float[9];
            m.getValues(values);
            newScaleFactor = Math.min(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);

            if (newScaleFactor < mBestScaleFactor) {
                newScaleFactor = mBestScaleFactor;
            } else {
                newScaleFactor = getSafeScaleFactor(newScaleFactor);
            }
        }

        return newScaleFactor;
    }


    /**
     * Property setter and getter behind the "currentRoutePositionAsPathPoint" animation. The point
     * is stored as given and drawn as the turn pin.
     */
    public void setCurrentRoutePositionAsPathPoint(final PointF p) {
        mRoutePosition = p;
    }


    public PointF getCurrentRoutePositionAsPathPoint() {
        return mRoutePosition;
    }

    /**
     * Property setter and getter behind the "centerAsPathPoint" animation, working in map
     * coordinates.
     */
    public void setCenterAsPathPoint(final PointF p) {
        setCenterPoint(p);
    }




    public PointF getCenterAsPathPoint() {
        return getCenterPoint();
    }



    private PointF getCenterPoint() {
        // The matrix includes the view offset, as in onSingleTapUp, so it is added before inverting.
        return transformViewPointToMapCoords(new PointF(mViewOffset.x + mBounds.width() / 2, mViewOffset.y + mBounds.height() / 2));
    }

    /**
     * Solves the matrix for a translation that puts map point p at the view centre. With p
     * (100,50), scale 2 and a 1080x1920 view, the map translation becomes (340,860), so 2*100+340
     * = 540. The result is not clamped by computeSafePos.
     */
    private void setCenterPoint(final PointF p) {
        final PointF newPos = new PointF(p.x, p.y);

        // Multiply the map translation by the current scale factor
        newPos.x *= mScaleFactor;
        newPos.y *= mScaleFactor;

        // After negation, the point's scaled position is subtracted from the half-view offset
        // added next.
        newPos.negate(); //invert translation, so that when we use it later, it doesn't need to be inverted again

        //Add half of the drawing rect size so that the point ends up in the middle of the view
        newPos.x += mBounds.width() / 2.0f;
        newPos.y += mBounds.height() / 2.0f;

        //Add the correction for scaling around the current scale focus
        newPos.x += getScaleOffsetX();
        newPos.y += getScaleOffsetY();

        mPos = newPos;
        invalidate();
    }





    /* Map transformations */
    private void animateBy(final float xOffset, final float yOffset) {
        final PointF startPos = getTranslation();
        final PointF endPos   = new PointF();

        endPos.set(startPos);
        endPos.offset(xOffset, yOffset);


        final Path translationPath = new Path();
        translationPath.moveTo(startPos.x, startPos.y);
        translationPath.lineTo(endPos.x, endPos.y);

        final ValueAnimator translationAnim = ObjectAnimator.ofObject(this, "translation", new PathEvaluator(translationPath), startPos, endPos);
        translationAnim.setDuration(700);
        translationAnim.setInterpolator(new DecelerateInterpolator(2f));

        translationAnim.start();
        mPanAnimation = translationAnim;
    }




    /**
     * Screen point = map point * scale + view offset + map translation. Every draw, hit test and
     * inverse conversion relies on this order: scale first, then translate.
     */
    private Matrix getTransformationMatrix() {
        mTransformationMatrix.reset();

        // Set the scale factor
        mTransformationMatrix.postScale(mScaleFactor, mScaleFactor);

        // Set the pan offset
        mTransformationMatrix.postTranslate(mViewOffset.x + getMapTranslationX(), mViewOffset.y + getMapTranslationY());

        return mTransformationMatrix;
    }



    private PointF transformViewPointToMapCoords(final PointF pt) {
        final Matrix m = new Matrix();

        // The matrix cannot be inverted only when the scale is zero, and this raises a
        // RuntimeException.
        if (!getTransformationMatrix().invert(m)) {
            throw new RuntimeException("Could not invert transformation matrix: " + getTransformationMatrix().toShortString());
        }

        final float[] pts = new float[] {pt.x, pt.y};

        m.mapPoints(pts);

        return new PointF(pts[0], pts[1]);
    }




    /**
     * Needs mBounds to hold the view size. For a 1080x1920 view and a 540x1280 floor: min = min(2,
     * 1.5) = 1.5, which fits the whole map, and best = max = 2, which fills the view. The maximum
     * depends only on density, and if it is below the minimum, getSafeScaleFactor returns the
     * minimum because the lower bound is applied last.
     */
    private void computeBounds() {
        //compute the bounds where scaling can occur

        final float vw = mBounds.width();
        final float vh = mBounds.height();

        final float mw = getCurrentFloor().getWidth();
        final float mh = getCurrentFloor().getHeight();


        mMinScaleFactor = Math.min(
                vw / mw,
                vh / mh
        );


        mBestScaleFactor = Math.max(
                vw / mw,
                vh / mh
        );

        mMaxScaleFactor = MAX_SCALE_FACTOR_BASE * getContext().getResources().getDisplayMetrics().density;
    }




    /**
     * Every path that changes mPos from touch or scaling goes through here. setCenterPoint and the
     * translation setters write mPos directly.
     */
    private void safelySetPos(final PointF newPos) {
        mPos = computeSafePos(newPos);
    }



    /**
     * On an axis where the scaled map is at least as large as the view, mPos is clamped so that no
     * gap appears at either edge. With view 1080, map 1600 and offset 0, the allowed range is
     * [-520, 0]. A smaller map is centred instead: 800 wide gives offset + 140.
     */
    private PointF computeSafePos(final PointF newPos) {
        final PointF view  = new PointF(mBounds.width(), mBounds.height());
        final PointF map   = new PointF(getCurrentFloor().getWidth() * mScaleFactor, getCurrentFloor().getHeight() * mScaleFactor);
        final PointF fixed = new PointF();

        if (view.x <= map.x) {
            fixed.x = Math.max(
                getScaleOffsetX() + (view.x - map.x), //keep the right map edge within the view
                Math.min(
                      newPos.x,
                      getScaleOffsetX() + 0
                )
            );
        } else {
            //map narrower than view: center it
            fixed.x = getScaleOffsetX() + ((view.x - map.x) / 2);
        }

        if (view.y <= map.y) {
            fixed.y = Math.max(
                    getScaleOffsetY() + (view.y - map.y), //keep the bottom map edge within the view
                    Math.min(
                            newPos.y,
                            getScaleOffsetY() + 0
                    )
            );
        } else {
            //map lower than view: center it
            fixed.y = getScaleOffsetY() + ((view.y - map.y) / 2);
        }

        return fixed;
    }




    /* Translations (for animations and other public methods) */

    public float getMapTranslationX() {
        return mPos.x - getScaleOffsetX();
    }

    public float getMapTranslationY() {
        return mPos.y - getScaleOffsetY();
    }

    /**
     * Neither setter redraws; setTranslation calls both and then invalidates.
     */
    public void setMapTranslationX(final float x) {
        mPos.x = getScaleOffsetX() + x;
    }

    public void setMapTranslationY(final float y) {
        mPos.y = getScaleOffsetY() + y;
    }

    public PointF getTranslation() {
        return new PointF(getMapTranslationX(), getMapTranslationY());
    }

    public void setTranslation(final PointF p) {
        setMapTranslationX(p.x);
        setMapTranslationY(p.y);
        invalidate();
    }

    /* Zoom (for animations and other public methods) */
    public void setZoom(final float zoom) {
        safelySetScaleFactor(zoom);
        invalidate();
    }

    public float getZoom() {
        return mScaleFactor;
    }



    /* Scaling code */

    private float getScaleOffsetX() {
        // Focus 100 at scale 3 gives 200; at scale 1 the correction is zero.
        return mScaleFocus.x * (mScaleFactor - 1);
    }

    private float getScaleOffsetY() {
        return mScaleFocus.y * (mScaleFactor - 1);
    }




    /**
     * With min 1.5 and max 3.5, a request of 5 gives 3.5 and a request of 1 gives 1.5.
     */
    private float getSafeScaleFactor(final float newScaleFactor) {
        return Math.max(mMinScaleFactor, Math.min(newScaleFactor, mMaxScaleFactor));
    }

    private void safelySetScaleFactor(final float newScaleFactor) {
        mScaleFactor = getSafeScaleFactor(newScaleFactor);
    }





    // Recursively compute our offsets from the viewport
    private PointF computeViewOffset(final View view) {
        if (view.getParent() == view.getRootView()) {
            return new PointF(view.getLeft(), view.getTop());
        }

        final PointF offset = computeViewOffset((View) view.getParent());

        return new PointF(view.getLeft() + offset.x, view.getTop() + offset.y);
    }












    /**
     * Pinch zoom that keeps the map point under the fingers fixed while the fingers move.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(final ScaleGestureDetector detector) {
            // The new scale is applied first without moving mPos, which keeps the old focus point
            // fixed on screen.
            safelySetScaleFactor(mScaleFactor * detector.getScaleFactor());

            final float viewFocusX = detector.getFocusX() + mViewOffset.x;
            final float viewFocusY = detector.getFocusY() + mViewOffset.y;


            // Converted with the new scale and the old position, giving the map point now under
            // the fingers.
            final PointF newFocus = transformViewPointToMapCoords(new PointF(viewFocusX, viewFocusY));

            final float dx = newFocus.x - mScaleFocus.x;
            final float dy = newFocus.y - mScaleFocus.y;

            // Moving the focus changes the correction term by d*(s-1), and adding the same amount
            // to mPos leaves the map translation unchanged. With d 10 at scale 2, mPos grows by
            // 10, so changing the focus causes no jump.
            final float diffX = dx * mScaleFactor - dx;
            final float diffY = dy * mScaleFactor - dy;

            mPos.x += diffX;
            mPos.y += diffY;

            mScaleFocus = newFocus;

            safelySetPos(mPos);
            enableScrollbarsIfNeeded();
            awakenScrollBars(300, false);

            invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(final ScaleGestureDetector detector) {
            mIsScaling = true;
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(final ScaleGestureDetector detector) {
            mIsScaling = false;
            super.onScaleEnd(detector);
        }
    }








    /**
     * Receives gestures from mGestureDetector. Flings animate the map by the drag distance, and
     * taps select objects.
     */
    public class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
            // Only single-finger flings outside a pinch count.
            if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
                return false;
            }

            if (mScaleDetector.isInProgress()) {
                return false;
            }

            // Above 800 px/s on either axis, the target is the current position plus the finger's
            // travel from down to up (the velocity only acts as the threshold), clamped to the map
            // edges. Moves of 10 px or less in total are not animated.
            if (Math.abs(velocityX) > 800 || Math.abs(velocityY) > 800) {
                final float diffX = e2.getX() - e1.getX();
                final float diffY = e2.getY() - e1.getY();

                final PointF newPos = MapView.this.computeSafePos(new PointF(mPos.x + diffX, mPos.y + diffY));
                final float deltaX = (newPos.x - mPos.x);
                final float deltaY = (newPos.y - mPos.y);

                if ((Math.abs(deltaX) + Math.abs(deltaY)) > 10) {
                    animateBy(deltaX, deltaY);
                }

                awakenScrollBars(300, false);
            }

            return super.onFling(e1, e2, velocityX, velocityY);
        }



        @Override
        public boolean onSingleTapUp(final MotionEvent e) {
            final PointF touchPoint = new PointF(e.getX(), e.getY());
            // The view offset is added because the matrix includes it; without it, the inverse
            // would miss the tapped point by the view's position.
            touchPoint.y += mViewOffset.y;
            touchPoint.x += mViewOffset.x;

            final PointF hit = transformViewPointToMapCoords(touchPoint);

            // A tap on empty space also clears the selection, and the listener is told which of
            // the two happened.
            mLastSelectedObject = tapHitTest(hit);
            if (mLastSelectedObject != null) {
                mMapEventListener.onObjectSelected(mLastSelectedObject.getId());
            } else {
                mMapEventListener.onEmptySpaceClicked();
            }

            return true;
        }
    }





    /**
     * A scrollbar is enabled only on an axis where the scaled map is larger than the view.
     */
    private void enableScrollbarsIfNeeded() {
        setHorizontalScrollBarEnabled((mBounds.right - mBounds.left) < (getCurrentFloor().getWidth() * mScaleFactor));
        setVerticalScrollBarEnabled((mBounds.bottom - mBounds.top) < (getCurrentFloor().getHeight() * mScaleFactor));
    }




    /**
     * Extent is the view size, range is the scaled map size, and offset is the negated map
     * translation. A translation of -520 with range 1600 and extent 1080 places the thumb at the
     * far end.
     */
    @Override
    protected int computeHorizontalScrollExtent() {
        return mBounds.right - mBounds.left;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        // Offset determines position of scrollbar
        return (int) -getMapTranslationX();
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Truncated to int, so the fractional part of the scaled map size is dropped.
        return (int) (getCurrentFloor().getWidth() * mScaleFactor);
    }



    @Override
    protected int computeVerticalScrollExtent() {
        // Vertical counterparts of the horizontal extent, offset and range, using the view and
        // scaled map heights.
        return mBounds.bottom - mBounds.top;
    }


    @Override
    protected int computeVerticalScrollOffset() {
        // Offset determines position of scrollbar
        return (int) -getMapTranslationY();
    }


    @Override
    protected int computeVerticalScrollRange() {
        return (int) (getCurrentFloor().getHeight() * mScaleFactor);
    }
}
