/*
 * Implements PathNavigator for a route on a single floor, held as an ordered list of PathNodes
 * plus an index to the current one. The three constructors build a one-node route for a single
 * object, a direct two-node route, or a route from Dijkstra edges. In the last case only turning
 * nodes become PathNodes and the rest become intermediate points. Every floor-taking method
 * answers only for the floor given at construction.
 */
package lt.solderel.android.indoormap.models;

import android.graphics.Path;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ShortestPath implements PathNavigator {

    private ArrayList<PathNode> path;
    private int floorNumber;
    private int currentNode;
    private ObjectData startObject;
    private ObjectData endObject;

    /**
     * Start and end are the same node, so hasNext is false from the outset.
     */
    public ShortestPath(int floorNumber, ObjectData object) {
        currentNode = 0;
        this.floorNumber = floorNumber;
        this.startObject = object;
        this.endObject = object;
        path = new ArrayList<PathNode>();
        PathNode start = new PathNode(object.getNode(), floorNumber);
        path.add(start);
    }

    /**
     * There are no intermediate points, so the drawn route is one straight line.
     */
    public ShortestPath(int floorNumber, ObjectData startObject, ObjectData endObject) {
        currentNode = 0;
        this.floorNumber = floorNumber;
        this.startObject = startObject;
        this.endObject = endObject;
        path = new ArrayList<PathNode>();
        PathNode start = new PathNode(startObject.getNode(), floorNumber);
        PathNode end = new PathNode(endObject.getNode(), floorNumber);
        end.setPrev(start);
        start.setNext(end);
        path.add(start);
        path.add(end);
    }

    /**
     * Expects the non-null edge list from Map.getShortestPath between the two objects' nodes. An
     * empty list yields a direct two-node route.
     */
    public ShortestPath(int floorNumber, ObjectData start, ObjectData end, List<Edge> edges) {
        currentNode = 0;
        this.floorNumber = floorNumber;
        this.startObject = start;
        this.endObject = end;
        path = new ArrayList<PathNode>();
        ArrayList<Node> nodes = new ArrayList<Node>(edges.size() / 2 + 2);

        nodes.add(start.getNode());
        // Edges may be stored in either orientation, so the node between step i and step i + 1 is
        // found as the one they share. n edges give n + 1 nodes.
        for (int i = 0; i < edges.size() - 1; i++) {
            final Edge currentEdge = edges.get(i);
            final Edge nextEdge = edges.get(i + 1);

            nodes.add(currentEdge.getTo(nextEdge));
        }
        nodes.add(end.getNode());

        // Nodes where the path turns become path nodes, the rest are kept as intermediate points
        PathNode currentNode;
        // The local currentNode shadows the int field, which was already set to 0 above.
        PathNode startNode = new PathNode(nodes.get(0), floorNumber);
        currentNode = startNode;
        for (int i = 1; i < nodes.size() - 1; i++) {
            Edge e1 = new Edge(nodes.get(i - 1), nodes.get(i));
            Edge e2 = new Edge(nodes.get(i), nodes.get(i + 1));
            final int angle = e1.getAngle(e2);
            // The bounds are inclusive, so an angle of 35 or -35 counts as a turn here. Nodes S,
            // A, B, C, E turning only at B give the path S, B, E, with A between S and B and C
            // between B and E.
            if (angle >= 35 || angle <= -35) {
                PathNode prevNode = currentNode;
                currentNode = new PathNode(nodes.get(i), floorNumber);
                prevNode.setNext(currentNode);
                currentNode.setPrev(prevNode);
                // prevNode's list is complete once the new node takes over, so the reversed copy
                // holds its final contents.
                currentNode.setBetweenThisAndPrev(prevNode.getBetweenThisAndNext());
                path.add(prevNode);
            } else {
                currentNode.addNodeBetweenThisAndNext(nodes.get(i));
            }
        }
        PathNode endNode = new PathNode(nodes.get(nodes.size() - 1), floorNumber);
        endNode.setPrev(currentNode);
        currentNode.setNext(endNode);
        endNode.setBetweenThisAndPrev(currentNode.getBetweenThisAndNext());
        // The last turning node, or the start node if there was no turn, is added to the list only
        // here.
        path.add(currentNode);
        path.add(endNode);
    }

    /**
     * Draws the whole route regardless of the current index, going from each path node through its
     * intermediate points in order.
     */
    @Override
    public Path getPathToNext(int floor) {
        if (floor == floorNumber) {
            Path path = new Path();
            PathNode firstNode = getStartNode(floor);
            PathNode lastNode = getEndNode(floor);
            path.moveTo(firstNode.getNode().getX(), firstNode.getNode().getY());
            for (PathNode node : this.path) {
                path.lineTo(node.getNode().getX(), node.getNode().getY());
                for (Node point : node.getBetweenThisAndNext()) {
                    path.lineTo(point.getX(), point.getY());
                }
            }
            path.lineTo(lastNode.getNode().getX(), lastNode.getNode().getY());

            return path;
        } else {
            return null;
        }
    }

    @Override
    public Path getPathToPrev(int floor) {
        if (floor == floorNumber) {
            Path path = new Path();
            PathNode firstNode = getStartNode(floor);
            PathNode lastNode = getEndNode(floor);
            path.moveTo(lastNode.getNode().getX(), lastNode.getNode().getY());
            // The shared list is reversed in place for this walk and reversed back afterwards, so
            // its order is restored only once the loop ends.
            Collections.reverse(this.path);
            for (PathNode node : this.path) {
                path.lineTo(node.getNode().getX(), node.getNode().getY());
                for (Node point : node.getBetweenThisAndPrev()) {
                    path.lineTo(point.getX(), point.getY());
                }
            }
            path.lineTo(firstNode.getNode().getX(), firstNode.getNode().getY());
            Collections.reverse(this.path);

            return path;
        } else {
            return null;
        }
    }

    @Override
    public boolean hasNext() {
        return currentNode + 1 < path.size();
    }

    @Override
    public boolean hasPrev() {
        return currentNode - 1 >= 0;
    }

    /**
     * There is no bounds check, so call hasNext first; otherwise getCurrentNode throws
     * IndexOutOfBoundsException.
     */
    @Override
    public void moveToNext() {
        currentNode++;
    }

    @Override
    public void moveToPrev() {
        currentNode--;
    }

    @Override
    public PathNode getCurrentNode() {
        return path.get(currentNode);
    }

    @Override
    public PathNode getStartNode(int floor) {
        return floor == floorNumber ? path.get(0) : null;
    }

    @Override
    public PathNode getEndNode(int floor) {
        return floor == floorNumber ? path.get(path.size() - 1) : null;
    }

    @Override
    public int getCurrentFloor() {
        return floorNumber;
    }

    @Override
    public ObjectData getStartObject(int floor) {
        return floor == floorNumber ? startObject : null;
    }

    @Override
    public ObjectData getEndObject(int floor) {
        return floor == floorNumber ? endObject : null;
    }
}
