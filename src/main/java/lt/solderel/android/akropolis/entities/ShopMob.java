package lt.solderel.android.akropolis.entities;

import android.content.Context;

import lt.solderel.android.akropolis.R;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Interval;
import org.joda.time.LocalDateTime;
import org.joda.time.Period;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity for Shopping Session from ShopMob
 */
public class ShopMob {
    private int id;
    //coupon stuffs
    private String terms;
    private String token;
    //photo
    private int photoId;
    //time
    private DateTime startTime;
    private DateTime endTime;
    //is active
    private boolean available;
    /**
     * Zone in which start and end times are read for day numbers, hours and formatted strings.
     */
    private static final String TZ = "Europe/Vilnius";
    public static final String TIME_FORMAT = "HH:mm:ss";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Load ShopMob from JSON
     *
     * @param json JSON to select data from
     * @throws JSONException
     */
    public ShopMob(JSONObject json) throws JSONException {
        this.id = json.getInt("id");
        this.terms = json.getString("terms");
        this.token = json.getString("token");
        this.photoId = json.getInt("photoId");
        this.available = json.getBoolean("available");
        //parse date time
        this.startTime = LocalDateTime.parse(json.getString("startTime").replace(' ', 'T'))
                .toDateTime(DateTimeZone.forID(TZ));
        // Replacing the space turns "yyyy-MM-dd HH:mm:ss" into ISO form for LocalDateTime.parse.
        // The server's text has no offset and is Vilnius time, whatever the device's zone.
        this.endTime = LocalDateTime.parse(json.getString("endTime").replace(' ', 'T'))
                .toDateTime(DateTimeZone.forID(TZ));
    }

    /**
     * Whether the shopping session is active
     *
     * @return if shopping session is available
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * Get shopping session id
     *
     * @return Id
     */
    public int getId() {
        return id;
    }

    /**
     * Get photo id
     *
     * @return Photo id
     */
    public int getPhotoId() {
        return photoId;
    }

    /**
     * Get Shopping session start time
     *
     * @return Shopping session start time
     */
    public DateTime getStartTime() {
        return startTime;
    }

    /**
     * Get Shopping session end time
     *
     * @return Shopping session end time
     */
    public DateTime getEndTime() {
        return endTime;
    }

    /**
     * Get Shopping session terms
     *
     * @return Shopping session terms
     */
    public String getTerms() {
        return terms;
    }

    /**
     * Get Shopping session token
     *
     * @return Shopping session token
     */
    public String getToken() {
        return token;
    }

    /**
     * If the session has started
     *
     * @return Is session start before now
     */
    public boolean hasStarted() {
        // Strict comparison: a start time equal to the current millisecond counts as not started.
        return startTime.isBeforeNow();
    }

    /**
     * If the session has ended
     *
     * @return Is session end before now
     */
    public boolean hasEnded() {
        return endTime.isBeforeNow();
    }

    /**
     * Get start date compared to today
     *
     * @param context For utilizing string resources
     * @return Start date string
     */
    public String getStartDateString(Context context) {
        // Counts calendar days, with today's date and startTime's date both in Vilnius time, so a
        // start on 1 January seen on 31 December gives 1.
        String date;
        int daysBetween = Days.daysBetween(DateTime.now(startTime.getZone()).toLocalDate(), startTime.toLocalDate()).getDays();
        if (daysBetween == 0) {
            //today
            date = context.getString(R.string.shopmob_today);
        } else if (daysBetween == 1) {
            date = context.getString(R.string.shopmob_tomorrow);
        } else if (daysBetween == 2) {
            date = context.getString(R.string.shopmob_day_after_tomorrow);
        } else {
            // Month comes first, then day: month 3, day 7 gives "03.07".
            date = String.format("%02d.%02d", startTime.getMonthOfYear(), startTime.getDayOfMonth());
        }
        return date;
    }

    /**
     * Get date of the Session
     *
     * @return Date yyyy-mm-dd string
     */
    public String getDateString() {
        return String.format("%04d-%02d-%02d", startTime.getYear(),
                startTime.getMonthOfYear(), startTime.getDayOfMonth());
    }

    /**
     * Get full description for session
     *
     * @return Long session description string
     */
    public String getFullTimeString() {
        // The Lithuanian wording is built in here, not taken from string resources.
        StringBuilder sb = new StringBuilder("Galioja ");
        sb.append(getDateString())
                .append(" nuo ")
                .append(getStartTimeString())
                .append(" iki ")
                .append(getEndTimeString())
                .append(".");
        return sb.toString();
    }

    /**
     * Get start time string
     *
     * @return Start time string HH:mm
     */
    public String getStartTimeString() {
        return String.format("%02d:%02d", startTime.getHourOfDay(), startTime.getMinuteOfHour());
    }

    /**
     * Get end time string
     *
     * @return End time string HH:mm
     */
    public String getEndTimeString() {
        return String.format("%02d:%02d", endTime.getHourOfDay(), endTime.getMinuteOfHour());
    }

    /**
     * Get duration as string HH:mm
     *
     * @return String for duration HH:mm
     */
    public String getDurationString() {
        // Interval throws IllegalArgumentException if endTime is before startTime. Only the hours
        // and minutes fields are shown, so a session of 25 hours 10 minutes prints "01:10".
        Period myPeriod = new Interval(startTime, endTime).toPeriod();
        return String.format("%02d:%02d", myPeriod.getHours(), myPeriod.getMinutes());
    }

    /**
     * Get remaining time string
     *
     * @return Time remaining string
     */
    public String getTimeRemaining() {
        String time;
        if (endTime.isAfterNow()) {
            DateTime now = DateTime.now();
            Period period = new Interval(now, endTime).toPeriod();
            // Whole days are folded into the hours, so that field can exceed 24. For example 1
            // day, 2 hours, 3 minutes and 4 seconds left prints "26:03:04". Milliseconds are
            // dropped.
            time = String.format("%02d:%02d:%02d", Days.daysBetween(now, endTime).getDays() * 24 + period.getHours(),
                    period.getMinutes(), period.getSeconds());
        } else {
            // Also returned when endTime equals now.
            time = "00:00:00";
        }
        return time;
    }
}
