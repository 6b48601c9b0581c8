/*
 * Runs weekly routines in which the user must arrive at a clock time on chosen weekdays and the
 * alarm rings a fixed lead earlier. validated turns user input into the repeat object stored on a
 * record, and next finds the following occurrence from it. arm schedules a record with
 * AlarmManager, and advance links them: it computes the next occurrence, swaps it into the store,
 * arms it, and swaps the old occurrence back if arming fails. Outcomes are logged through
 * QualeTorAlarmDiagnostics.
 */
package app.qualetor.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

final class QualeTorRecurrence {
    private QualeTorRecurrence() {}

    /**
     * A null or empty days array returns an empty object, which marks a one-shot alarm, and the
     * other arguments are then not checked. The clock must be zero-padded 24-hour HH:MM. Days are
     * collapsed and sorted by the TreeSet, so [3,1,3] is stored as [1,3].
     */
    static JSONObject validated(JSONArray days, String clock, String zone, String arrivalTime, String wakeTime) throws Exception {
        JSONObject repeat = new JSONObject();
        if (days == null || days.length() == 0) return repeat;
        if (clock == null || !clock.matches("([01][0-9]|2[0-3]):[0-5][0-9]")) {
            throw new IllegalArgumentException("Invalid routine arrival time");
        }
        // Throws if the zone id is invalid.
        ZoneId.of(zone);
        JSONArray normalized = new JSONArray();
        Set<Integer> values = new TreeSet<>();
        for (int index = 0; index < days.length(); index++) {
            Object value = days.get(index);
            // Rejects non-numbers and fractions: 2.0 is accepted as 2, while 2.5 fails because its
            // double and int values differ.
            if (!(value instanceof Number) || ((Number) value).doubleValue() != ((Number) value).intValue()) {
                throw new IllegalArgumentException("Invalid routine day");
            }
            int day = ((Number) value).intValue();
            if (day < 0 || day > 6) throw new IllegalArgumentException("Invalid routine day");
            values.add(day);
        }
        for (int day : values) normalized.put(day);
        // The lead is arrival minus wake and must lie from 0 to one week inclusive; arriving at
        // 08:00 after waking at 07:15 gives 2700000 ms.
        long lead = Instant.parse(arrivalTime).toEpochMilli() - Instant.parse(wakeTime).toEpochMilli();
        if (lead < 0 || lead > 7L * 24L * 60L * 60L * 1000L) {
            throw new IllegalArgumentException("Invalid routine journey allowance");
        }
        repeat.put("days", normalized);
        repeat.put("clock", clock);
        repeat.put("zone", zone);
        repeat.put("leadMillis", lead);
        repeat.put("arrivalTime", arrivalTime);
        return repeat;
    }

    /**
     * Only a non-empty days array makes a record recurring.
     */
    static boolean enabled(QualeTorAlarmStore.Record record) {
        return record != null &&
            record.repeat != null &&
            record.repeat.optJSONArray("days") != null &&
            record.repeat.optJSONArray("days").length() > 0;
    }

