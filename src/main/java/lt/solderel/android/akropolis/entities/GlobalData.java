package lt.solderel.android.akropolis.entities;

/**
 * Process-wide holder of the city shown by the city screen.
 */
public class GlobalData {

    private static final GlobalData INSTANCE = new GlobalData();

    private City city;

    private GlobalData() {
    }

    public static GlobalData getInstance() {
        return INSTANCE;
    }

    public void setCity(City city) {
        this.city = city;
    }
}
