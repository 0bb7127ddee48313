package lt.solderel.android.indoormap.view;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.util.SparseArrayCompat;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

import lt.solderel.android.indoormap.models.Edge;
import lt.solderel.android.indoormap.models.Map;
import lt.solderel.android.indoormap.models.ObjectData;
import lt.solderel.android.indoormap.models.PathNavigator;
import lt.solderel.android.indoormap.models.ShortestPath;
import lt.solderel.android.indoormap.models.ShortestPathWithElevator;

public class MapViewBase extends View {
    protected static final String LOG_TAG = "IndooMaps/MapView";

    protected int mCurrentFloorNumber;
    protected SparseArrayCompat<Map> mFloors;
    protected PathNavigator mRoute;
    protected ObjectData mRouteStart;
    protected int mRouteStartFloor;
    protected ObjectData mRouteEnd;
    protected int mRouteEndFloor;

    protected PointF mRoutePosition = new PointF();

    protected MapEventListener mMapEventListener;

    public MapViewBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFloors = new SparseArrayCompat<>();
    }

    public MapViewBase(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Adds map for a floor
     *
     * @param floorNumber floor number
     * @param map map for floor \p floorNumber
     */
    public void addFloor(int floorNumber, Map map) {
        mFloors.put(floorNumber, map);
    }

    /**
     * Returns null if no map was added for the current floor number.
     */
    protected Map getCurrentFloor() {
        return mFloors.get(mCurrentFloorNumber);
    }

    /** Returns current floor number. */
    public int getCurrentFloorNumber() {
        return mCurrentFloorNumber;
    }

    /** Returns the floor of the next route point, or -1 if there is none. */
    public int getNextRoutePointFloorNumber() {
        return mRoute != null && mRoute.getCurrentNode().getNext() != null
                ? mRoute.getCurrentNode().getNext().getFloor()
                : -1;
    }

    /**
     * mMapEventListener must be set before this is called. Route calculation calls it too.
     */
    public void switchFloor(int floor) {
        mCurrentFloorNumber = floor;
        mMapEventListener.onFloorChanged(floor);
    }

    /**Sets the MapEventListener for this mapView. */
    public void setMapEventListener(MapEventListener listener) {
        mMapEventListener = listener;
    }


    /**
     * Requires mRouteStart and mRouteEnd to be set. Switches the view to the start floor first,
     * which notifies the listener.
     */
    private void calculateRoute() {
        if (mRouteStartFloor != mCurrentFloorNumber) {
            switchFloor(mRouteStartFloor);
        }

        PathNavigator route;

        if (mRouteStartFloor == mRouteEndFloor) {

            // An elevator that is both start and end gets a route built from the start alone.
            if (mRouteStart.isElevator() && mRouteStart == mRouteEnd) {
                route = new ShortestPath(mRouteStartFloor, mRouteStart);
            } else {
                List<Edge> path = mFloors.get(mRouteStartFloor).getShortestPath(mRouteStart.getNode(), mRouteEnd.getNode());
                // A single-edge path uses the constructor without the edge list.
                if (path.size() == 1) {
                    route = new ShortestPath(mRouteStartFloor, mRouteStart, mRouteEnd);
                } else {
                    route = new ShortestPath(mRouteStartFloor, mRouteStart, mRouteEnd, path);
                }
            }


        } else {

            // find the nearest elevator that reaches the end floor
            int lowestDistance = 9999999;
            String endFloorElevatorId = null;
            ObjectData nearestElevator = null;
            for (ObjectData object : mFloors.get(mRouteStartFloor).getElevators()) {
                // Only elevators with a counterpart on the end floor are considered.
                if (object.getElevatorIdForAnotherFloor(mRouteEndFloor) != null) {
                    try {
                        int distance = mFloors.get(mRouteStartFloor).getDistance(mRouteStart.getNode(), object.getNode());
                        // Strict comparison, so on equal distances the first elevator found is
                        // kept. Elevators at 9999999 or more are never chosen.
                        if (distance < lowestDistance) {
                            lowestDistance = distance;
                            nearestElevator = object;
                            endFloorElevatorId = object.getElevatorIdForAnotherFloor(mRouteEndFloor);
                        }
                    } catch (IllegalArgumentException exc) {
                        // skip elevators whose distance can't be measured
                    }
                }
            }

            // No reachable elevator connecting the two floors means no route can be built, so this
            // fails loudly.
            if (nearestElevator == null) {
                throw new RuntimeException(String.format("Could not find elevator from %d to %d floor",
                        mRouteStartFloor, mRouteEndFloor));
            }

            List<Edge> path = mFloors.get(mRouteStartFloor).getShortestPath(mRouteStart.getNode(), nearestElevator.getNode());

            ShortestPath route1;
            if (path.size() == 1) {
                route1 = new ShortestPath(mRouteStartFloor, mRouteStart, nearestElevator);
            } else {
                route1 = new ShortestPath(mRouteStartFloor, mRouteStart, nearestElevator, path);
            }

            // The counterpart elevator on the end floor is found by the id the start-floor
            // elevator gave for that floor.
            ObjectData endFloorElevator = mFloors.get(mRouteEndFloor).getObject(endFloorElevatorId);
            List<Edge> path2 = mFloors.get(mRouteEndFloor).getShortestPath(endFloorElevator.getNode(), mRouteEnd.getNode());
            ShortestPath route2;

            if (path2.size() == 1) {
                route2 = new ShortestPath(mRouteEndFloor, endFloorElevator, mRouteEnd);
            } else {
                route2 = new ShortestPath(mRouteEndFloor, endFloorElevator, mRouteEnd, path2);
            }

            route = new ShortestPathWithElevator(route1, route2);
        }

        mRoute = route;
        mRoutePosition = mRouteStart.getNode().getPoint();
    }

    /**Returns route direction at the current position. */
    public int getCurrentRouteDirection() {
        return mRoute != null ? mRoute.getCurrentNode().getDirectionToNext() : -1;
    }

    /** Finds the id of the object nearest to the current route position. */
    public String findNearestObjectIdNextToCurrentRouteLocation() {
        // Requires a route to be set. mRoute is dereferenced without a check.
        ObjectData object = mFloors.get(mRoute.getCurrentFloor()).getNearestObject(mRoute.getCurrentNode().getNode());
        return object != null ? object.getId() : null;
    }

    /** Returns true if the route is set and there is a next point on it. */
    public boolean canMoveForwardOnRoute() {
        return mRoute != null && mRoute.hasNext();
    }

    /** Returns true if the route is set and there is a previous point on it. */
    public boolean canMoveBackwardOnRoute() {
        return mRoute != null && mRoute.hasPrev();
    }

    /**
     * Sets the start point for route.
     * The object is searched for on all floors of the map.
     */
    public void setRouteStart(String id) {
        // Floors are looked up as 1 through mFloors.size(), so floors must be keyed consecutively
        // from 1. The first floor holding the id wins. If the id is not found, nothing changes.
        for (int i = 1; i <= mFloors.size(); ++i) {
            ObjectData obj = mFloors.get(i).getObject(id);
            if (obj != null) {
                mRouteStart = obj;
                mRouteStartFloor = i;
                // Recalculates immediately once both ends are known, which can switch the
                // displayed floor.
                updateRoute();
                break;
            }
        }
    }

    /**
     * Sets the end point for route.
     * The object is searched for on all floors of the map.
     */
    public void setRouteEnd(String id) {
        for (int i = 1; i <= mFloors.size(); ++i) {
            ObjectData obj = mFloors.get(i).getObject(id);
            if (obj != null) {
                mRouteEnd = obj;
                mRouteEndFloor = i;
                updateRoute();
                break;
            }
        }
    }

    /**
     * With either end missing, the route is dropped rather than kept stale.
     */
    private void updateRoute() {
        if (mRouteStart != null && mRouteEnd != null) {
            calculateRoute();
        } else {
            mRoute = null;
        }
    }

    /**
     * Sets the route.
     * The objects are searched for on all floors of the map.
     */
    public void setRoute(String fromId, String toId) {
        // There is no early exit, so an id present on several floors resolves to the highest
        // floor. An id that is not found leaves the previous start or end in place.
        for (int i = 1; i <= mFloors.size(); ++i) {
            ObjectData obj = mFloors.get(i).getObject(fromId);
            if (obj != null) {
                mRouteStart = obj;
                mRouteStartFloor = i;
            }
            obj = mFloors.get(i).getObject(toId);
            if (obj != null) {
                mRouteEnd = obj;
                mRouteEndFloor = i;
            }
        }
        updateRoute();
    }

    /**Clears the planned route. */
    public void clearRoute() {
        // The start and end floor numbers are left as they were. They are overwritten when new
        // ends are set.
        mRoute = null;
        mRouteStart = null;
        mRouteEnd = null;
    }



    public interface MapEventListener {
        void onFloorChanged(int floorNumber);
        void onObjectSelected(String id);
        void onEmptySpaceClicked();
    }

}
