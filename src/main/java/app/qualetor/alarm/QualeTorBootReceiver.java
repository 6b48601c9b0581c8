/*
 * Re-arms stored alarms with AlarmManager after boot, after an app update or when exact-alarm
 * permission changes, since scheduled alarms do not survive a reboot. Every stored record is
 * checked: a past one-shot alarm is removed, a past recurring one is moved to its next occurrence
 * through QualeTorRecurrence, and a future one is rescheduled with setAlarmClock. The request
 * codes match QualeTorRecurrence.arm, so either path replaces the same pending alarm.
 */
package app.qualetor.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.time.Instant;

public class QualeTorBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        // Every other broadcast is ignored.
        if (
            !Intent.ACTION_BOOT_COMPLETED.equals(action) &&
            !Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) &&
            !AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(action)
        ) return;

        // A permission change alone keeps any running session and its notification.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            // Reboot and app replacement can leave a stale session and notification.
            QualeTorAlarmSession.clear(context, null);
            QualeTorAlarmNotifier.cancel(context, null);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null) return;

        // On Android 12 and later without exact-alarm access, nothing is rescheduled and stored
        // records stay as they are.
        if (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            !alarmManager.canScheduleExactAlarms()
        ) {
            Log.w("QualeTorAlarm", "Exact alarm permission unavailable after reboot");
            return;
        }

        for (QualeTorAlarmStore.Record record : QualeTorAlarmStore.all(context)) {
            try {
                // The wake time must be an ISO-8601 instant; an empty or malformed one throws, and
                // the catch below skips only that record.
                long wakeMillis = Instant.parse(record.wakeTime).toEpochMilli();
                // A wake time equal to now counts as missed.
                if (wakeMillis <= System.currentTimeMillis()) {
                    if (QualeTorRecurrence.enabled(record)) {
                        // Missed occurrences are skipped; the series moves on to
                        // the next future occurrence.
                        QualeTorRecurrence.advance(context, record, System.currentTimeMillis());
                    } else {
                        // Removes at the stored version, which also fences that version from being
                        // put again.
                        QualeTorAlarmStore.remove(context, record.alarmId);
                    }
                    continue;
                }

                Intent alarmIntent = QualeTorAlarmReceiver.createIntent(
                    context,
                    record.alarmId,
                    record.version,
                    record.label,
                    record.wakeTime
                );
                // Request codes match QualeTorRecurrence.arm, so FLAG_UPDATE_CURRENT replaces an
                // existing pending alarm instead of adding a second one. The show intent uses the
                // code plus one.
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
                // The show intent is what the system opens from the alarm-clock indicator; the
                // broadcast fires at the wake time.
                alarmManager.setAlarmClock(
                    new AlarmManager.AlarmClockInfo(wakeMillis, showPendingIntent),
                    pendingIntent
                );
            } catch (Exception error) {
                Log.e("QualeTorAlarm", "Unable to restore alarm after reboot", error);
            }
        }
    }
}
