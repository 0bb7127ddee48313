/*
 * Holds one shopping session history entry: the caller supplies the id, the JSON supplies photoId
 * and a start time read as Vilnius local time. getStartTimeString turns that start time into a
 * long date made of the year, a lower-case month name from R.array.months and the day.
 */
package lt.solderel.android.akropolis.entities;

import android.content.Context;
import android.util.Log;

import lt.solderel.android.akropolis.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopMobHistoryItem {
    private static final String TZ = "Europe/Vilnius";
    private int photoId;
    private int id;
    private DateTime startTime;

    /**
     * The id comes from the caller rather than the JSON; a missing photoId or startTime key throws
     * JSONException.
     */
    public ShopMobHistoryItem(int id, JSONObject json) throws JSONException {
        this.id = id;
        this.photoId = json.getInt("photoId");
        Log.d("DEbuG", json.getString("startTime"));
        // Same parsing as in ShopMob: the text has no offset and is Vilnius time.
        this.startTime = LocalDateTime.parse(json.getString("startTime").replace(' ', 'T'))
                .toDateTime(DateTimeZone.forID(TZ));
        Log.d("DEbuG", "" + startTime);
    }

    /**
     * Get history item id
     *
     * @return id
     */
    public int getId() {
        return id;
    }

    /**
     * Get photo id
     *
     * @return photo id
     */
    public int getPhotoId() {
        return photoId;
    }

    /**
     * Get start time
     *
     * @return start date
     */
    public DateTime getStartTime() {
        return startTime;
    }

    /**
     * Builds text such as the four-digit year, "m.", the month name, the two-digit day and "d.";
     * the month name becomes part of the format pattern, so it must contain no percent sign.
     */
    public String getStartTimeString(Context context) {
        // Joda months run 1 to 12, and subtracting 1 gives the 0 to 11 array index, e.g. month 3
        // reads monthNames[2].
        String month = getMonthString(startTime.getMonthOfYear() - 1, context);
        return String.format("%04d m. " + month + " %02d d.", startTime.getYear(), startTime.getDayOfMonth());
    }

    private String getMonthString(int month, Context context) {
        String monthName = "";
        // The months array must hold at least 12 entries, with entry i used for month i + 1; it is
        // read again on every call.
        String[] monthNames = context.getResources().getStringArray(R.array.months);
        // Each case lower-cases one entry using the device's default locale; a value outside 0 to
        // 11 would leave the empty string, but a Joda month minus 1 is always in range.
        switch (month) {
            case 0:
                monthName = monthNames[0].toLowerCase();
                break;
            case 1:
                monthName = monthNames[1].toLowerCase();
                break;
            case 2:
                monthName = monthNames[2].toLowerCase();
                break;
            case 3:
                monthName = monthNames[3].toLowerCase();
                break;
            case 4:
                monthName = monthNames[4].toLowerCase();
                break;
            case 5:
                monthName = monthNames[5].toLowerCase();
                break;
            case 6:
                monthName = monthNames[6].toLowerCase();
                break;
            case 7:
                monthName = monthNames[7].toLowerCase();
                break;
            case 8:
                monthName = monthNames[8].toLowerCase();
                break;
            case 9:
                monthName = monthNames[9].toLowerCase();
                break;
            case 10:
                monthName = monthNames[10].toLowerCase();
                break;
            case 11:
                monthName = monthNames[11].toLowerCase();
                break;
        }
        return monthName;
    }
}
