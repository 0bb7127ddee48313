/*
 * Checks the indoor map's routing rules directly. Some checks use hand-built nodes and path nodes,
 * others use the bundled Kaunas floor JSON files read from the source tree. The view helper puts
 * floors into a MapView with no-op listeners, numbered from 1. leg builds a single-floor
 * ShortestPath between two objects, and turn builds a three-node path with a given turn. The walk
 * helpers collect direction codes as a route is stepped through. In the codes checked here, 8
 * marks a route's start and 7 its end going forward, 5 a lift up, 6 a lift down, and 0 to 4 the
 * turns on one floor.
 */
package lt.solderel.android.akropolis.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import lt.solderel.android.indoormap.models.Edge;
import lt.solderel.android.indoormap.models.Map;
import lt.solderel.android.indoormap.models.Node;
import lt.solderel.android.indoormap.models.ObjectData;
import lt.solderel.android.indoormap.models.PathNavigator;
import lt.solderel.android.indoormap.models.PathNode;
import lt.solderel.android.indoormap.models.ShortestPath;
import lt.solderel.android.indoormap.models.ShortestPathWithElevator;
import lt.solderel.android.indoormap.view.MapView;
import lt.solderel.android.indoormap.view.MapViewBase;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Route rules on hand-made nodes and on the bundled Kaunas floors (y grows downwards). */
@RunWith(RobolectricTestRunner.class)
public class RouteRulesTest {

