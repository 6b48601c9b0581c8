/*
 * Maps a sound id onto a bundled raw resource. normalize turns any id other than chimes, digital
 * or bells, including null, into "classic". resourceName builds the resource name, and uri returns
 * an android.resource URI, or null when that resource is not packaged; the service treats a null
 * URI as an unavailable source.
 */
package app.qualetor.alarm;

import android.content.Context;
import android.net.Uri;

/** Bundled loopable alarm recordings. */
final class QualeTorAlarmSounds {
    static String normalize(String value) {
        return "chimes".equals(value) || "digital".equals(value)
            || "bells".equals(value) ? value : "classic";
    }

    /**
     * Example: "bells" gives qualetor_alarm_bells, while "classic" gives qualetor_backup_alarm.
     */
    static String resourceName(String soundId) {
        String id = normalize(soundId);
        return "classic".equals(id)
            ? "qualetor_backup_alarm"
            : "qualetor_alarm_" + id;
    }

    /**
     * getIdentifier returns 0 when no such raw resource exists, giving null.
     */
    static Uri uri(Context context, String soundId) {
        String resource = resourceName(soundId);
        int id = context.getResources().getIdentifier(
            resource,
            "raw",
            context.getPackageName()
        );
        return id > 0
            ? Uri.parse(
                "android.resource://"
                    + context.getPackageName()
                    + "/raw/"
                    + resource
            )
            : null;
    }

    private QualeTorAlarmSounds() {}
}
