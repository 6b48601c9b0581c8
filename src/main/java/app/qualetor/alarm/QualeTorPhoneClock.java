/*
 * Reads the phone's wall clock and zone rules and returns the results as Capacitor JSObject maps.
 * snapshot reports the current time with its zone and offset, resolve turns a local date-time into
 * an instant, and relativeDeadline computes a test alarm's due time.
 */
package app.qualetor.alarm;

import android.os.SystemClock;

import com.getcapacitor.JSObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Timekeeping helpers based only on the phone's own wall clock, time zone and
 * elapsed-realtime timer.
 */
final class QualeTorPhoneClock {
    static final String SOURCE = "ANDROID_SYSTEM_CLOCK";

    private QualeTorPhoneClock() {}

    static JSObject snapshot() {
        long wallMillis = System.currentTimeMillis();
        ZoneId zone = ZoneId.systemDefault();
        JSObject value = new JSObject();
        value.put("nowMillis", wallMillis);
        // Monotonic timer that keeps counting through deep sleep.
        value.put("elapsedRealtimeMillis", SystemClock.elapsedRealtime());
        value.put("timeZone", zone.getId());
        // The offset is taken at the current instant, so it changes across daylight saving; an
        // offset of minus five and a half hours gives -330.
        value.put("offsetMinutes", zone.getRules().getOffset(Instant.ofEpochMilli(wallMillis)).getTotalSeconds() / 60);
        value.put("source", SOURCE);
        return value;
    }

    static JSObject resolve(String value, ZoneId zone) {
        // The input is a local date-time with no offset or zone.
        LocalDateTime local = LocalDateTime.parse(value, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        List<ZoneOffset> offsets = zone.getRules().getValidOffsets(local);
        // No valid offset means the local time falls in a daylight-saving gap; the message is
        // written for the user.
        if (offsets.isEmpty()) {
            throw new IllegalArgumentException(
                "That time does not exist on your phone because daylight saving starts then. Choose another time."
            );
        }
        // In an overlap the first offset is the one in force before the change, which gives the
        // earlier of the two instants.
        ZoneOffset offset = offsets.get(0);
        JSObject result = new JSObject();
        result.put("iso", local.toInstant(offset).toString());
        result.put("localDateTime", local.toString());
        result.put("timeZone", zone.getId());
        result.put("offsetMinutes", offset.getTotalSeconds() / 60);
        // Ambiguous local times resolve with the first valid offset.
        result.put("ambiguous", offsets.size() > 1);
        result.put("nowMillis", System.currentTimeMillis());
        result.put("source", SOURCE);
        return result;
    }

    static long relativeDeadline(int delaySeconds) {
        // Test delays are limited to between 30 seconds and one hour.
        if (delaySeconds < 30 || delaySeconds > 3600) {
            throw new IllegalArgumentException("Test delay must be between 30 and 3600 seconds.");
        }
        // The long literal keeps the multiplication in long arithmetic; a delay of 90 gives now
        // plus 90000 ms.
        return System.currentTimeMillis() + delaySeconds * 1000L;
    }
}