    private static JSONObject json(int n) throws Exception {
        // The path is relative to the working directory, so the tests expect to run from the
        // module root.
        String path = "src/main/res/raw/kaunas_map_" + n + ".json";
        return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    private static Map floor(int n) throws Exception {
        return new Map(json(n));
    }

    /** A map view holding the given maps as floors 1, 2... */
    private static MapView view(Map... floors) {
        MapView view = new MapView(RuntimeEnvironment.getApplication(), null);
        view.setMapEventListener(new MapViewBase.MapEventListener() {
            public void onFloorChanged(int floorNumber) {
            }

            public void onObjectSelected(String id) {
            }

            public void onEmptySpaceClicked() {
            }
        });
        for (int i = 0; i < floors.length; i++) {
            // The array index becomes the floor number, so floors[0] is floor 1.
            view.addFloor(i + 1, floors[i]);
        }
        return view;
    }

    private static ShortestPath leg(int n, Map map, String from, String to) {
        ObjectData a = map.getObject(from);
        ObjectData b = map.getObject(to);
        // Builds the leg from the graph's shortest path between the two objects' nodes.
        return new ShortestPath(n, a, b, map.getShortestPath(a.getNode(), b.getNode()));
    }

    /** Walks south from (0,0) to (0,100), then turns by deg (positive right) for 100 units. */
    private static PathNode turn(double deg) {
        PathNode a = new PathNode(new Node("a", 0, 0), 1);
        PathNode b = new PathNode(new Node("b", 0, 100), 1);
        double r = Math.toRadians(deg);
        // Walking south, the right hand points west, so a right turn gives negative x. For
        // example, 90 gives c = (-100, 100), 0 gives (0, 200), and 60 gives (-87, 150).
        PathNode c = new PathNode(new Node("c", (int) Math.round(-100 * Math.sin(r)),
                100 + (int) Math.round(100 * Math.cos(r))), 1);
        link(a, b);
        link(b, c);
        return b;
    }

    private static void link(PathNode a, PathNode b) {
        a.setNext(b);
        // Links both ways, so direction codes can be read forwards and backwards.
        b.setPrev(a);
    }

    /** Direction codes met walking the route forward from its start. */
    private static List<Integer> walk(PathNavigator route) {
        // Records the current node's code before each move, so n moves give n + 1 codes.
        List<Integer> codes = new ArrayList<Integer>();
        codes.add(route.getCurrentNode().getDirectionToNext());
        while (route.hasNext()) {
            route.moveToNext();
            codes.add(route.getCurrentNode().getDirectionToNext());
        }
        return codes;
    }

    @Test
    public void edgeAngleInEveryOrientation() {
        Node a = new Node("a", 0, 0);
        Node b = new Node("b", 0, 10);
        Node left = new Node("l", 10, 10);
        // a to b runs south and "left" lies east of b, so this is a left turn (-90). The four
        // calls show that the direction of either edge does not change the result.
        assertEquals(-90, new Edge(a, b).getAngle(new Edge(b, left)));
        assertEquals(-90, new Edge(a, b).getAngle(new Edge(left, b)));
        assertEquals(-90, new Edge(b, a).getAngle(new Edge(b, left)));
        assertEquals(-90, new Edge(b, a).getAngle(new Edge(left, b)));
        try {
            // Edges that share no node raise IllegalArgumentException.
            new Edge(a, b).getAngle(new Edge(left, new Node("x", 20, 20)));
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void pathNodeTurnsEndsAndFloors() {
        // Codes by angle: 0 at 35°, 4 at 60°, 2 at 61°, 3 at -40° and 1 at -90°. So 60° and 61°
        // fall on different sides of a boundary.
        assertEquals(2, turn(61).getDirectionToNext());
        assertEquals(4, turn(60).getDirectionToNext());
        assertEquals(0, turn(35).getDirectionToNext());
        assertEquals(3, turn(-40).getDirectionToNext());
        assertEquals(1, turn(-90).getDirectionToNext());
        assertEquals(2, turn(-90).getDirectionToPrev()); // walked back, a left turn is a right one

        PathNode mid = turn(-45);
        // The added node w lies west of b. The turn is then measured towards w, a 90° right turn
        // (2), and no longer towards c at -45°.
        mid.addNodeBetweenThisAndNext(new Node("w", -100, 100));
        assertEquals(2, mid.getDirectionToNext());

        // The start node reads 8 forward and 7 backward; the end node reads the opposite.
        assertEquals(8, mid.getPrev().getDirectionToNext());
        assertEquals(7, mid.getPrev().getDirectionToPrev());
        assertEquals(7, mid.getNext().getDirectionToNext());
        assertEquals(8, mid.getNext().getDirectionToPrev());

        PathNode lift1 = turn(0);
        PathNode lift3 = new PathNode(new Node("l3", 0, 100), 3);
        // The link to lift3 replaces the next node that turn(0) set, so lift1 now leads to floor
        // 3.
        link(lift1, lift3);
        link(lift3, new PathNode(new Node("n", 100, 100), 3));
        // Going from floor 1 to floor 3 gives 5 forward, and the same pair read backward gives 6.
        // The node after the lift starts a new leg with 8.
        assertEquals(5, lift1.getDirectionToNext());
        assertEquals(6, lift3.getDirectionToPrev());
        assertEquals(8, lift3.getDirectionToNext());
        PathNode down = new PathNode(new Node("d", 0, 100), 3);
        PathNode low = new PathNode(new Node("e", 0, 100), 1);
        link(new PathNode(new Node("p", 0, 0), 3), down);
        link(down, low);
        link(low, new PathNode(new Node("f", 0, 200), 1));
        // Going down from floor 3 to floor 1 gives 6, and the same pair read backward gives 5.
        assertEquals(6, down.getDirectionToNext());
        assertEquals(5, low.getDirectionToPrev());
    }

    /** Nodes where the route goes straight on are kept between its turns, for drawing. */
    @Test
    public void shortestPathKeepsOnlyTurns() throws Exception {
        ShortestPath route = leg(1, floor(1), "s1t0", "s1b2");
        PathNode start = route.getStartNode(1);
        // The first turn is at c1. The straight-on nodes c2 and c3 after it are kept between the
        // turns.
        assertEquals("c1", start.getNext().getNode().getId());
        assertEquals("[c2(325,300), c3(495,300)]", start.getNext().getBetweenThisAndNext().toString());
        // The same nodes, read from the next turn back, come in reverse order.
        assertEquals("[c3(495,300), c2(325,300)]", start.getNext().getNext().getBetweenThisAndPrev().toString());
        // This leg is on floor 1 only, so floor 2 has no path or start node.
        assertNull(route.getPathToNext(2));
        assertNull(route.getStartNode(2));
    }

    @Test
    public void elevatorRouteJoinsLegsBothWays() throws Exception {
        Map one = floor(1);
        Map three = floor(3);
        ShortestPath up = leg(1, one, "s1t0", "lift_a1");
        ShortestPath on = leg(3, three, "lift_a3", "s3t2");
        ShortestPathWithElevator route = new ShortestPathWithElevator(up, on);
        // Floor 1 leg: start, two right turns, lift up. Floor 3 leg: start, two left turns, end.
        assertEquals(List.of(8, 2, 2, 5, 8, 1, 1, 7), walk(route));
        assertEquals(3, route.getCurrentFloor());
        assertSame(three.getObject("s3t2"), route.getEndObject(3));
        assertSame(one.getObject("s1t0"), route.getStartObject(1));
        assertNull(route.getPathToNext(2));

        int steps = 0;
        while (route.hasPrev()) {
            route.moveToPrev();
            steps++;
        }
        // Eight codes mean seven moves, so stepping back returns to the same start node on floor
        // 1.
        assertEquals(7, steps);
        assertEquals(1, route.getCurrentFloor());
        assertSame(up.getStartNode(1), route.getCurrentNode());
    }

    /** MapViewBase takes the nearest lift that reaches the end floor. */
    @Test
    public void routeTakesNearestLiftToEndFloor() throws Exception {
        MapView view = view(floor(1), floor(2), floor(3), floor(4));
        assertEquals("lift_b1", liftOf(view, "s2t2"));
        assertEquals("lift_a1", liftOf(view, "s3t2"));
    }

    /** A lift that no corridor reaches is passed over. */
    @Test
    public void routeSkipsUnreachableLift() throws Exception {
        JSONObject one = json(1);
        // Adds a node with no edges to it, plus a copy of lift_a1 renamed lift_x1 and placed on
        // that node. Copying through toString leaves the original object unchanged.
        one.getJSONArray("Nodes").put(new JSONObject().put("Identifier", "d_lift_x1").put("x", 10).put("y", 10));
        JSONObject lift = new JSONObject(one.getJSONArray("Objects").getJSONObject(5).toString()); // lift_a1
        one.getJSONArray("Objects").put(lift.put("MapIdentifier", "lift_x1").put("NodeIdentifier", "d_lift_x1"));
        assertEquals("lift_a1", liftOf(view(new Map(one), floor(2), floor(3), floor(4)), "s3t2"));
    }

    /** Direction codes met stepping the view's route forward to its end. */
    private static List<Integer> walk(MapView view) {
        List<Integer> codes = new ArrayList<Integer>();
        // Records the code before each step, as in the other walk.
        codes.add(view.getCurrentRouteDirection());
        while (view.canMoveForwardOnRoute()) {
            view.animateAlongRouteForward();
            codes.add(view.getCurrentRouteDirection());
        }
        return codes;
    }

    @Test
    public void routeFromLiftLeadsToPlaceOnItsFloor() throws Exception {
        MapView view = view(floor(1));
        view.setRoute("lift_a1", "s1t0");
        // Start, two left turns, end.
        assertEquals(List.of(8, 1, 1, 7), walk(view));
    }

    /** A step past either end of a route leaves it at that end. */
    @Test
    public void stepPastRouteEndsStays() throws Exception {
        MapView view = view(floor(1));
        view.setRoute("s1b2", "s1t0");
        walk(view);
        // A step past the end keeps code 7.
        view.animateAlongRouteForward();
        assertEquals(7, view.getCurrentRouteDirection());
        while (view.canMoveBackwardOnRoute()) {
            view.animateAlongRouteBackward();
        }
        view.animateAlongRouteBackward();
        // A step before the start keeps code 8, and the route can still move forward.
        assertEquals(8, view.getCurrentRouteDirection());
        assertTrue(view.canMoveForwardOnRoute());
    }

    private static String liftOf(MapView view, String end) {
        view.setRoute("s1b2", end);
        // Steps until the lift-up code 5; the nearest object at that step is the lift the route
        // takes.
        while (view.getCurrentRouteDirection() != 5) {
            view.animateAlongRouteForward();
        }
        return view.findNearestObjectIdNextToCurrentRouteLocation();
    }
}
