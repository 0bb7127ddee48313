/*
 * Contract for stepping through a route node by node and drawing it per floor. In ShortestPath,
 * the methods taking a floor return null for any floor but its own.
 */
package lt.solderel.android.indoormap.models;

import android.graphics.Path;

public interface PathNavigator {

    public Path getPathToNext(int floor);

    public Path getPathToPrev(int floor);

    public boolean hasNext();

    public boolean hasPrev();

    public void moveToNext();

    public void moveToPrev();

    public PathNode getCurrentNode();

    public PathNode getStartNode(int floor);

    public PathNode getEndNode(int floor);

    public int getCurrentFloor();

    public ObjectData getStartObject(int floor);

    public ObjectData getEndObject(int floor);

}
