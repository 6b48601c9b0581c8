/*
 * Keeps one JSON record per alarm in private shared preferences, keyed by alarm ID, plus the ID of
 * the alarm written most recently. mark merges a stage into the record: it adds a timestamp key
 * for each stage and overwrites the shared stage, time and detail fields. get and latest read
 * records back and return an empty object for blank IDs, missing data or unreadable data. copyToJs
 * copies a record's keys into a Capacitor object.
 */
package app.qualetor.alarm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.getcapacitor.JSObject;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/** Stores per-alarm stage timestamps and details in shared preferences. */
final class QualeTorAlarmDiagnostics {
	private static final String PREFS = "qualetor_alarm_diagnostics";
	private static final String PREFIX = "diag_";
	private static final String LATEST = "latest_alarm_id";

	private QualeTorAlarmDiagnostics() {}

	static void clear(Context context, String alarmId) {
		if (alarmId == null || alarmId.trim().isEmpty()) return;
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
			.edit()
			.remove(PREFIX + alarmId)
			.commit();
	}

	static void mark(Context context, String alarmId, String stage) {
		mark(context, alarmId, stage, "");
	}

	static void mark(Context context, String alarmId, String stage, String detail) {
		if (alarmId == null || alarmId.trim().isEmpty()) return;
		if (stage == null || stage.trim().isEmpty()) return;
		try {
			SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String key = PREFIX + alarmId;
			String current = prefs.getString(key, null);
			JSONObject diagnostic = current == null ? new JSONObject() : new JSONObject(current);
			long now = System.currentTimeMillis();
			// Normalizes the stage into part of a key, and any run of other characters becomes one
			// underscore. For example, ACTIVITY_SHOWN becomes activity_shown, which is stored
			// under activity_shownAt.
			String normalizedStage = stage.trim().toLowerCase(Locale.US)
				.replaceAll("[^a-z0-9]+", "_");
			diagnostic.put("alarmId", alarmId);
			diagnostic.put("stage", stage);
			diagnostic.put("updatedAt", now);
			diagnostic.put(normalizedStage + "At", now);
			// A blank detail leaves any detail fields from earlier stages in place.
			if (detail != null && !detail.trim().isEmpty()) {
				diagnostic.put("detail", detail);
				diagnostic.put(normalizedStage + "Detail", detail);
			}
			// commit writes synchronously, so the record and the latest-alarm pointer are saved
			// before mark returns; any failure, including corrupt stored JSON, is only logged.
			prefs.edit().putString(key, diagnostic.toString()).putString(LATEST, alarmId).commit();
		} catch (Exception error) {
			Log.e("QualeTorAlarm", "Unable to write diagnostics", error);
		}
	}

	static JSONObject get(Context context, String alarmId) {
		if (alarmId == null || alarmId.trim().isEmpty()) return new JSONObject();
		try {
			String value = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
				.getString(PREFIX + alarmId, null);
			return value == null ? new JSONObject() : new JSONObject(value);
		} catch (Exception ignored) {
			return new JSONObject();
		}
	}

	static JSONObject latest(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		return get(context, prefs.getString(LATEST, null));
	}

	static void copyToJs(JSONObject source, JSObject target) {
		Iterator<String> keys = source.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			target.put(key, source.opt(key));
		}
	}
}
