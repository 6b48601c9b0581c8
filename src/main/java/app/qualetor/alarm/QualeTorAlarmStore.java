/*
 * Stores alarms as JSON strings in a private SharedPreferences file, one key per alarm plus a
 * string set of ids that is the only way records are enumerated. Each alarm carries a positive
 * integer version, and the synchronized writers compare it with the stored record and with a
 * per-alarm terminal version that outlives removal, so an older write can neither overwrite a
 * newer record nor bring a removed one back. find and all parse records back from the id set, and
 * advance swaps one stored occurrence for the next only while the stored copy still matches the
 * caller's. Every write uses commit, so each boolean result reports the disk write.
 */
package app.qualetor.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

final class QualeTorAlarmStore {
    private static final String PREFS = "qualetor_native_alarms";
    private static final String PREFIX = "alarm_";
    /**
     * Key prefix for the highest version an alarm was removed at; a missing key reads as 0, which
     * fences nothing.
     */
    private static final String TERMINAL_VERSION = "alarm_terminal_version_";
    /**
     * all() reads only the ids in this set, so a record key whose id is missing from it is never
     * found.
     */
    private static final String IDS = "alarm_ids";

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Snapshot of one stored alarm; the sound id is normalized on construction and repeat is never
     * null, an empty object meaning a one-shot alarm.
     */
    static final class Record {
        final String alarmId;
        final int version;
        final String label;
        final String wakeTime;
        final String soundId;
        final JSONObject repeat;

        Record(String alarmId, int version, String label, String wakeTime, String soundId) {
            this(alarmId, version, label, wakeTime, soundId, new JSONObject());
        }

        Record(String alarmId, int version, String label, String wakeTime, String soundId, JSONObject repeat) {
            this.alarmId = alarmId;
            this.version = version;
            this.label = label;
            this.wakeTime = wakeTime;
            this.soundId = QualeTorAlarmSounds.normalize(soundId);
            this.repeat = repeat == null ? new JSONObject() : repeat;
        }
    }

    static boolean put(Context context, String alarmId, int version, String label, String wakeTime) {
        return put(context, alarmId, version, label, wakeTime, "classic");
    }

    static boolean put(Context context, String alarmId, int version, String label, String wakeTime, String soundId) {
        return put(context, alarmId, version, label, wakeTime, soundId, new JSONObject());
    }

    /**
     * Returns true only when the record was committed. Versions of 0 or less are refused, and
     * non-test ids must be above the terminal version: after a removal at version 5, put at 5
     * fails and put at 6 succeeds. Against a stored record, a lower version fails, and the same
     * version succeeds only with the same wake time and normalized sound. So resending version 3
     * with a new label is accepted, while version 3 with a new wake time needs version 4.
     */
    static synchronized boolean put(Context context, String alarmId, int version, String label, String wakeTime, String soundId, JSONObject repeat) {
        try {
            // Test alarms are exempt from the terminal-version fence; all others
            // must be newer than the last removed version.
            if (version <= 0 || (!alarmId.startsWith("qualetor-test-") && version <= terminalVersion(context, alarmId))) return false;
            Record current = find(context, alarmId);
            if (
                current != null &&
                (
                    version < current.version ||
                    (version == current.version && (!wakeTime.equals(current.wakeTime) || !QualeTorAlarmSounds.normalize(soundId).equals(current.soundId)))
                )
            ) return false;
            JSONObject value = new JSONObject();
            value.put("alarmId", alarmId);
            value.put("version", version);
            value.put("label", label == null ? "Rise & Grind" : label);
            value.put("wakeTime", wakeTime);
            value.put("soundId", QualeTorAlarmSounds.normalize(soundId));
            value.put("repeat", repeat == null ? new JSONObject() : repeat);
            SharedPreferences preferences = prefs(context);
            // Copied because the set returned by getStringSet must not be modified in place.
            Set<String> ids = new HashSet<>(preferences.getStringSet(IDS, new HashSet<>()));
            ids.add(alarmId);
            // Written synchronously so the result reflects durable storage.
            return preferences.edit().putString(PREFIX + alarmId, value.toString()).putStringSet(IDS, ids).commit();
        } catch (Exception error) {
            Log.e("QualeTorAlarm", "Unable to persist alarm", error);
            return false;
        }
    }

