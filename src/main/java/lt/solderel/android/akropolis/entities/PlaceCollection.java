package lt.solderel.android.akropolis.entities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Places parsed from one JSON array. They are kept as a name-sorted list, in lookups by map id and
 * by id, and in categories for the cart.
 */
public class PlaceCollection {
    private HashMap<String, PlaceCategory> interactivePlaces =
            new HashMap<String, PlaceCategory>();
    private ArrayList<Place> places = new ArrayList<Place>();
    private HashMap<String, Place> mapIdToPlace = new HashMap<String, Place>();
    private HashMap<Integer, Place> placeIdToPlace = new HashMap<Integer, Place>();

    /**
     * Load PlaceCollection from json
     *
     * @param stringData JSON string
     */
    public PlaceCollection(String stringData) {
        // A parse error is thrown on as IllegalArgumentException, so callers never get a partial,
        // unsorted collection.
        try {
            parseJson(stringData);
        } catch (JSONException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    private static final String CATEGORY_UTILITIES = "utilities";
    private static final String CATEGORY_UTILITIES_SEARCH = "utilities + search";

    /**
     * Get data from json
     *
     * @param jsonStr JSON string to analyse
     * @throws JSONException
     */
    private void parseJson(String jsonStr) throws JSONException {
        JSONArray json = new JSONArray(jsonStr);
        for (int i = 0; i < json.length(); i++) {
            //put to places to access fast
            Place p = new Place(json.getJSONObject(i));
            places.add(p);
            // If map ids or ids repeat, the later place replaces the earlier one in these maps,
            // while both stay in places.
            mapIdToPlace.put(p.getMapId(), p);
            placeIdToPlace.put(p.getId(), p);
            //we do not add utilities to any list
            if (p.getCategoryName().equals(CATEGORY_UTILITIES)
                    || p.getCategoryName().equals(CATEGORY_UTILITIES_SEARCH)) continue;
            // Places with no subcategory share the "-" category.
            String catName;
            if (p.getSubCategoryName() != null) {
                catName = p.getSubCategoryName();
            } else {
                catName = "-";
            }
            PlaceCategory cat;
            if (interactivePlaces.containsKey(catName)) {
                cat = interactivePlaces.get(catName);
            } else {
                cat = new PlaceCategory(catName);
                interactivePlaces.put(catName, cat);
            }
            cat.addPlace(p);
        }
        //need to sort the lists
        for (PlaceCategory cat : interactivePlaces.values()) {
            // Sorting runs once, after all places are added. Each category's list ends up ordered
            // by Place name.
            Collections.sort(cat.getPlaces());
        }
        Collections.sort(places);
    }

    /**
     * Get sorted (by group names), prepared for shopping cart display, list of groups
     *
     * @return List of groups, each of them containing places
     */
    public List<PlaceCategory> getCategoriesForCart() {
        // A fresh list is built on each call, ordered by PlaceCategory's own comparison. The
        // category objects inside it are shared.
        ArrayList<PlaceCategory> list = new ArrayList<PlaceCategory>(interactivePlaces.size());
        list.addAll(interactivePlaces.values());
        Collections.sort(list);
        return list;
    }

    /**
     * Get full list of places of this collection
     *
     * @return List of places in this collection
     */
    public List<Place> getPlaces() {
        // Returns the internal list itself, so changes made through it affect this collection.
        return places;
    }

    /**
     * Returns place by it's mapId
     *
     * @param mapId map id
     * @return Place
     */
    public Place getPlaceByMapId(String mapId) {
        return mapIdToPlace.get(mapId);
    }

    /**
     * Returns place by it's id
     *
     * @param id place id
     * @return Place
     */
    public Place getPlaceById(int id) {
        return placeIdToPlace.get(id);
    }

    /**
     * Get places that can be searched for, i.e. all except utilities
     *
     * @return list of fully searchable places
     */
    public List<Place> getPlacesForSearch() {
        // Keeps the name order of places.
        ArrayList<Place> placesForSearch = new ArrayList<Place>(places.size());
        for (Place place : places) {
            if (place.isSearchable()) placesForSearch.add(place);
        }
        return placesForSearch;
    }
}
