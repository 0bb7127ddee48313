/*
 * Unit tests of ShopMob's time checks and texts under a fixed Joda clock, 2024-03-05 10:00 in
 * Europe/Vilnius. vilniusMorning saves and replaces the JVM-wide default zone, and realClock
 * restores both that zone and the system clock. Each case builds a ShopMob from a JSONObject in
 * which only the start and end times vary.
 */
package lt.solderel.android.akropolis.shopmob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import lt.solderel.android.akropolis.entities.ShopMob;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ShopMob's time rules, seen on a phone in Vilnius at 2024-03-05 10:00:00. */
@RunWith(RobolectricTestRunner.class)
public class ShopMobTest {
    private DateTimeZone zone;

    @Before
    public void vilniusMorning() {
        zone = DateTimeZone.getDefault();
        DateTimeZone.setDefault(DateTimeZone.forID("Europe/Vilnius"));
        // new DateTime without a zone uses the default set just above, so this is 10:00 Vilnius
        // time.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2024, 3, 5, 10, 0, 0).getMillis());
    }

    @After
    public void realClock() {
        DateTimeUtils.setCurrentMillisSystem();
        DateTimeZone.setDefault(zone);
    }

    private static ShopMob mob(String start, String end) throws Exception {
        return new ShopMob(new JSONObject().put("id", 1).put("terms", "t").put("token", "T").put("photoId", 1)
                .put("available", true).put("startTime", start).put("endTime", end));
    }

    private static ShopMob endingAt(String end) throws Exception {
        return mob("2024-03-05 09:00:00", end);
    }

    @Test
    public void startsStrictlyAfterItsStartTime() throws Exception {
        // A start equal to now does not count as started, while one a second earlier does.
        assertFalse(mob("2024-03-05 10:00:00", "2024-03-05 12:00:00").hasStarted());
        assertTrue(mob("2024-03-05 09:59:59", "2024-03-05 12:00:00").hasStarted());
    }

    @Test
    public void remainingTimeFoldsDaysIntoHoursAndStopsAtZero() throws Exception {
        // From 10:00 to 12:03:04 the next day is 1 day, 2 h, 3 min and 4 s, printed as 26 hours.
        assertEquals("26:03:04", endingAt("2024-03-06 12:03:04").getTimeRemaining());
        // An end that is already past gives zeros rather than a negative time.
        assertEquals("00:00:00", endingAt("2024-03-05 09:30:00").getTimeRemaining());
    }

    @Test
    public void startDayIsNamedForTwoDaysThenDated() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // Names go by calendar day: 23:30 today is Šiandien, 00:30 tomorrow is Rytoj, the day
        // after is Poryt, and from the third day a MM.dd date is shown.
        assertEquals("Šiandien", mob("2024-03-05 23:30:00", "2024-03-06 01:00:00").getStartDateString(c));
        assertEquals("Rytoj", mob("2024-03-06 00:30:00", "2024-03-06 02:00:00").getStartDateString(c));
        assertEquals("Poryt", mob("2024-03-07 18:00:00", "2024-03-07 20:00:00").getStartDateString(c));
        assertEquals("03.08", mob("2024-03-08 09:00:00", "2024-03-08 10:00:00").getStartDateString(c));
    }

    @Test
    public void serverTimesAreVilniusTimesOnAPhoneInAnotherZone() throws Exception {
        DateTimeZone.setDefault(DateTimeZone.forID("Asia/Tokyo"));
        // With Tokyo as the default zone, the text still reads 00:30, so server times are taken
        // and shown as Vilnius wall times.
        assertEquals("00:30", mob("2024-03-06 00:30:00", "2024-03-06 02:00:00").getStartTimeString());
    }

    @Test
    public void durationAndValidityText() throws Exception {
        ShopMob m = mob("2024-03-07 18:05:00", "2024-03-07 20:30:00");
        // 18:05 to 20:30 is 2 h 25 min.
        assertEquals("02:25", m.getDurationString());
        assertEquals("Galioja 2024-03-07 nuo 18:05 iki 20:30.", m.getFullTimeString());
    }
}
