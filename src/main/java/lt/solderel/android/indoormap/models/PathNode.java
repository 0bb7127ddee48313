/*
 * One step of a route on a given floor, doubly linked to its neighbours, with the straight-run
 * nodes between it and each neighbour kept as extra points. The direction to each neighbour and
 * the drawn Path to it are computed on first request and cached. Links and intermediate lists
 * should therefore be final before those getters are called. Directions compare floors to detect
 * elevator steps; otherwise the angle at this node, from Edge.getAngle, is turned into a
 * PathDirection code.
 */
package lt.solderel.android.indoormap.models;

import android.graphics.Path;
import android.util.FloatMath;

import java.util.ArrayList;
import java.util.List;

public class PathNode {

    /**
     * -1 marks a direction not yet computed; no PathDirection code is negative.
     */
    private int directionToNext = -1;
    private int directionToPrev = -1;

    private int floor;
    private Node node;
    private PathNode next;
    private PathNode prev;

    private Path pathToNext;
    private Path pathToPrev;

    private ArrayList<Node> betweenThisAndNext;
    private ArrayList<Node> betweenThisAndPrev;

    public PathNode(Node node, int floor) {
        betweenThisAndNext = new ArrayList<Node>();
        betweenThisAndPrev = new ArrayList<Node>();
        this.floor = floor;
        this.node = node;
    }

    public PathNode getNext() {
        return next;
    }

    public void setNext(PathNode next) {
        this.next = next;
    }

    public PathNode getPrev() {
        return prev;
    }

    public void setPrev(PathNode prev) {
        this.prev = prev;
    }

    public int getDirectionToNext() {
        if (directionToNext == -1) {
            directionToNext = getDirection(true);
        }
        return directionToNext;
    }

    public int getDirectionToPrev() {
        if (directionToPrev == -1) {
            directionToPrev = getDirection(false);
        }
        return directionToPrev;
    }

    public Node getNode() {
        return node;
    }

    public int getFloor() {
        return floor;
    }

    public Path getPathToNext() {
        // Returns null when there is no next node or it lies on another floor, so an elevator hop
        // draws nothing.
        if (next != null && floor == next.getFloor()) {
            if (pathToNext == null) {
                pathToNext = getPathBetweenNodes(node, next.getNode(), betweenThisAndNext);
            }
            return pathToNext;
        } else {
            return null;
        }
    }

    /**
     * Mirrors getPathToNext, using the intermediate points stored in this-to-previous order.
     */
    public Path getPathToPrev() {
        if (prev != null && floor == prev.getFloor()) {
            if (pathToPrev == null) {
                pathToPrev = getPathBetweenNodes(node, prev.getNode(), betweenThisAndPrev);
            }
            return pathToPrev;
        } else {
            return null;
        }
    }

    /**
     * Nodes must be added in walking order, from this node toward the next.
     */
    public void addNodeBetweenThisAndNext(Node node) {
        betweenThisAndNext.add(node);
    }

    public ArrayList<Node> getBetweenThisAndNext() {
        return betweenThisAndNext;
    }

    public ArrayList<Node> getBetweenThisAndPrev() {
        return betweenThisAndPrev;
    }

    // Stores the given nodes in reverse order, so they run from this node towards the previous one.
    public void setBetweenThisAndPrev(ArrayList<Node> betweenThisAndPrev) {
        int size = betweenThisAndPrev.size();
        this.betweenThisAndPrev = new ArrayList<Node>(size);
        for (int i = 0; i < size; i++) {
            this.betweenThisAndPrev.add(i, betweenThisAndPrev.get(size - (i + 1)));
        }
    }

    /**
     * Straight-line distance to the neighbour, ignoring the intermediate points; 0 when there is
     * no neighbour.
     */
    public double getDistanceToNext() {
        if (next != null) {
            float x = next.getNode().getX() - node.getX();
            float y = next.getNode().getY() - node.getY();
            return FloatMath.sqrt(x * x + y * y);
        } else {
            return 0;
        }
    }

    public double getDistanceToPrev() {
        if (prev != null) {
            float x = prev.getNode().getX() - node.getX();
            float y = prev.getNode().getY() - node.getY();
            return FloatMath.sqrt(x * x + y * y);
        } else {
            return 0;
        }
    }

    /**
     * The path runs from start, through each intermediate node in list order, to end.
     */
    private Path getPathBetweenNodes(Node start, Node end, List<Node> between) {

        Path p = new Path();
        p.moveTo(start.getX(), start.getY());
        for (Node node : between) {
            p.lineTo(node.getX(), node.getY());
        }
        p.lineTo(end.getX(), end.getY());

        return p;
    }

    /**
     * Branch order matters. A forward step from a node reached by elevator returns FORWARD even if
     * its next node is also on another floor. The elevator branches are reached only when the
     * neighbour in that direction exists.
     */
    private int getDirection(boolean isForward) {

        Node prevNode;
        Node nextNode;

        if (isForward && next == null) {
            return PathDirection.FINISH;
        } else if (!isForward && prev == null) {
            return PathDirection.FINISH;
        } else if (isForward && (prev == null || floor != prev.getFloor())) {
            // Leaving an elevator is a fresh start on this floor, like the route start.
            return PathDirection.FORWARD;
        } else if (!isForward && next == null) {
            return PathDirection.FORWARD;
        } else if (isForward && floor > next.getFloor()) {
            return PathDirection.ELEVATOR_DOWN;
        } else if (isForward && floor < next.getFloor()) {
            return PathDirection.ELEVATOR_UP;
        } else if (!isForward && floor > prev.getFloor()) {
            return PathDirection.ELEVATOR_DOWN;
        } else if (!isForward && floor < prev.getFloor()) {
            return PathDirection.ELEVATOR_UP;
        }

        // Uses the intermediate point nearest this node on each side, so the angle reflects the
        // local turn rather than the line to a distant path node.
        if (betweenThisAndPrev.size() > 0) {
            prevNode = betweenThisAndPrev.get(0);
        } else {
            prevNode = prev.getNode();
        }

        if (betweenThisAndNext.size() > 0) {
            nextNode = betweenThisAndNext.get(0);
        } else {
            nextNode = next.getNode();
        }

        Edge e1;
        Edge e2;
        // Going forward, getAngle orders the points as prevNode, this node, nextNode; going
        // backward, as nextNode, this node, prevNode.
        if (isForward) {
            e1 = new Edge(prevNode, node);
            e2 = new Edge(node, nextNode);
        } else {
            // Walking backwards the edges swap roles
            e1 = new Edge(node, nextNode);
            e2 = new Edge(prevNode, node);
        }

        // With prevNode (0,0), this node (0,10) and nextNode (10,10), the angle is -90, which is
        // not above -60, so the result is SHARP_TURN_LEFT. An angle of exactly 60 gives
        // BLUNT_TURN_RIGHT.
        int angle = e1.getAngle(e2);

        if (angle > PathDirection.THRESHOLD_SHARP_TURN_RIGHT) {
            return PathDirection.SHARP_TURN_RIGHT;
        } else if (angle > PathDirection.THRESHOLD_BLUNT_TURN_RIGHT) {
            return PathDirection.BLUNT_TURN_RIGHT;
        } else if (angle > PathDirection.THRESHOLD_BLUNT_TURN_LEFT) {
            return PathDirection.NO_TURN;
        } else if (angle > PathDirection.THRESHOLD_SHARP_TURN_LEFT) {
            return PathDirection.BLUNT_TURN_LEFT;
        } else {
            return PathDirection.SHARP_TURN_LEFT;
        }
    }
}
