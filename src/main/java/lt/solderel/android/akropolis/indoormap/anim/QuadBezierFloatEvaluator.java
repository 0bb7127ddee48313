/*
 * Float evaluator that follows a quadratic Bézier from (0, start) to (1, end) and returns its
 * height at the given fraction of arc length; the curve is built on the first call and then
 * reused.
 */
package lt.solderel.android.akropolis.indoormap.anim;

import android.graphics.Path;
import android.graphics.PathMeasure;

import com.nineoldandroids.animation.FloatEvaluator;

public class QuadBezierFloatEvaluator extends FloatEvaluator {
  
  private float middle;
  private Path path;
  private PathMeasure measure;
  private float length;

  public QuadBezierFloatEvaluator(float origMiddle) {

    // A quadratic's midpoint height is (start + 2*control + end) / 4, so doubling works out: with
    // start and end 0 and origMiddle 10, control 20 puts the midpoint at height 10.
    middle = 2 * origMiddle;
  }

  @Override
  public Float evaluate(float fraction, Number startValue, Number endValue) {

    if (path == null) {
      path = new Path();

      path.moveTo(0, startValue.floatValue());
      path.quadTo(0.5f, middle, 1, endValue.floatValue());
      measure = new PathMeasure(path, false);
      length = measure.getLength();
    }

    float[] pos = new float[2];
    float[] tan = new float[2];
    measure.getPosTan(length * fraction, pos, tan);

    return pos[1];
  }

}
