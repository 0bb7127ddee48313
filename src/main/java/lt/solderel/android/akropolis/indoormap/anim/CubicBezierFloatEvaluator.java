/*
 * Float evaluator that follows a cubic Bézier from (0, start) to (1, end), with control points at
 * x 0.33 and 0.66 and heights c1 and c2, and returns the curve's height after the given fraction
 * of its arc length.
 */
package lt.solderel.android.akropolis.indoormap.anim;

import android.graphics.Path;
import android.graphics.PathMeasure;

import com.nineoldandroids.animation.FloatEvaluator;

public class CubicBezierFloatEvaluator extends FloatEvaluator {

  private float c1;
  private float c2;
  private Path path;
  private PathMeasure measure;
  private float length;

  public CubicBezierFloatEvaluator(float c1, float c2) {

    this.c1 = c1;
    this.c2 = c2;
  }

  @Override
  public Float evaluate(float fraction, Number startValue, Number endValue) {

    // The path is built from the first call's start and end values and then reused, so later calls
    // with other endpoints still get the first curve.
    if (path == null) {
      path = new Path();

      path.moveTo(0, startValue.floatValue());
      path.cubicTo(0.33f, c1, 0.66f, c2, 1, endValue.floatValue());
      measure = new PathMeasure(path, false);
      length = measure.getLength();
    }

    float[] pos = new float[2];
    float[] tan = new float[2];
    measure.getPosTan(length * fraction, pos, tan);

    return pos[1];
  }
}
