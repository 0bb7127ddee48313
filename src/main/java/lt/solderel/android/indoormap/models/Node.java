package lt.solderel.android.indoormap.models;

import android.graphics.PointF;

/**
 * A vertex of a floor's walkable graph, at integer map coordinates. Map creates one instance per
 * JSON node and the graph and edges share it, so equality stays by instance.
 */
public class Node {

    private final String id;
    private final int x;
    private final int y;

    public Node(String id, int x, int y) {
        this.id = id;
        this.x = x;
        this.y = y;
    }

    public String getId() {
        return id;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    /**
     * A new point on each call, so callers may change it.
     */
    public PointF getPoint() {
        return new PointF(x, y);
    }

    @Override
    public String toString() {
        return id + "(" + x + "," + y + ")";
    }
}
