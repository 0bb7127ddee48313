/*
 * Callbacks for a fling's start, its remaining time and its end.
 */
package lt.solderel.android.akropolis.view;

public interface FlingTimeListener {
    void onFlingStart(int flingTime);
    void onFlingTimeLeft(int flingTimeLeft);
    void onFlingEnd();
}