    /**
     * Uses the stored version, or 0 when nothing is stored; version 0 skips the terminal check and
     * records no terminal version.
     */
    static boolean remove(Context context, String alarmId) {
        Record current = find(context, alarmId);
        return remove(context, alarmId, current == null ? 0 : current.version);
    }

    static synchronized boolean remove(Context context, String alarmId, int version) {
        SharedPreferences preferences = prefs(context);
        Record current = find(context, alarmId);
        // The caller's view is older than the stored record, so the removal is refused.
        if (current != null && version < current.version) return false;
        // A terminal version is kept after removal so older versions cannot
        // restore the alarm.
        if (version > 0 && version < terminalVersion(context, alarmId)) return false;
        Set<String> ids = new HashSet<>(preferences.getStringSet(IDS, new HashSet<>()));
        ids.remove(alarmId);
        SharedPreferences.Editor editor = preferences.edit()
            .remove(PREFIX + alarmId)
            .putStringSet(IDS, ids);
        // Math.max keeps the fence from moving backwards; test alarms never get a fence.
        if (!alarmId.startsWith("qualetor-test-") && version > 0) {
            editor.putInt(
                TERMINAL_VERSION + alarmId,
                Math.max(version, terminalVersion(context, alarmId))
            );
        }
        return editor.commit();
    }

    /**
     * Drops the record and its id but leaves the terminal version as it was, so a later put is
     * judged against earlier removals only.
     */
    static synchronized boolean discardPending(Context context, String alarmId) {
        SharedPreferences preferences = prefs(context);
        Set<String> ids = new HashSet<>(preferences.getStringSet(IDS, new HashSet<>()));
        ids.remove(alarmId);
        return preferences.edit().remove(PREFIX + alarmId).putStringSet(IDS, ids).commit();
    }

    static int terminalVersion(Context context, String alarmId) {
        return prefs(context).getInt(TERMINAL_VERSION + alarmId, 0);
    }

    /**
     * Parses every stored record on each call; returns null when the id is absent or its JSON
     * could not be read.
     */
    static Record find(Context context, String alarmId) {
        for (Record record : all(context)) {
            if (record.alarmId.equals(alarmId)) return record;
        }
        return null;
    }

    static List<Record> all(Context context) {
        SharedPreferences preferences = prefs(context);
        Set<String> ids = new HashSet<>(preferences.getStringSet(IDS, new HashSet<>()));
        List<Record> records = new ArrayList<>();
        for (String id : ids) {
            try {
                String json = preferences.getString(PREFIX + id, null);
                if (json == null) continue;
                JSONObject value = new JSONObject(json);
                // Missing fields fall back to version 1, the default label, an empty wake time and
                // the classic sound; a missing repeat becomes an empty object in the constructor.
                records.add(new Record(
                    value.optString("alarmId", id),
                    value.optInt("version", 1),
                    value.optString("label", "Rise & Grind"),
                    value.optString("wakeTime", ""),
                    value.optString("soundId", "classic"),
                    value.optJSONObject("repeat")
                ));
            } catch (Exception error) {
                Log.e("QualeTorAlarm", "Unable to read persisted alarm", error);
            }
        }
        return records;
    }

    /**
     * Compare-and-swap: succeeds only while the stored record has current's version and wake time
     * and no removal has fenced that version. It writes next under next's id without touching the
     * id set. QualeTorRecurrence.advance passes pairs that share one id and version, which also
     * lets a swapped-in record be swapped back.
     */
    static synchronized boolean advance(Context context, Record current, Record next) {
        Record stored = find(context, current.alarmId);
        if (
            stored == null ||
            stored.version != current.version ||
            !stored.wakeTime.equals(current.wakeTime) ||
            terminalVersion(context, stored.alarmId) >= stored.version
        ) return false;
        try {
            JSONObject value = new JSONObject();
            value.put("alarmId", next.alarmId);
            value.put("version", next.version);
            value.put("label", next.label);
            value.put("wakeTime", next.wakeTime);
            value.put("soundId", next.soundId);
            value.put("repeat", next.repeat);
            return prefs(context)
                .edit()
                .putString(PREFIX + next.alarmId, value.toString())
                .commit();
        } catch (Exception error) {
            return false;
        }
    }

    private QualeTorAlarmStore() {}
}
