package lt.solderel.android.akropolis.entities;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for offer
 */
public class Offer {

    private int id;
    private String text;

    /**
     * Create Offer from JSON
     *
     * @param json JSONObject of offer
     * @throws JSONException
     */
    public Offer(JSONObject json) throws JSONException {
        id = json.getInt("id");
        // An empty title makes the substring calls below throw StringIndexOutOfBoundsException.
        // Uppercasing uses the Lithuanian locale whatever the device settings.
        text = json.getString("title");
        //make first letter uppercase
        String firstLetter = text.substring(0, 1).toUpperCase(new Locale("lt"));
        text = firstLetter + text.substring(1);
    }

    /**
     * Get Offer id
     *
     * @return Offer id
     */
    public int getId() {
        return id;
    }

    /**
     * Get Offer text string
     *
     * @return Offer string
     */
    public String getText() {
        return text;
    }

}
