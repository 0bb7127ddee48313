/*
 * Describes one city: the constructor picks an address, phone, opening time, drawable and floor
 * count from resources by comparing its id with the R.string city ids. The getters map the same id
 * to bundled raw data files for places, entertainment offers and floor maps. byId keeps a static
 * list, so each id is built once and later calls reuse that instance. Any id other than the
 * Siauliai, Klaipeda and Kaunas string ids is treated as Vilnius by the constructor and by every
 * getter.
 */
package lt.solderel.android.akropolis.entities;

import android.content.Context;

import java.util.ArrayList;

import lt.solderel.android.akropolis.R;

/**
 * Class for city
 */
public class City {
    /**
     * Resource ids, names, etc
     */
    public final int id;
    /**
     * A drawable resource id, not a string, taken from the matching city branch of the
     * constructor.
     */
    public final int graphicResource;
    public final String address;
    public final String realAddress;
    public final String phone;
    public final String realPhone;
    public final String time;
    public final String identifier;
    /**
     * Number of map floors for the city; getBundledMapDataId has maps for floors 1 through this
     * value (Vilnius 2, Klaipeda 2, Kaunas 4, Siauliai 3), so a new floor needs both the constant
     * and a map case.
     */
    public final int floorNumber;
    /**
     * Cache filled only by byId and never emptied; 3 is just the initial capacity, and the list
     * grows past it.
     */
    private static ArrayList<City> cities = new ArrayList<City>(3);

    /**
     * Load city values from given resources
     *
     * @param context Real resources
     * @param id      City id
     */
    public City(Context context, int id) {
        this.id = id;
        // The id must be one of the city name string resource ids themselves, since it is compared
        // with them directly.
        if (id == R.string.city_siauliai) {
            address = context.getString(R.string.city_info_siauliai_address);
            phone = context.getString(R.string.city_info_siauliai_phone);
            time = context.getString(R.string.city_info_siauliai_time);
            graphicResource = R.drawable.city_info_graphic_siauliai_clip;
            realAddress = context.getString(R.string.city_info_siauliai_address_real);
            // Siauliai, Klaipeda and Vilnius share one real phone resource; only Kaunas reads its
            // own.
            realPhone = context.getString(R.string.city_info_phone_real);
            identifier = ID_SIAULIAI;
            floorNumber = FLOOR_NO_SIAULIAI;
        } else if (id == R.string.city_klaipeda) {
            address = context.getString(R.string.city_info_klaipeda_address);
            phone = context.getString(R.string.city_info_klaipeda_phone);
            time = context.getString(R.string.city_info_klaipeda_time);
            graphicResource = R.drawable.city_info_graphic_klaipeda_clip;
            realPhone = context.getString(R.string.city_info_phone_real);
            realAddress = context.getString(R.string.city_info_klaipeda_address_real);
            identifier = ID_KLAIPEDA;
            floorNumber = FLOOR_NO_KLAIPEDA;
        } else if (id == R.string.city_kaunas) {
            address = context.getString(R.string.city_info_kaunas_address);
            phone = context.getString(R.string.city_info_kaunas_phone);
            time = context.getString(R.string.city_info_kaunas_time);
            graphicResource = R.drawable.city_info_graphic_kaunas_clip;
            realPhone = context.getString(R.string.city_info_phone_real_kaunas);
            realAddress = context.getString(R.string.city_info_kaunas_address_real);
            identifier = ID_KAUNAS;
            floorNumber = FLOOR_NO_KAUNAS;
        } else {
            // Any id that is not recognised gets Vilnius data here, while the id field keeps the
            // value that was passed in.
            address = context.getString(R.string.city_info_vilnius_address);
            phone = context.getString(R.string.city_info_vilnius_phone);
            time = context.getString(R.string.city_info_vilnius_time);
            graphicResource = R.drawable.city_info_graphic_vilnius_clip;
            realAddress = context.getString(R.string.city_info_vilnius_address_real);
            realPhone = context.getString(R.string.city_info_phone_real);
            identifier = ID_VILNIUS;
            floorNumber = FLOOR_NO_VILNIUS;
        }
    }

