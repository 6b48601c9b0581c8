/*
 * Keeps at most one ringing session as a JSON string under a single SharedPreferences key, so a
 * restarted process can find out what is ringing. begin writes a new record with a random session
 * id, wall-clock and elapsed-realtime start times and the device boot count. current reads the
 * record back and deletes it once the ring budget has passed or the boot count has changed. clear
 * removes it only for the given session id. Every write or removal that commits sends the
 * package-local ACTION_CHANGED broadcast. The synchronized methods share the class lock, so clear
 * can call current while holding it.
 */
package app.qualetor.alarm;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists the active ringing session so the app can recreate the ringing
 * controls after its process is restarted.
 */
final class QualeTorAlarmSession {
    private static final String PREFS = "qualetor_active_alarm";
    private static final String KEY = "session";
    static final String EXTRA_SESSION_ID = "alarm_session_id";
    /**
     * 10 * 60 * 1000 = 600000 ms; used both as the session expiry in current and as the service's
     * ring timeout and wake-lock base.
     */
    static final long MAX_RING_DURATION_MS = 10 * 60 * 1000L;
    static final String ACTION_CHANGED =
        "app.qualetor.alarm.SESSION_CHANGED";

    /**
     * Immutable; the constructor replaces a blank label and normalizes the sound id, so records
     * read back from JSON get the same defaults.
     */
    static final class Record {
        final String sessionId;
        final String alarmId;
        final int version;
        final String label;
        final String wakeTime;
        final String soundId;
        final long startedAt;
        final long startedElapsed;
        final int bootCount;

        Record(
            String sessionId,
            String alarmId,
            int version,
            String label,
            String wakeTime,
            String soundId,
            long startedAt,
            long startedElapsed,
            int bootCount
        ) {
            this.sessionId = sessionId;
            this.alarmId = alarmId;
            this.version = version;
            this.label = label == null || label.trim().isEmpty()
                ? "Rise & Grind"
                : label;
            this.wakeTime = wakeTime;
            this.soundId = QualeTorAlarmSounds.normalize(soundId);
            this.startedAt = startedAt;
            this.startedElapsed = startedElapsed;
            this.bootCount = bootCount;
        }

        /**
         * The keys must match the names current reads back.
         */
        JSONObject json() throws JSONException {
            return new JSONObject()
                .put("sessionId", sessionId)
                .put("alarmId", alarmId)
                .put("version", version)
                .put("label", label)
                .put("wakeTime", wakeTime)
                .put("soundId", soundId)
                .put("startedAt", startedAt)
                .put("startedElapsed", startedElapsed)
                .put("bootCount", bootCount);
        }
    }

    /**
     * Overwrites any earlier session under the single key. commit is synchronous, so the caller
     * knows the record is stored before it starts the service; returns null on a failed commit or
     * a JSON error.
     */
    static synchronized Record begin(
        Context context,
        String alarmId,
        int version,
        String label,
        String wakeTime,
        String soundId
    ) {
        Record record = new Record(
            UUID.randomUUID().toString(),
            alarmId,
            version,
            label,
            wakeTime,
            soundId,
            System.currentTimeMillis(),
            SystemClock.elapsedRealtime(),
            bootCount(context)
        );
        try {
            boolean committed = context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY, record.json().toString())
                .commit();
            if (!committed) return null;
            changed(context);
            return record;
        } catch (Exception error) {
            Log.e("QualeTorAlarm", "Could not retain ringing controls", error);
            return null;
        }
    }

    /**
     * A stored value without sessionId, alarmId, version, startedAt or startedElapsed throws and
     * yields null, while the unreadable value stays in preferences.
     */
    static synchronized Record current(Context context) {
        try {
            String raw = context
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY, null);
            if (raw == null) return null;
            JSONObject value = new JSONObject(raw);
            Record record = new Record(
                value.getString("sessionId"),
                value.getString("alarmId"),
                value.getInt("version"),
                value.optString("label", "Rise & Grind"),
                value.optString("wakeTime", ""),
                value.optString("soundId", "classic"),
                value.getLong("startedAt"),
                value.getLong("startedElapsed"),
                value.optInt("bootCount", -1)
            );
            // Elapsed realtime restarts at boot, so a negative difference means the clock origin
            // changed. For example, a session started at 550000 and read at 1200000 gives 650000 ≥
            // 600000 and is expired; a boot count of -1 on either side skips the boot comparison.
            long elapsed = SystemClock.elapsedRealtime() - record.startedElapsed;
            int boot = bootCount(context);
            if (elapsed < 0
                || elapsed >= MAX_RING_DURATION_MS
                || (record.bootCount >= 0
                    && boot >= 0
                    && record.bootCount != boot)) {
                context
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .remove(KEY)
                    .commit();
                // A session cannot outlive a reboot or its ring budget.
                QualeTorAlarmNotifier.cancel(context, record.alarmId);
                QualeTorAlarmDiagnostics.mark(context, record.alarmId, "SESSION_EXPIRED");
                changed(context);
                return null;
            }
            return record;
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean matches(
        Record record,
        String alarmId,
        String sessionId
    ) {
        // A null record never matches.
        return record != null
            // A null id or session id matches any value.
            && (alarmId == null || record.alarmId.equals(alarmId))
            && (sessionId == null || record.sessionId.equals(sessionId));
    }

    /**
     * A null session id clears whatever session is stored; returns false when current has just
     * expired the record or another session is stored.
     */
    static synchronized boolean clear(Context context, String sessionId) {
        Record record = current(context);
        if (record == null) return false;
        if (sessionId != null && !sessionId.equals(record.sessionId)) return false;
        boolean committed = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .remove(KEY)
            .commit();
        if (committed) changed(context);
        return committed;
    }

    /**
     * setPackage limits delivery to receivers in this app.
     */
    static void changed(Context context) {
        context.sendBroadcast(
            new Intent(ACTION_CHANGED).setPackage(context.getPackageName())
        );
    }

    /**
     * Returns -1 when the setting is unavailable, which disables the boot check in current.
     */
    private static int bootCount(Context context) {
        return Settings.Global.getInt(
            context.getContentResolver(),
            Settings.Global.BOOT_COUNT,
            -1
        );
    }

    private QualeTorAlarmSession() {}
}
