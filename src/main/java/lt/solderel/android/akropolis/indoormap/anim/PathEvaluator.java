/*
 * Type evaluator that moves a point along a fixed Path and returns the point lying at the given
 * fraction of the path's length.
 */
package lt.solderel.android.akropolis.indoormap.anim;

import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;

import com.nineoldandroids.animation.TypeEvaluator;

public class PathEvaluator implements TypeEvaluator<PointF> {

  private float[] pos = new float[2];
  private float[] tan = new float[2];
  private PathMeasure measure;
  private float length;

  public PathEvaluator(Path path) {

    measure = new PathMeasure(path, false);
    length = measure.getLength();
  }

  @Override
  public PointF evaluate(float fraction, PointF startValue, PointF endValue) {

    // startValue and endValue are ignored; the shared pos and tan buffers are overwritten on each
    // call, so a new PointF is returned every time.
    measure.getPosTan(length * fraction, pos, tan);
    return new PointF(pos[0], pos[1]);
  }
}