    /**
     * identifier holds one of these fixed lowercase keys, a text name for the city next to the
     * numeric resource id.
     */
    private static final String ID_KAUNAS = "kaunas";
    private static final String ID_VILNIUS = "vilnius";
    private static final String ID_KLAIPEDA = "klaipeda";
    private static final String ID_SIAULIAI = "siauliai";

    private static final int FLOOR_NO_VILNIUS = 2;
    private static final int FLOOR_NO_KLAIPEDA = 2;
    private static final int FLOOR_NO_KAUNAS = 4;
    private static final int FLOOR_NO_SIAULIAI = 3;

    /**
     * Static getter to return the possibly existing City from memory by id,
     * or to create new from context and resource id
     *
     * @param context Real resources
     * @param id      City id
     * @return City for given id
     */
    public static City byId(Context context, int id) {
        boolean cityExists = false;
        City city = null;
        // There is no break, but byId adds at most one city per id, so at most one entry can
        // match. Strings come from the context of the first call for an id, and later calls with
        // another context get those cached values.
        for (City possibleCity : cities) {
            if (possibleCity.id == id) {
                cityExists = true;
                city = possibleCity;
            }
        }
        if (!cityExists) {
            city = new City(context, id);
            cities.add(city);
        }
        return city;
    }

    /**
     * Get bundled places data
     *
     * @return R.raw.* id of the places data
     */
    public int getBundledPlacesDataId() {
        switch (id) {
            case R.string.city_kaunas:
                return R.raw.kaunas_places;
            case R.string.city_klaipeda:
                return R.raw.klaipeda_places;
            case R.string.city_siauliai:
                return R.raw.siauliai_places;
            default:
                return R.raw.vilnius_places;
        }
    }

    /**
     * @return Resource ID of bundled entertainment offers information file
     */
    public int getBundledEntertainmentDataId() {
        switch (id) {
            case R.string.city_kaunas:
                return R.raw.entertainment_offers_kaunas;
            case R.string.city_siauliai:
                return R.raw.entertainment_offers_siauliai;
            case R.string.city_klaipeda:
                return R.raw.entertainment_offers_klaipeda;
            default:
                return R.raw.entertainment_offers_vilnius;
        }
    }

    /**
     * Get bundled map data
     *
     * @param floor Floor number
     * @return R.raw.* id of the map data
     */
    public int getBundledMapDataId(int floor) {
        // unmatched floors fall through to the next city's maps
        switch (id) {
            // Trace: Klaipeda with floor 3 matches nothing here, falls into the Siauliai case and
            // returns siauliai_map_3; with floor 4 it goes on and returns kaunas_map_4.
            case R.string.city_klaipeda:
                if (floor == 1) {
                    return R.raw.klaipeda_map_1;
                } else if (floor == 2) {
                    return R.raw.klaipeda_map_2;
                }
            case R.string.city_siauliai:
                if (floor == 1) {
                    return R.raw.siauliai_map_1;
                } else if (floor == 2) {
                    return R.raw.siauliai_map_2;
                } else if (floor == 3) {
                    return R.raw.siauliai_map_3;
                }
            case R.string.city_kaunas:
                if (floor == 1) {
                    return R.raw.kaunas_map_1;
                } else if (floor == 2) {
                    return R.raw.kaunas_map_2;
                } else if (floor == 3) {
                    return R.raw.kaunas_map_3;
                } else if (floor == 4) {
                    return R.raw.kaunas_map_4;
                }
            default:
                if (floor == 1) {
                    return R.raw.vilnius_map_1;
                } else if (floor == 2) {
                    return R.raw.vilnius_map_2;
                }
        }
        // Reached only when the default branch also misses, e.g. floor 0, or floor 5 for any city,
        // and gives the Vilnius floor 1 map.
        return R.raw.vilnius_map_1; //the same map for default
    }
}
