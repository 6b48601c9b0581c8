/*
 * Plays sound, vibrates and holds a wake lock for one ringing session at a time, taking the
 * session's details from the record persisted by QualeTorAlarmSession rather than from intent
 * extras. A START is honoured only when its alarm id and session id match the persisted session.
 * The service then promotes itself to the foreground and starts the wake lock, vibration, sound
 * and a timeout capped by what remains of the session's ring budget. A STOP is matched against the
 * running or persisted session, and stale ones are ignored. stopAlarm is the teardown shared by
 * STOP, replacement, timeout and onDestroy; it releases everything and clears the session it was
 * playing.
 */
package app.qualetor.alarm;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/**
 * Foreground service that owns active alarm playback, vibration and the
 * wake lock for one ringing session.
 */
public class QualeTorAlarmService extends Service {
    public static final String ACTION_START = "app.qualetor.alarm.START";
    public static final String ACTION_STOP = "app.qualetor.alarm.STOP";
    public static final String EXTRA_ALARM_ID = "alarm_id";
    public static final String EXTRA_VERSION = "alarm_version";
    public static final String EXTRA_LABEL = "alarm_label";
    public static final String EXTRA_WAKE_TIME = "wake_time";
    public static final String EXTRA_SOUND_ID = "alarm_sound";
    public static final String EXTRA_STOP_REASON = "stop_reason";
    /**
     * player and ringtone hold whichever sources startSound left set; stopAlarm stops and nulls
     * both.
     */
    private MediaPlayer player;
    private Ringtone ringtone;
    private PowerManager.WakeLock wakeLock;
    private Vibrator vibrator;
    private Runnable timeout;
    /**
     * A non-null activeAlarmId means a session is ringing; activeSessionId identifies it for
     * duplicate STARTs, STOP matching and the timeout check.
     */
    private String activeAlarmId;
    private String activeSessionId;
    private String activeSoundId = "classic";
    /**
     * Main-looper handler, so the timeout runs on the same thread as onStartCommand and stopAlarm.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate() {
        super.onCreate();
        QualeTorAlarmNotifier.ensureChannel(this);
    }

    @Override
    public int onStartCommand(Intent commandIntent, int flags, int startId) {
        // A null intent is ignored, and START_NOT_STICKY keeps the system from restarting the
        // service with one.
        if (commandIntent == null) return START_NOT_STICKY;
        if (ACTION_STOP.equals(commandIntent.getAction())) {
            String requestedId =
                commandIntent.getStringExtra(EXTRA_ALARM_ID);
            String requestedSession =
                commandIntent.getStringExtra(QualeTorAlarmSession.EXTRA_SESSION_ID);
            String stopReason = commandIntent.getStringExtra(EXTRA_STOP_REASON);
            if (stopReason == null) stopReason = "EXPLICIT_STOP";
            QualeTorAlarmSession.Record currentSession =
                QualeTorAlarmSession.current(this);
            // A null requested id or session id acts as a wildcard; for example, a STOP that
            // carries only the playing alarm's id matches, and a STOP with neither matches
            // whatever is running.
            boolean matchesRunning =
                (requestedId == null
                    || requestedId.equals(activeAlarmId))
                && (requestedSession == null
                    || requestedSession.equals(activeSessionId));
            // True when nothing is ringing and the persisted session is absent or matches the
            // request.
            boolean idlePersistedMatch =
                activeAlarmId == null
                    && (currentSession == null
                        || QualeTorAlarmSession.matches(
                            currentSession,
                            requestedId,
                            requestedSession
                        ));
            // A request is honoured if it matches the running session, the idle state or the
            // persisted session; one naming a session that is neither running nor persisted leaves
            // playback untouched.
            if (!matchesRunning
                && !idlePersistedMatch
                && !QualeTorAlarmSession.matches(
                    currentSession,
                    requestedId,
                    requestedSession
                )) {
                if (requestedId != null) {
                    QualeTorAlarmDiagnostics.mark(
                        this,
                        requestedId,
                        "STALE_STOP_IGNORED"
                    );
                }
                return START_NOT_STICKY;
            }
            // Prefers the running alarm, then the persisted session's alarm, then the requested id
            // for the diagnostic marks.
            String diagnosticAlarmId = activeAlarmId != null
                ? activeAlarmId
                : currentSession != null
                    ? currentSession.alarmId
                    : requestedId;
            if (diagnosticAlarmId != null) {
                QualeTorAlarmDiagnostics.mark(
                    this,
                    diagnosticAlarmId,
                    "STOP_REQUESTED",
                    stopReason
                );
            }
            // stopAlarm always leaves activeAlarmId null, so the branch below depends only on
            // whether the persisted session read earlier matches; clear just returns false if
            // stopAlarm has already removed it.
            stopAlarm(stopReason);
            if (activeAlarmId == null
                && QualeTorAlarmSession.matches(
                currentSession,
                requestedId,
                requestedSession
            )) {
                // Dismiss the persisted session that matches this stop request.
                QualeTorAlarmNotifier.cancel(this, currentSession.alarmId);
                QualeTorAlarmSession.clear(
                    this,
                    currentSession.sessionId
                );
            } else if (currentSession == null) {
                // With no persisted session, the notification is cancelled by the requested id.
                QualeTorAlarmNotifier.cancel(this, requestedId);
            }
            if (diagnosticAlarmId != null) {
                QualeTorAlarmDiagnostics.mark(
                    this,
                    diagnosticAlarmId,
                    "STOPPED",
                    stopReason
                );
            }
            // stopSelfResult stops the service only if startId is the most recent start, so a
            // START that arrived meanwhile keeps it alive.
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        if (!ACTION_START.equals(commandIntent.getAction())) {
            return START_NOT_STICKY;
        }

        String id = commandIntent.getStringExtra(EXTRA_ALARM_ID);
        String requestedSession =
            commandIntent.getStringExtra(QualeTorAlarmSession.EXTRA_SESSION_ID);
        QualeTorAlarmSession.Record currentSession =
            QualeTorAlarmSession.current(this);
        // A START is rejected unless the id is non-blank, a session id is present and both match
        // the persisted session; the service stops only if nothing is ringing, so a bad START
        // cannot end a live session.
        if (id == null
            || id.trim().isEmpty()
            || requestedSession == null
            || !QualeTorAlarmSession.matches(
                currentSession,
                id,
                requestedSession
            )) {
            if (activeAlarmId == null) stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        // A duplicate START for the playing session keeps the current playback and timeout.
        if (requestedSession.equals(activeSessionId)) {
            // This session is already ringing.
            return START_NOT_STICKY;
        }

        // Tears down any previous session first; its clear call removes only the old session id,
        // so the newly persisted session survives, and its notification is detached rather than
        // removed.
        stopAlarm("REPLACED");
        // The label, wake time and sound come from the persisted record, not from the START
        // extras.
        activeAlarmId = currentSession.alarmId;
        activeSessionId = currentSession.sessionId;
        activeSoundId = currentSession.soundId;
        String label = currentSession.label;
        String wakeTime = currentSession.wakeTime;
        QualeTorAlarmDiagnostics.mark(this, activeAlarmId, "SERVICE_STARTED");
        try {
            Notification notification = QualeTorAlarmNotifier.build(
                this,
                activeAlarmId,
                label,
                wakeTime,
                activeSoundId
            );
            int notificationId =
                QualeTorAlarmNotifier.notificationId(activeAlarmId);
            // From Android Q, the media-playback foreground type is passed explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    notificationId,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                );
            } else {
                startForeground(notificationId, notification);
            }
            QualeTorAlarmDiagnostics.mark(
                this,
                activeAlarmId,
                "FOREGROUND_STARTED"
            );
        } catch (Exception error) {
            // Without foreground status, playback is not started.
            QualeTorAlarmDiagnostics.mark(
                this,
                activeAlarmId,
                "FOREGROUND_FAILED",
                error.getClass().getSimpleName() + ": " + error.getMessage()
            );
            Log.e("QualeTorAlarm", "Unable to promote alarm service", error);
            // Resetting these before stopping means a later onDestroy teardown sees no active
            // alarm and leaves the persisted session for in-app recovery.
            activeAlarmId = null;
            activeSessionId = null;
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        // Each step is best effort: a failure is marked or logged, and the remaining steps still
        // run.
        acquireWakeLock();
        startVibration();
        startSound();
        // The ring budget counts from when the session began, not from this start.
        String timeoutSessionId = activeSessionId;
        // For example, with the 600000 ms budget and a session begun 90000 ms ago, the timeout is
        // 510000 ms; an overrun clamps to 0 and fires at once.
        long remainingRing = Math.max(
            0,
            QualeTorAlarmSession.MAX_RING_DURATION_MS
                - (SystemClock.elapsedRealtime()
                - currentSession.startedElapsed)
        );
        timeout = () -> {
            // The timeout does nothing if a different session has replaced the one it was
            // scheduled for.
            if (!timeoutSessionId.equals(activeSessionId)) return;
            QualeTorAlarmDiagnostics.mark(this, activeAlarmId, "TIMED_OUT");
            stopAlarm("TIMEOUT");
            // stopSelf without a start id stops the service even if newer start commands were
            // delivered.
            stopSelf();
        };
        handler.postDelayed(timeout, remainingRing);
        return START_NOT_STICKY;
    }

    private void acquireWakeLock() {
        try {
            PowerManager power =
                (PowerManager) getSystemService(POWER_SERVICE);
            if (power == null) {
                QualeTorAlarmDiagnostics.mark(
                    this,
                    activeAlarmId,
                    "WAKELOCK_FAILED",
                    "PowerManager unavailable"
                );
                return;
            }
            wakeLock = power.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "QualeTor:AlarmWakeLock"
            );
            // The lock self-releases 30 s after the latest point the service's own timeout could
            // fire: 600000 + 30000 = 630000 ms.
            wakeLock.acquire(QualeTorAlarmSession.MAX_RING_DURATION_MS + 30 * 1000L);
            QualeTorAlarmDiagnostics.mark(
                this,
                activeAlarmId,
                "WAKELOCK_ACQUIRED"
            );
        } catch (Exception error) {
            QualeTorAlarmDiagnostics.mark(
                this,
                activeAlarmId,
                "WAKELOCK_FAILED",
                error.getClass().getSimpleName() + ": " + error.getMessage()
            );
        }
    }

    private void startVibration() {
        try {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) {
                QualeTorAlarmDiagnostics.mark(
                    this,
                    activeAlarmId,
                    "VIBRATION_UNAVAILABLE"
                );
                return;
            }
            // The timings alternate wait and vibrate, starting with a 0 ms wait; repeat index 0
            // loops the whole pattern until cancel.
            long[] pattern = {0, 700, 500, 700, 500};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                vibrator.vibrate(pattern, 0);
            }
            QualeTorAlarmDiagnostics.mark(
                this,
                activeAlarmId,
                "VIBRATION_STARTED"
            );
        } catch (Exception error) {
            QualeTorAlarmDiagnostics.mark(
                this,
                activeAlarmId,
                "VIBRATION_FAILED",
                error.getClass().getSimpleName() + ": " + error.getMessage()
            );
        }
    }

    private void startSound() {
        Uri alarmSound = QualeTorAlarmNotifier.alarmSound();
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build();
        // Tries sources in order: the chosen bundled sound, the bundled fallback (skipped when the
        // choice is already classic), the system alarm through Ringtone, then the same system URI
        // through MediaPlayer.
        if (tryMediaPlayer(
            QualeTorAlarmSounds.uri(this, activeSoundId),
            "bundled " + activeSoundId
        )) return;
        if (!"classic".equals(activeSoundId)
            && tryMediaPlayer(
            QualeTorAlarmNotifier.bundledAlarmSound(this),
            "bundled fallback"
        )) return;
        // Try the system sound through the Ringtone API first, then MediaPlayer.
        try {
            if (alarmSound != null) {
                ringtone = RingtoneManager.getRingtone(this, alarmSound);
                if (ringtone != null) {
                    ringtone.setAudioAttributes(audioAttributes);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        ringtone.setLooping(true);
                    }
                    ringtone.play();
                    // A ringtone that does not report playing falls through to MediaPlayer, but
                    // the ringtone field stays set, and stopAlarm stops it later.
                    if (ringtone.isPlaying()) {
                        QualeTorAlarmDiagnostics.mark(
                            this,
                            activeAlarmId,
                            "SOUND_STARTED",
                            "Ringtone"
                        );
                        return;
                    }
                }
            }
        } catch (Exception error) {
            Log.w("QualeTorAlarm", "Ringtone API failed; falling back to MediaPlayer", error);
        }

        if (tryMediaPlayer(alarmSound, "system")) return;
        QualeTorAlarmDiagnostics.mark(
            this,
            activeAlarmId,
            "SOUND_FAILED",
            "No playable bundled or system alarm sound"
        );
    }

    /**
     * prepare is synchronous; on any failure or a non-playing start, the candidate is released, so
     * only a playing instance is stored in player.
     */
    private boolean tryMediaPlayer(Uri source, String sourceName) {
        if (source == null) return false;
        MediaPlayer candidate = new MediaPlayer();
        try {
            candidate.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build());
            candidate.setDataSource(this, source);
            candidate.setLooping(true);
            candidate.prepare();
            candidate.start();
            if (candidate.isPlaying()) {
                player = candidate;
                QualeTorAlarmDiagnostics.mark(
                    this,
                    activeAlarmId,
                    "SOUND_STARTED",
                    "MediaPlayer " + sourceName
                );
                return true;
            }
        } catch (Exception error) {
            Log.e(
                "QualeTorAlarm",
                "MediaPlayer alarm source failed: " + sourceName,
                error
            );
        }
        try {
            candidate.release();
        } catch (Exception ignored) {}
        return false;
    }

    /**
     * Captures the ids before the end of the method resets them; safe to call when nothing is
     * active, in which case it only clears references.
     */
    private void stopAlarm(String reason) {
        String stoppedAlarmId = activeAlarmId;
        String stoppedSessionId = activeSessionId;
        if (timeout != null) {
            handler.removeCallbacks(timeout);
            timeout = null;
        }
        if (ringtone != null) {
            try {
                ringtone.stop();
            } catch (Exception ignored) {}
            ringtone = null;
        }
        if (player != null) {
            try {
                if (player.isPlaying()) player.stop();
            } catch (Exception ignored) {}
            try {
                player.release();
            } catch (Exception ignored) {}
            player = null;
        }
        if (vibrator != null) {
            try {
                vibrator.cancel();
            } catch (Exception ignored) {}
            vibrator = null;
        }
        // Only a held lock is released and nulled; a lock whose timeout expired stays referenced
        // until the next acquireWakeLock replaces it.
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {}
            wakeLock = null;
        }
        if (stoppedAlarmId != null) {
            QualeTorAlarmSession.Record retained =
                QualeTorAlarmSession.current(this);
            // True when no session is persisted or the persisted session is the one stopped;
            // otherwise another session has taken over, so the notification is detached and left
            // for it instead of being removed or cancelled.
            boolean ownsCurrentSession =
                retained == null
                    || QualeTorAlarmSession.matches(
                    retained,
                    stoppedAlarmId,
                    stoppedSessionId
                );
            try {
                stopForeground(ownsCurrentSession
                    ? STOP_FOREGROUND_REMOVE
                    : STOP_FOREGROUND_DETACH);
            } catch (Exception ignored) {}
            if (ownsCurrentSession) {
                QualeTorAlarmNotifier.cancel(this, stoppedAlarmId);
            }
            // clear removes the persisted session only if its id equals the stopped session id.
            QualeTorAlarmSession.clear(this, stoppedSessionId);
            QualeTorAlarmDiagnostics.mark(
                this,
                stoppedAlarmId,
                "STOPPED",
                reason
            );
        }
        // Always reset, so the service counts as idle after any teardown.
        activeAlarmId = null;
        activeSessionId = null;
    }

    @Override
    public void onDestroy() {
        // Releases playback, vibration and the wake lock if the system destroys the service
        // mid-ring.
        stopAlarm("SERVICE_DESTROYED");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }
}
