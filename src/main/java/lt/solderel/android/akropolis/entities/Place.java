package lt.solderel.android.akropolis.entities;

import java.util.Locale;

import lt.solderel.android.akropolis.util.TextHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for map place information
 */
public class Place implements Comparable<Place> {
    private int id;
    private String name;
    private String categoryName;
    private String subCategoryName;
    private String mapId;
    private boolean isUtility;
    /**
     * Not read from JSON. It starts false and changes only through setDone.
     */
    private boolean done;
    private static final String CAT_UTILITIES = "utilities";

    /**
     * Load place from JSON
     *
     * @param json Place json
     * @throws JSONException
     */
    public Place(JSONObject json) throws JSONException {
        id = json.getInt("id");
        name = json.getString("title");
        categoryName = json.getString("category");
        // isNull is true both for an absent key and for an explicit JSON null, so either case
        // gives a null subcategory.
        subCategoryName = !json.isNull("subCategory") ? json.getString("subCategory") : null;
        // Locale.ENGLISH keeps lowercasing independent of the device locale. getPlaceByMapId
        // matches keys exactly, so lookups need lowercase ids.
        mapId = json.getString("mapId").toLowerCase(Locale.ENGLISH);
        isUtility = categoryName.equals(CAT_UTILITIES);
    }

    /**
     * @return id id
     */
    public int getId() {
        return id;
    }

    /**
     * @return String name
     */
    public String getName() {
        return name;
    }

    /**
     * @return Category name
     */
    public String getCategoryName() {
        return categoryName;
    }

    /**
     * @return Subcategory name, or null if subcategory does not exist
     */
    public String getSubCategoryName() {
        return subCategoryName;
    }

    /**
     * @return Map element id
     */
    public String getMapId() {
        return mapId;
    }

    /**
     * @return True if it's just a utility, and not actual store or similar
     */
    public boolean isUtility() {
        return isUtility;
    }

    @Override
    public int compareTo(Place another) {
        // Case-sensitive ordering by name. This is the order PlaceCollection sorts into.
        return getName().compareTo(another.getName());
    }

    @Override
    public String toString() {
        return TextHelper.deAccent(name);
    }

    /**
     * Only the exact category "utilities" is excluded, so "utilities + search" places stay
     * searchable.
     */
    public boolean isSearchable() {
        return !categoryName.equals(CAT_UTILITIES);
    }

    public boolean isDone() {
        return done;
    }

    public void setDone(boolean done) {
        this.done = done;
    }
}
