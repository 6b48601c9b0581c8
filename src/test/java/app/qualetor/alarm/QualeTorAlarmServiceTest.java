/*
 * Runs QualeTorAlarmService by hand with the start intent that the receiver asked for. It then
 * checks how the service rings, with a foreground notification, a wake lock, vibration and sound,
 * and how it stops. playable registers a bundled sound with ShadowMediaPlayer so that it can be
 * prepared. A sound left unregistered fails to play, and that drives the fallback test. The
 * service's diagnostics show which sound started and why ringing stopped.
 */
package app.qualetor.alarm;

import static app.qualetor.alarm.Phone.context;
import static app.qualetor.alarm.Phone.open;
import static app.qualetor.alarm.Phone.ring;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;

import app.qualetor.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class QualeTorAlarmServiceTest {
    private final MainActivity app = open();
    private final NotificationManager notifications = context().getSystemService(NotificationManager.class);

    /** The phone can play the bundled sound of that id. */
    private static void playable(String soundId) {
        // Media info of 5000 ms length with no preparation delay, keyed by the bundled sound's
        // URI, is what lets the shadow player prepare that source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(QualeTorAlarmSounds.uri(context(), soundId).toString()),
            new ShadowMediaPlayer.MediaInfo(5000, 0));
    }

    /** The alarm fires and Android starts the service that the receiver asked for. */
    private ServiceController<QualeTorAlarmService> ringAndStart(String alarmId, String soundId) {
        ring(app, alarmId, soundId);
        // Robolectric only records startService; building the service from that recorded intent
        // and running startCommand is what actually runs it.
        return Robolectric.buildService(QualeTorAlarmService.class, shadowOf(context()).getNextStartedService())
            .create().startCommand(0, 1);
    }

    private static String diagnostic(String alarmId, String key) {
        return QualeTorAlarmDiagnostics.get(context(), alarmId).optString(key);
    }

    @Test
    public void theServiceRingsTheAlarmUntilTheNotificationsStop() {
        playable("bells");
        ServiceController<QualeTorAlarmService> service = ringAndStart("morning", "bells");

        // The service runs in the foreground under the ringing notification's id.
        assertEquals(QualeTorAlarmNotifier.RINGING_NOTIFICATION_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(context().getSystemService(Vibrator.class)).isVibrating());
        assertEquals("MediaPlayer bundled bells", diagnostic("morning", "sound_startedDetail"));

        // The stop is the intent behind the notification's Stop action, delivered as a second
        // start command to the same service.
        Intent stop = shadowOf(shadowOf(notifications).getNotification(QualeTorAlarmNotifier.RINGING_NOTIFICATION_ID)
            .actions[0].actionIntent).getSavedIntent();
        service.withIntent(stop).startCommand(0, 2);
        assertNull(QualeTorAlarmSession.current(context()));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertFalse(shadowOf(context().getSystemService(Vibrator.class)).isVibrating());
        // Stopping leaves no notification at all.
        assertEquals(0, shadowOf(notifications).size());
        assertEquals("NOTIFICATION_STOP", diagnostic("morning", "stoppedDetail"));
    }

    @Test
    public void aSoundThatCannotPlayFallsBackToTheClassicOneAndThenToTheSystemsAlarm() {
        playable("classic");
        // digital is not registered, so the service falls back to classic, which is.
        ringAndStart("morning", "digital");
        assertEquals("MediaPlayer bundled fallback", diagnostic("morning", "sound_startedDetail"));

        // After the reset no sound is registered, so every choice fails and the failure is
        // recorded for nap.
        ShadowMediaPlayer.resetStaticState();
        ringAndStart("nap", "chimes");
        assertEquals("No playable bundled or system alarm sound", diagnostic("nap", "sound_failedDetail"));
    }

    @Test
    public void aStaleStopOrARepeatedStartLeavesTheAlarmRingingAndTheBudgetEndsIt() {
        ServiceController<QualeTorAlarmService> service = ringAndStart("morning", "classic");
        Intent start = service.getIntent();

        // A stop naming a session other than the ringing one is ignored and recorded as stale.
        service.withIntent(new Intent(context(), QualeTorAlarmService.class).setAction(QualeTorAlarmService.ACTION_STOP)
            .putExtra("alarm_id", "morning").putExtra(QualeTorAlarmSession.EXTRA_SESSION_ID, "an earlier session"))
            .startCommand(0, 2);
        assertEquals("STALE_STOP_IGNORED", diagnostic("morning", "stage"));
        // Sending the original start again neither ends the session nor releases the wake lock.
        service.withIntent(start).startCommand(0, 3);
        assertNotNull(QualeTorAlarmSession.current(context()));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // Idling the main looper through the ring budget runs the service's timeout, which ends
        // the session and releases the wake lock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(QualeTorAlarmSession.MAX_RING_DURATION_MS));
        assertEquals("TIMEOUT", diagnostic("morning", "stoppedDetail"));
        assertNull(QualeTorAlarmSession.current(context()));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
