/*
 * Parses a floor map from JSON into nodes, edges and drawable objects, then builds an undirected
 * graph weighted by edge length for route queries. Nodes are read first because edges and objects
 * look them up by identifier through nodeMap. The first entry of Objects becomes the contour and
 * is kept out of the object list, the lookup map and the elevator list. Shortest paths run
 * Dijkstra on the graph, and the nearest-object search walks one and then two hops of graph
 * neighbours.
 */
package lt.solderel.android.indoormap.models;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jgrapht.Graphs;
import org.jgrapht.UndirectedGraph;
import org.jgrapht.WeightedGraph;
import org.jgrapht.alg.DijkstraShortestPath;
import org.jgrapht.graph.AsWeightedGraph;
import org.jgrapht.graph.SimpleGraph;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Map {

    private int width;
    private int height;
    private int backgroundColor;

    private ArrayList<Node> nodes;
    private ArrayList<Edge> edges;
    private ArrayList<ObjectData> objects;
    private ArrayList<ObjectData> elevators;

    private HashMap<String, Node> nodeMap;
    private HashMap<String, ObjectData> objectMap;

    private ObjectData contour;

    private WeightedGraph<Node, Edge> graph;

    public Map(JSONObject json) throws JSONException {

        width = json.getInt("MapWidth");
        height = json.getInt("MapHeight");
        backgroundColor = ObjectData.parseRGB(json.getString("BackgroundColor"));

        JSONArray jsonNodes = json.getJSONArray("Nodes");
        nodes = new ArrayList<Node>(jsonNodes.length());
        nodeMap = new HashMap<String, Node>(jsonNodes.length());
        for (int i = 0; i < jsonNodes.length(); i++) {
            Node node = new Node(jsonNodes.getJSONObject(i).getString("Identifier"),
                    jsonNodes.getJSONObject(i).getInt("x"),
                    jsonNodes.getJSONObject(i).getInt("y"));
            nodes.add(node);
            // A duplicated identifier still adds the node to the list, and so to the graph, but
            // the lookup map keeps the first node with that identifier.
            if (!nodeMap.containsKey(node.getId())) {
                nodeMap.put(node.getId(), node);
            } else {
                Log.w("Map/parse", "Duplicated Node identifier: " + node.getId());
            }
        }

        JSONArray jsonEdges = json.getJSONArray("Edges");
        edges = new ArrayList<Edge>(jsonEdges.length());
        for (int i = 0; i < jsonEdges.length(); i++) {
            String fromNodeId = jsonEdges.getJSONObject(i).getString("from");
            String toNodeId = jsonEdges.getJSONObject(i).getString("to");
            // An identifier missing from nodeMap yields null, and the Edge constructor then throws
            // a NullPointerException while reading coordinates.
            edges.add(new Edge(nodeMap.get(fromNodeId), nodeMap.get(toNodeId)));
        }

        JSONArray jsonObjects = json.getJSONArray("Objects");
        objects = new ArrayList<ObjectData>(jsonObjects.length());
        elevators = new ArrayList<ObjectData>();
        objectMap = new HashMap<String, ObjectData>(jsonObjects.length());
        for (int i = 0; i < jsonObjects.length(); i++) {
            String nodeId = jsonObjects.getJSONObject(i).getString("NodeIdentifier");
            // An unknown NodeIdentifier gives the object a null node, which getObjectByNode skips.
            ObjectData object = new ObjectData(getNode(nodeId), jsonObjects.getJSONObject(i));
            // Index 0 is the contour; an empty Objects array leaves contour null.
            if (i == 0) {
                contour = object;
            } else {
                objects.add(object);
                if (object.isElevator()) {
                    elevators.add(object);
                }
                if (!objectMap.containsKey(object.getId())) {
                    objectMap.put(object.getId(), object);
                } else {
                    Log.w("Map/parse", "Duplicated ObjectData identifier: " + object.getId());
                }
            }
        }

        graph = constructGraph();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public List<Edge> getEdges() {
        return edges;
    }

    public List<Node> getNodes() {
        return nodes;
    }

    public Node getNode(String nodeId) {
        return nodeMap.get(nodeId);
    }

    public List<ObjectData> getObjects() {
        return objects;
    }

    public ObjectData getObject(String id) {
        return objectMap.get(id);
    }

    public ObjectData getContour() {
        return contour;
    }

    public List<Edge> getShortestPath(Node start, Node finish) {
        // Returns the edges in path order, but each edge keeps its stored orientation, so a step
        // may run from getTo to getFrom. jgrapht returns null when no path exists.
        return DijkstraShortestPath.findPathBetween(graph, start, finish);
    }

    /**
     * The compound addition truncates to int after every edge, so two edges of 1.6 sum to 2, not
     * 3. Nodes that no path joins are Integer.MAX_VALUE apart, so a nearest-node search passes
     * over them.
     */
    public int getDistance(Node start, Node finish) {
        int distance = 0;

        List<Edge> path = DijkstraShortestPath.findPathBetween(graph, start, finish);
        if (path == null) {
            return Integer.MAX_VALUE;
        }
        for (Edge edge : path) {
            distance += edge.getDistance();
        }

        return distance;
    }

    public ArrayList<ObjectData> getElevators() {
        return elevators;
    }

    /**
     * Checks direct neighbours first, then neighbours of neighbours, and returns the first object
     * found in list order. The node itself is never checked, and null means no object lies within
     * two hops.
     */
    public ObjectData getNearestObject(Node node) {
        List<Node> neighbors = Graphs.neighborListOf(graph, node);
        for (Node neighbor : neighbors) {
            ObjectData neighborObject = getObjectByNode(neighbor);
            if (neighborObject != null) {
                return neighborObject;
            }
        }
        for (Node neighbor : neighbors) {
            List<Node> furtherNeighbors = Graphs.neighborListOf(graph, neighbor);
            for (Node nn : furtherNeighbors) {
                ObjectData furtherNeighborObject = getObjectByNode(nn);
                if (furtherNeighborObject != null) {
                    return furtherNeighborObject;
                }
            }
        }
        return null;
    }

    /**
     * A linear scan that compares node identifiers rather than Node instances. The contour is
     * never found, because it is not in objects.
     */
    private ObjectData getObjectByNode(Node node) {
        for (ObjectData object : objects) {
            if (object.getNode() != null) {
                if (object.getNode().getId().equals(node.getId())) {
                    return object;
                }
            }
        }
        return null;
    }

    private WeightedGraph<Node, Edge> constructGraph() {
        // SimpleGraph holds at most one edge per node pair and allows no self-loops.
        UndirectedGraph<Node, Edge> graph = new SimpleGraph<Node, Edge>(Edge.class);

        for (Node node : nodes) {
            graph.addVertex(node);
        }
        // Edge does not override equals or hashCode, so weights are keyed by instance. The Edge
        // objects added to the graph must be the same ones used as keys here.
        HashMap<Edge, Double> weightMap = new HashMap<Edge, Double>(edges.size());
        for (Edge edge : edges) {
            graph.addEdge(edge.getFrom(), edge.getTo(), edge);
            weightMap.put(edge, edge.getDistance());
        }

        // Dijkstra uses these weights, so routes minimise the summed Euclidean edge length.
        return new AsWeightedGraph<Node, Edge>(graph, weightMap);
    }


}
