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
        // An empty title stays empty. Uppercasing uses the Lithuanian locale whatever the device
        // settings.
        text = json.getString("title");
        //make first letter uppercase
        if (!text.isEmpty()) {
            String firstLetter = text.substring(0, 1).toUpperCase(new Locale("lt"));
            text = firstLetter + text.substring(1);
        }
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
