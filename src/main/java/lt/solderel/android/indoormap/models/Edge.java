/*
 * Models a connection between two map nodes, with its straight-line length computed once at
 * construction. Given a second edge that shares a node, it orders three points: the far end of
 * this edge, the shared node, then the far end of the other edge. The turn angle in degrees is
 * derived from that order.
 */
package lt.solderel.android.indoormap.models;

import java.util.Locale;

public class Edge {

    private final Node fromNode;
    private final Node toNode;
    private final double distance;

    public Edge(Node from, Node to) {
        fromNode = from;
        toNode = to;
        double xDist = to.getX() - from.getX();
        double yDist = to.getY() - from.getY();
        distance = Math.sqrt(xDist * xDist + yDist * yDist);
    }

    public Node getFrom() {
        return fromNode;
    }

    public Node getTo() {
        return toNode;
    }

    public double getDistance() {
        return distance;
    }

    /**
     * Both bearings are measured with atan2(x, y) and rounded before subtracting. The difference
     * is then folded so that a straight continuation gives 0. For a (0,0), b (0,10), c (10,10):
     * aAngle is 180, cAngle is 90, the difference is -90 and the result is -180 - (-90) = -90. For
     * c (0,20) the difference is -180 and the result is 0.
     */
    public int getAngle(Edge other) throws IllegalArgumentException {
        Node[] path = getPath(other);

        Node a = path[0];
        Node b = path[1];
        Node c = path[2];

        float xa = a.getX() - b.getX();
        float ya = a.getY() - b.getY();
        float xc = c.getX() - b.getX();
        float yc = c.getY() - b.getY();

        long aAngle = Math.round(Math.toDegrees(Math.atan2(xa, ya)));
        long cAngle = Math.round(Math.toDegrees(Math.atan2(xc, yc)));

        int angle = (int) (cAngle - aAngle);
        angle = (angle >= 0) ? 180 - angle : -180 - angle;

        return angle;
    }

    public Node getFrom(Edge other) {
        return getPath(other)[0];
    }

    /**
     * Returns the node shared with other, whichever way either edge is stored.
     */
    public Node getTo(Edge other) {
        return getPath(other)[1];
    }

    /**
     * The four checks run in order, so if both ends are shared (the same or a reversed edge) the
     * first match wins. No shared node throws IllegalArgumentException.
     */
    private Node[] getPath(Edge other) {
        Node a, b, c;
        if (fromNode.equals(other.getFrom())) {
            a = toNode;
            b = fromNode;
            c = other.getTo();
        } else if (fromNode.equals(other.getTo())) {
            a = toNode;
            b = fromNode;
            c = other.getFrom();
        } else if (toNode.equals(other.getTo())) {
            a = fromNode;
            b = toNode;
            c = other.getFrom();
        } else if (toNode.equals(other.getFrom())) {
            a = fromNode;
            b = toNode;
            c = other.getTo();
        } else {
            throw new IllegalArgumentException(
                    String.format("Provided edge doesn't have a common node with this egde:\n" +
                            "This:  %s\n" +
                            "Other: %s", toString(), other.toString()));
        }
        return new Node[]{a, b, c};
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "{%s <-%03.0f-> %s}", fromNode.toString(), distance, toNode.toString());
    }
}
