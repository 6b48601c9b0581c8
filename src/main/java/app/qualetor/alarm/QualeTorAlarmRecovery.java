/*
 * Remembers the resumed host activity through a weak reference and launches QualeTorAlarmActivity
 * over it whenever a session is persisted. The host activity must call onHostResumed and
 * onHostPaused, and the receiver calls showForForegroundHost after starting the service.
 */
package app.qualetor.alarm;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Reopens the ringing controls from the foreground host activity while an
 * alarm session is active.
 */
public final class QualeTorAlarmRecovery {
    /**
     * Weak, so a paused or destroyed activity is not kept alive by this static field.
     */
    private static WeakReference<Activity> foregroundHost =
        new WeakReference<>(null);

    public static void onHostResumed(Activity activity) {
        foregroundHost = new WeakReference<>(activity);
        showIfRinging(activity);
    }

    public static void onHostPaused(Activity activity) {
        // Clears only when the pausing activity is the stored one, so a late pause from an older
        // activity does not drop a newer resumed host.
        if (foregroundHost.get() == activity) foregroundHost.clear();
    }

    static void showForForegroundHost() {
        Activity activity = foregroundHost.get();
        if (activity != null) showIfRinging(activity);
    }

    /**
     * Returns true only when a launch was requested; calling current may also delete an expired
     * session as a side effect.
     */
    public static boolean showIfRinging(Activity activity) {
        if (activity.isFinishing() || activity.isDestroyed()) return false;
        QualeTorAlarmSession.Record session =
            QualeTorAlarmSession.current(activity);
        if (session == null) return false;
        try {
            activity.startActivity(
                QualeTorAlarmActivity.createIntent(activity, session)
            );
            QualeTorAlarmDiagnostics.mark(
                activity,
                session.alarmId,
                "APP_RECOVERY_REQUESTED"
            );
            return true;
        } catch (Exception error) {
            QualeTorAlarmDiagnostics.mark(
                activity,
                session.alarmId,
                "APP_RECOVERY_FAILED",
                error.getClass().getSimpleName()
            );
            return false;
        }
    }

    private QualeTorAlarmRecovery() {}
}
