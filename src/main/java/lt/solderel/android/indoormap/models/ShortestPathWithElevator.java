/*
 * Joins two single-floor routes into one navigator that steps across both: the first leg ends at
 * an elevator, and the second starts at the matching elevator on another floor. The constructor
 * links the first leg's end node to the second leg's start node. currentPath records which leg
 * stepping acts on, and moving past the first leg's end switches legs instead of advancing.
 * Per-floor queries go to whichever leg's floor matches the argument.
 */
package lt.solderel.android.indoormap.models;

import android.graphics.Path;

public class ShortestPathWithElevator implements PathNavigator {

    private ShortestPath toElevator;
    private ShortestPath fromElevator;
    /**
     * The active leg; it starts as toElevator and only ever holds one of the two legs.
     */
    private ShortestPath currentPath;

    public ShortestPathWithElevator(ShortestPath toElevator, ShortestPath fromElevator) {
        this.toElevator = toElevator;
        this.fromElevator = fromElevator;

        // Linking these nodes makes getNext on the first leg's last node return the second leg's
        // first node, so callers walking node links see one chain across floors.
        PathNode elevatorA = toElevator.getEndNode(toElevator.getCurrentFloor());
        PathNode elevatorB = fromElevator.getStartNode(fromElevator.getCurrentFloor());
        elevatorA.setNext(elevatorB);
        elevatorB.setPrev(elevatorA);

        currentPath = toElevator;
    }

    @Override
    public boolean hasNext() {
        // While on the first leg a next step always exists, because at its end moveToNext switches
        // to the second leg.
        return currentPath == toElevator || currentPath.hasNext();
    }

    @Override
    public boolean hasPrev() {
        return currentPath == fromElevator || currentPath.hasPrev();
    }

    @Override
    public void moveToNext() {
        // The switch itself counts as the step, so the second leg is not advanced; the current
        // node becomes whatever node fromElevator currently holds.
        if (currentPath == toElevator && !toElevator.hasNext()) {
                currentPath = fromElevator;
        } else {
            currentPath.moveToNext();
        }
    }

    @Override
    public void moveToPrev() {
        if (currentPath == fromElevator && !fromElevator.hasPrev()) {
            currentPath = toElevator;
        } else {
            currentPath.moveToPrev();
        }
    }

    @Override
    public PathNode getCurrentNode() {
        return currentPath.getCurrentNode();
    }

    @Override
    public Path getPathToNext(int floor) {
        // A leg is picked by comparing floor to each leg's floor. The first leg wins if both
        // match, and any other floor yields null.
        return floor == toElevator.getCurrentFloor()
                ? toElevator.getPathToNext(floor)
                : floor == fromElevator.getCurrentFloor()
                    ? fromElevator.getPathToNext(floor)
                    : null;
    }

    @Override
    public Path getPathToPrev(int floor) {
        return floor == toElevator.getCurrentFloor()
                ? toElevator.getPathToPrev(floor)
                : floor == fromElevator.getCurrentFloor()
                ? fromElevator.getPathToPrev(floor)
                : null;
    }

    @Override
    public PathNode getStartNode(int floor) {
        return floor == toElevator.getCurrentFloor()
                ? toElevator.getStartNode(floor)
                : floor == fromElevator.getCurrentFloor()
                ? fromElevator.getStartNode(floor)
                : null;
    }

    @Override
    public PathNode getEndNode(int floor) {
        return floor == toElevator.getCurrentFloor()
                ? toElevator.getEndNode(floor)
                : floor == fromElevator.getCurrentFloor()
                ? fromElevator.getEndNode(floor)
                : null;
    }

    @Override
    public int getCurrentFloor() {
        // Follows the active leg, so the result changes when moveToNext or moveToPrev switches
        // legs.
        return currentPath.getCurrentFloor();
    }

    @Override
    public ObjectData getStartObject(int floor) {
        return floor == toElevator.getCurrentFloor()
                ? toElevator.getStartObject(floor)
                : floor == fromElevator.getCurrentFloor()
                ? fromElevator.getStartObject(floor)
                : null;
    }

    @Override
    public ObjectData getEndObject(int floor) {
        return floor == toElevator.getCurrentFloor()
                ? toElevator.getEndObject(floor)
                : floor == fromElevator.getCurrentFloor()
                ? fromElevator.getEndObject(floor)
                : null;
    }
}
