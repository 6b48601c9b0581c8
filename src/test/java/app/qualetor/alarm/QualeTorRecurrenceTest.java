/*
 * Tests the routine rules with plain JUnit. validated turns days, a local clock, a zone, an
 * arrival and a wake time into a repeat object, or throws. next gives the first wake time strictly
 * after an instant. The next helper wraps the repeat in a record, so only the wake time string is
 * compared.
 */
package app.qualetor.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class QualeTorRecurrenceTest {
    private static final String WAKE = "2030-01-07T07:15:00Z";
    private static final String ARRIVAL = "2030-01-07T08:00:00Z";

    private static JSONObject routine(String days, String clock, String zone, String arrival, String wake) throws Exception {
        return QualeTorRecurrence.validated(new JSONArray(days), clock, zone, arrival, wake);
    }

    private static String next(JSONObject repeat, String after) throws Exception {
        QualeTorAlarmStore.Record record = new QualeTorAlarmStore.Record("r", 1, "Up", WAKE, "classic", repeat);
        return QualeTorRecurrence.next(record, Instant.parse(after).toEpochMilli()).wakeTime;
    }

    @Test
    public void validatedRefusesBadRoutinesAndTakesNoDaysAsOneShot() throws Exception {
        // No days gives an empty object, which is a one-shot, even with a blank clock, zone and
        // arrival. The refusals below cover hour 24, an unknown zone, day 7, a fractional or
        // quoted day, an arrival before the wake, and an arrival a week and a second past the good
        // one.
        assertEquals(0, routine("[]", "", "", "", WAKE).length());
        assertThrows(IllegalArgumentException.class, () -> routine("[1]", "24:00", "UTC", ARRIVAL, WAKE));
        assertThrows(Exception.class, () -> routine("[1]", "08:00", "Nowhere/Town", ARRIVAL, WAKE));
        assertThrows(IllegalArgumentException.class, () -> routine("[7]", "08:00", "UTC", ARRIVAL, WAKE));
        assertThrows(IllegalArgumentException.class, () -> routine("[2.5]", "08:00", "UTC", ARRIVAL, WAKE));
        assertThrows(IllegalArgumentException.class, () -> routine("[\"1\"]", "08:00", "UTC", ARRIVAL, WAKE));
        assertThrows(IllegalArgumentException.class, () -> routine("[1]", "08:00", "UTC", WAKE, ARRIVAL));
        assertThrows(IllegalArgumentException.class, () -> routine("[1]", "08:00", "UTC", "2030-01-14T08:00:01Z", WAKE));
    }

    @Test
    public void nextIsTheFirstChosenWeekdayAfterTheInstant() throws Exception {
        // Monday 2030-01-07; Wednesdays and Sundays, arriving at 08:00 after a 45-minute lead.
        JSONObject repeat = routine("[3, 0]", "08:00", "UTC", ARRIVAL, WAKE);
        assertEquals("2030-01-09T07:15:00Z", next(repeat, WAKE));
        assertEquals("2030-01-09T07:15:00Z", next(repeat, "2030-01-09T07:14:59Z"));
        // The search is strictly after the instant: at Wednesday's 07:15 itself, the next wake is
        // Sunday the 13th, which is 08:00 minus the 45-minute lead.
        assertEquals("2030-01-13T07:15:00Z", next(repeat, "2030-01-09T07:15:00Z"));
        assertNull(QualeTorRecurrence.next(new QualeTorAlarmStore.Record("r", 1, "Up", WAKE, "classic"), 0));
    }

    @Test
    public void nextSkipsADayWhoseTimeFallsInADaylightSavingGap() throws Exception {
        // Berlin skips 02:00 to 03:00 on Sunday 2026-03-29.
        JSONObject repeat = routine("[0,1,2,3,4,5,6]", "02:30", "Europe/Berlin", "2026-03-28T01:30:00Z", "2026-03-28T01:30:00Z");
        // Arrival and wake are both 01:30Z, which is 02:30 at UTC+1, so the lead is zero. The
        // 29th's 02:30 does not exist, and the 30th's 02:30 at UTC+2 is 00:30Z.
        assertEquals("2026-03-30T00:30:00Z", next(repeat, "2026-03-28T01:30:00Z"));
    }
}
