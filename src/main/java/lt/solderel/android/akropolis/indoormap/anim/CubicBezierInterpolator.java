/*
 * Time interpolator that maps an input fraction to the height of a cubic Bézier from (0,0) to
 * (1,1), taken at that fraction of the curve's arc length rather than at that x.
 */
package lt.solderel.android.akropolis.indoormap.anim;

import android.animation.TimeInterpolator;
import android.graphics.Path;
import android.graphics.PathMeasure;

public class CubicBezierInterpolator implements TimeInterpolator {

  private PathMeasure measure;
  private Path path = new Path();
  private float length;

  public CubicBezierInterpolator(float x1, float y1, float x2, float y2) {

    path.moveTo(0, 0);
    path.cubicTo(x1, y1, x2, y2, 1, 1);
    measure = new PathMeasure(path, false);
    length = measure.getLength();
  }

  @Override
  public float getInterpolation(float input) {

    float pos[] = new float[2];
    float tan[] = new float[2];
    // Position is found by distance along the curve, so input 0 gives height 0 and input 1 reaches
    // the end point at height 1.
    measure.getPosTan(length * input, pos, tan);

    return pos[1];
  }

  /**
   * The four factories use the control points of the CSS ease, ease-in, ease-out and ease-in-out
   * timing curves.
   */
  public static CubicBezierInterpolator Ease() {
    return new CubicBezierInterpolator(0.25f, 0.1f, 0.25f, 1);
  }

  public static CubicBezierInterpolator EaseIn() {
    return new CubicBezierInterpolator(0.42f, 0, 1, 1);
  }

  public static CubicBezierInterpolator EaseOut() {
    return new CubicBezierInterpolator(0, 0, 0.58f, 1);
  }

  public static CubicBezierInterpolator EaseInOut() {
    return new CubicBezierInterpolator(0.42f, 0, 0.58f, 1);
  }

}
