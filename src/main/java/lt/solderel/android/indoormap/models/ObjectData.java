/*
 * Holds one drawable map object read from JSON: an identifier that may carry a text label, an SVG
 * outline as an Android Path, normal and highlighted colours, and links to matching elevator
 * objects on other floors. Bounds for the centre and height getters are computed lazily from the
 * path and cached. The highlight flag is the only state changed after construction.
 */
package lt.solderel.android.indoormap.models;

import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.util.SparseArrayCompat;

import com.larvalabs.svgandroid.SVGParser;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class ObjectData {

    private final String id;
    private final String text;
    private final boolean isText;
    private final int color;
    private final int colorHighlighted;
    private final Path path;
    private final boolean interactive;

    private RectF bounds;

    private Node node;

    private boolean isHighlighted;
    private boolean isElevator;

    private SparseArrayCompat<String> elevatorMap;

    public ObjectData(Node node, JSONObject json) throws JSONException {

        String idTmp = json.getString("MapIdentifier");
        // The prefix test ignores case, and a text id keeps its original case, while other ids are
        // lowercased. Lookups by id must therefore use lowercase for non-text objects. "Text:Hall"
        // gives id "Text:Hall" and text "Hall".
        if (idTmp.toLowerCase(Locale.ENGLISH).startsWith("text:")) {
            id = idTmp;
            text = idTmp.substring(5);
            isText = true;
        } else {
            id = idTmp.toLowerCase(Locale.ENGLISH);
            text = null;
            isText = false;
        }
        path = SVGParser.parsePath(json.getString("SVGPoints"));
        color = parseRGB(json.getString("Color"));
        colorHighlighted = parseRGB(json.getString("ColorHighlighted"));
        interactive = json.getBoolean("UserInteractionEnabled");

        this.node = node;
        isHighlighted = false;

        elevatorMap = new SparseArrayCompat<String>();
        String liftIds = json.getString("LiftIds");
        // Any non-empty value marks an elevator, even if every entry is skipped. Entries are
        // comma-separated and entry i belongs to floor i + 1; "0" and this object's own id in any
        // case are skipped. With own id "a1", the value "A1,0,c3" stores only floor 3 -> "c3".
        if (liftIds.length() > 0) {
            isElevator = true;
            String[] lifts = liftIds.split(",");
            for (int i = 0; i < lifts.length; i++) {
                String liftId = lifts[i];
                if (!liftId.equalsIgnoreCase(id) && !liftId.equals("0")) {
                    elevatorMap.put(i + 1, liftId.toLowerCase(Locale.ENGLISH));
                }
            }
        } else {
            isElevator = false;
        }
    }

    public String getId() {
        return id;
    }

    public Node getNode() {
        return node;
    }

    public int getColor() {
        return color;
    }

    public int getColorHighlighted() {
        return colorHighlighted;
    }

    public boolean isInteractive() {
        return interactive;
    }

    public boolean isElevator() {
        return isElevator;
    }

    public boolean isHighlighted() {
        return isHighlighted;
    }

    public void setHighlighted(boolean isHighlighted) {
        this.isHighlighted = isHighlighted;
    }

    public Path getPath() {
        return path;
    }

    public boolean isText() {
        return isText;
    }

    public String getText() {
        return text;
    }

    /**
     * Whichever of the three bound getters runs first computes bounds from the path's control
     * points and caches them. Later changes to the Path returned by getPath are not reflected.
     */
    public float getCenterPointX() {
        if (bounds == null) {
            bounds = new RectF();
            path.computeBounds(bounds, false);
        }
        return bounds.left + bounds.width() / 2;
    }

    public float getCenterPointY() {
        if (bounds == null) {
            bounds = new RectF();
            path.computeBounds(bounds, false);
        }
        return bounds.top + bounds.height() / 2;
    }

    public float getHeight() {
        if (bounds == null) {
            bounds = new RectF();
            path.computeBounds(bounds, false);
        }
        return bounds.height();
    }

    /**
     * Returns null for a floor with no entry, including a skipped floor or any floor of a
     * non-elevator object.
     */
    public String getElevatorIdForAnotherFloor(int floor) {
        return elevatorMap.get(floor, null);
    }

    /**
     * Splits on '(', ',' and ')', so "rgb(255,128,0)" gives parts rgb, 255, 128 and 0, and the
     * colour string "#ff8000". Integer.decode reads a leading 0 as octal and a leading 0x as hex.
     * A component above 255 yields more than two hex digits.
     */
    public static int parseRGB(String color) {
        String[] parts = color.split("\\(|,|\\)");
        return Color.parseColor(String.format("#%02x%02x%02x",
                Integer.decode(parts[1]), Integer.decode(parts[2]), Integer.decode(parts[3])));
    }
}