    /**
     * Returns a copy of current with the first wake time strictly after afterMillis, scanning from
     * that instant's local date in the routine's zone. Returns null when the record is not
     * recurring. Version and label are kept, so the result can replace current through
     * QualeTorAlarmStore.advance.
     */
    static QualeTorAlarmStore.Record next(QualeTorAlarmStore.Record current, long afterMillis) throws Exception {
        if (!enabled(current)) return null;
        JSONObject repeat = current.repeat;
        ZoneId zone = ZoneId.of(repeat.getString("zone"));
        LocalTime clock = LocalTime.parse(repeat.getString("clock"));
        long lead = repeat.getLong("leadMillis");
        LocalDate cursor = Instant.ofEpochMilli(afterMillis).atZone(zone).toLocalDate();
        JSONArray days = repeat.getJSONArray("days");

        // Sixteen days reach every weekday again more than a week ahead, which covers the largest
        // allowed lead and a day skipped for a daylight-saving gap; otherwise the method throws.
        for (int offset = 0; offset < 16; offset++) {
            LocalDate candidateDate = cursor.plusDays(offset);
            // getValue runs Monday=1 to Sunday=7, and modulo 7 maps Sunday to 0 to match the
            // stored days.
            int weekday = candidateDate.getDayOfWeek().getValue() % 7; // Sunday=0
            boolean selected = false;
            for (int index = 0; index < days.length(); index++) {
                if (days.getInt(index) == weekday) selected = true;
            }
            if (!selected) continue;
            LocalDateTime local = LocalDateTime.of(candidateDate, clock);
            // Skip local times that do not exist on that day (daylight-saving gap).
            if (zone.getRules().getValidOffsets(local).isEmpty()) continue;
            // For an ambiguous local time atZone takes the earlier offset.
            long arrivalMillis = local.atZone(zone).toInstant().toEpochMilli();
            long wakeMillis = arrivalMillis - lead;
            // With arrival at 08:00 today, a 45-minute lead and afterMillis at 07:30, the wake at
            // 07:15 is already past, so the next selected day is tried.
            if (wakeMillis <= afterMillis) continue;
            // The string round trip copies repeat, so current's object is not changed.
            JSONObject nextRepeat = new JSONObject(repeat.toString());
            nextRepeat.put("arrivalTime", Instant.ofEpochMilli(arrivalMillis).toString());
            return new QualeTorAlarmStore.Record(
                current.alarmId,
                current.version,
                current.label,
                Instant.ofEpochMilli(wakeMillis).toString(),
                current.soundId,
                nextRepeat
            );
        }
        throw new IllegalStateException("No future routine occurrence");
    }

    /**
     * Failures are thrown rather than logged so that advance can restore the previous occurrence.
     * The broadcast uses the alarm's request code and the show intent uses that code plus one,
     * matching QualeTorBootReceiver.
     */
    static void arm(Context context, QualeTorAlarmStore.Record record) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) throw new IllegalStateException("AlarmManager unavailable");
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !alarmManager.canScheduleExactAlarms()
        ) throw new SecurityException("Exact alarm access required");
        Intent alarmIntent = QualeTorAlarmReceiver.createIntent(
            context,
            record.alarmId,
            record.version,
            record.label,
            record.wakeTime
        );
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
            context,
            QualeTorAlarmPlugin.requestCode(record.alarmId),
            alarmIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Intent showIntent = QualeTorAlarmActivity.createIntent(
            context,
            record.alarmId,
            record.label,
            record.wakeTime
        );
        PendingIntent showPendingIntent = PendingIntent.getActivity(
            context,
            QualeTorAlarmPlugin.requestCode(record.alarmId) + 1,
            showIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        alarmManager.setAlarmClock(
            new AlarmManager.AlarmClockInfo(
                Instant.parse(record.wakeTime).toEpochMilli(),
                showPendingIntent
            ),
            pendingIntent
        );
    }

    /**
     * Returns false without a diagnostic when the record is not recurring or the stored record no
     * longer matches current. The store swap happens before arming. If arming throws, the reverse
     * swap succeeds because next now holds current's version, and the rethrow records the failure
     * in the outer catch.
     */
    static boolean advance(Context context, QualeTorAlarmStore.Record current, long afterMillis) {
        try {
            QualeTorAlarmStore.Record next = next(current, afterMillis);
            if (next == null) return false;
            if (!QualeTorAlarmStore.advance(context, current, next)) return false;
            try {
                arm(context, next);
            } catch (Exception error) {
                // Restore the previous occurrence if the next one cannot be armed.
                QualeTorAlarmStore.advance(context, next, current);
                throw error;
            }
            QualeTorAlarmDiagnostics.mark(
                context,
                current.alarmId,
                "ROUTINE_NEXT_SCHEDULED",
                next.wakeTime
            );
            return true;
        } catch (Exception error) {
            QualeTorAlarmDiagnostics.mark(
                context,
                current.alarmId,
                "ROUTINE_NEXT_FAILED",
                error.getClass().getSimpleName()
            );
            return false;
        }
    }
}
