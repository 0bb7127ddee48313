/*
 * Integer codes for route step kinds, plus turn-angle limits in degrees as returned by
 * Edge.getAngle and checked by PathNode.getDirection.
 */
package lt.solderel.android.indoormap.models;

public class PathDirection {

    public static final int NO_TURN = 0;

    public static final int SHARP_TURN_LEFT = 1;
    public static final int SHARP_TURN_RIGHT = 2;

    public static final int BLUNT_TURN_LEFT = 3;
    public static final int BLUNT_TURN_RIGHT = 4;

    public static final int ELEVATOR_UP = 5;
    public static final int ELEVATOR_DOWN = 6;

    public static final int FINISH = 7;

    public static final int FORWARD = 8;

    /**
     * Comparisons against these limits are strict, so exactly 60 is a blunt right turn and exactly
     * -35 is a blunt left one.
     */
    public static final int THRESHOLD_SHARP_TURN_LEFT = -60;
    public static final int THRESHOLD_SHARP_TURN_RIGHT = 60;

    public static final int THRESHOLD_BLUNT_TURN_LEFT = -35;
    public static final int THRESHOLD_BLUNT_TURN_RIGHT = 35;

}
