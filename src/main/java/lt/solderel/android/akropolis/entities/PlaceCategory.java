package lt.solderel.android.akropolis.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of places for the cart's category list, ordered by name.
 */
public class PlaceCategory implements Comparable<PlaceCategory> {

    private final String name;
    private final ArrayList<Place> places = new ArrayList<Place>();

    public PlaceCategory(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Derived from the name, so a category keeps its id across reloads.
     */
    public long getId() {
        return name.hashCode();
    }

    /**
     * The internal list itself; PlaceCollection sorts it in place.
     */
    public List<Place> getPlaces() {
        return places;
    }

    public void addPlace(Place place) {
        places.add(place);
    }

    @Override
    public int compareTo(PlaceCategory another) {
        return name.compareTo(another.name);
    }
}
