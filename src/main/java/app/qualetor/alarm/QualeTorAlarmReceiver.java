/*
 * Checks that a fired alarm broadcast still matches an alarm in the durable alarm set, then hands
 * ringing off to the foreground service. onReceive looks up the stored record with the broadcast's
 * id and rejects the broadcast unless the version and wake time also match. It then commits a
 * ringing session through QualeTorAlarmSession.begin before any notification, rescheduling or
 * service start, because the service accepts only a START whose session id matches the persisted
 * session. Finally it advances a recurring alarm or removes a one-shot record, starts
 * QualeTorAlarmService with the session id, and asks QualeTorAlarmRecovery to reopen ringing
 * controls over a foreground activity.
 */
package app.qualetor.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.time.Instant;

/**
 * Broadcast entry point for a firing alarm. This receiver does only bounded
 * ownership checks and starts the foreground service; playback never lives
 * here.
 */
public class QualeTorAlarmReceiver extends BroadcastReceiver {
    static final String EXTRA_ALARM_ID = "alarm_id";
    static final String EXTRA_VERSION = "alarm_version";
    static final String EXTRA_LABEL = "alarm_label";
    static final String EXTRA_WAKE_TIME = "wake_time";

    /**
     * Builds the broadcast that onReceive accepts: the action string must be the one onReceive
     * checks, and the version and wake-time extras are compared against the stored record, so an
     * intent armed for an older edit of the alarm is rejected.
     */
    public static Intent createIntent(
        Context context,
        String alarmId,
        int version,
        String label,
        String wakeTime
    ) {
        Intent intent = new Intent(context, QualeTorAlarmReceiver.class);
        intent.setAction("app.qualetor.alarm.FIRE");
        // The data URI keeps intents for different alarms distinct.
        intent.setData(Uri.parse("qualetor://alarm/" + Uri.encode(alarmId)));
        intent.putExtra(EXTRA_ALARM_ID, alarmId);
        intent.putExtra(EXTRA_VERSION, version);
        intent.putExtra(EXTRA_LABEL, label);
        intent.putExtra(EXTRA_WAKE_TIME, wakeTime);
        return intent;
    }

    @Override
    public void onReceive(Context context, Intent broadcastIntent) {
        if (broadcastIntent == null) return;
        // Broadcasts with any other action are dropped without a diagnostic mark.
        if (!"app.qualetor.alarm.FIRE".equals(broadcastIntent.getAction())) {
            return;
        }
        String id = broadcastIntent.getStringExtra(EXTRA_ALARM_ID);
        if (id == null) return;
        QualeTorAlarmDiagnostics.mark(context, id, "RECEIVER_FIRED");

        // Presence in the durable alarm set is the ownership proof.
        QualeTorAlarmStore.Record owned = null;
        // Linear scan of the stored alarms; the first record whose id equals the broadcast id
        // wins.
        for (QualeTorAlarmStore.Record record : QualeTorAlarmStore.all(context)) {
            if (id.equals(record.alarmId)) {
                owned = record;
                break;
            }
        }
        // A missing version extra reads as 1, so such an intent passes only when the stored
        // version is also 1.
        int version = broadcastIntent.getIntExtra(EXTRA_VERSION, 1);
        String wakeTime = broadcastIntent.getStringExtra(EXTRA_WAKE_TIME);
        if (owned == null) {
            QualeTorAlarmDiagnostics.mark(
                context,
                id,
                "RECEIVER_REJECTED",
                "No durable alarm record"
            );
            return;
        }
        if (owned.version != version) {
            QualeTorAlarmDiagnostics.mark(
                context,
                id,
                "RECEIVER_REJECTED",
                "Alarm version mismatch"
            );
            return;
        }
        // A broadcast without a wake-time extra is rejected even when the id and version match.
        if (wakeTime == null || !owned.wakeTime.equals(wakeTime)) {
            QualeTorAlarmDiagnostics.mark(
                context,
                id,
                "RECEIVER_REJECTED",
                "Wake time mismatch"
            );
            return;
        }

        // Commit the ringing session before any best-effort notification/sound work.
        String label = broadcastIntent.getStringExtra(EXTRA_LABEL);
        // The session id created here is the token the service requires on START; without a
        // committed session nothing below runs.
        QualeTorAlarmSession.Record session = QualeTorAlarmSession.begin(
            context,
            id,
            version,
            label,
            wakeTime,
            owned.soundId
        );
        if (session == null) {
            QualeTorAlarmDiagnostics.mark(context, id, "SESSION_STORAGE_FAILED");
            return;
        }
        QualeTorAlarmNotifier.recordPresentation(
            context,
            id,
            owned.soundId
        );

        // A failed notification is logged; the service and in-app recovery
        // still run.
        try {
            QualeTorAlarmNotifier.post(
                context,
                id,
                label,
                wakeTime,
                owned.soundId
            );
            QualeTorAlarmDiagnostics.mark(
                context,
                id,
                "NOTIFICATION_REQUESTED"
            );
        } catch (Exception e) {
            QualeTorAlarmDiagnostics.mark(
                context,
                id,
                "NOTIFICATION_FAILED",
                e.getClass().getSimpleName() + ": " + e.getMessage()
            );
            Log.e("QualeTorAlarm", "Unable to post alarm notification", e);
        }
        // The reference time is the later of now and the scheduled wake time, so a broadcast
        // delivered late measures from now rather than from the missed wake time.
        if (QualeTorRecurrence.enabled(owned)) {
            // Arm the next occurrence before ringing starts.
            QualeTorRecurrence.advance(
                context,
                owned,
                Math.max(
                    System.currentTimeMillis(),
                    Instant.parse(owned.wakeTime).toEpochMilli()
                )
            );
        } else {
            // Removing a one-shot record means a repeated broadcast for the same id later fails
            // the ownership check with "No durable alarm record".
            QualeTorAlarmStore.remove(context, id);
        }

        // The service reads the label, wake time and sound from the persisted session; its START
        // check uses only the alarm id and session id from these extras.
        Intent service = new Intent(context, QualeTorAlarmService.class);
        service.setAction(QualeTorAlarmService.ACTION_START);
        service.putExtra(QualeTorAlarmService.EXTRA_ALARM_ID, id);
        service.putExtra(QualeTorAlarmService.EXTRA_VERSION, version);
        service.putExtra(QualeTorAlarmService.EXTRA_LABEL, label);
        service.putExtra(QualeTorAlarmService.EXTRA_WAKE_TIME, wakeTime);
        service.putExtra(QualeTorAlarmService.EXTRA_SOUND_ID, owned.soundId);
        service.putExtra(
            QualeTorAlarmSession.EXTRA_SESSION_ID,
            session.sessionId
        );
        try {
            // From Android O, a background start must go through startForegroundService, and the
            // service is then expected to call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(service);
            } else {
                context.startService(service);
            }
            QualeTorAlarmDiagnostics.mark(
                context,
                id,
                "SERVICE_START_REQUESTED"
            );
        } catch (Exception e) {
            QualeTorAlarmDiagnostics.mark(
                context,
                id,
                "SERVICE_START_FAILED",
                e.getClass().getSimpleName() + ": " + e.getMessage()
            );
            Log.e("QualeTorAlarm", "Unable to start alarm service", e);
        }
        // Runs even when the service start failed, so a foreground app can still show ringing
        // controls from the persisted session.
        QualeTorAlarmRecovery.showForForegroundHost();
    }
}
