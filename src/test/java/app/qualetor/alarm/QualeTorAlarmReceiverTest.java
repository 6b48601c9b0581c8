/*
 * Checks what happens when an alarm's broadcast arrives. A matching broadcast starts a ringing
 * session, posts the ringing notification and starts the service. A routine moves on to its next
 * day. A broadcast that matches no stored alarm is refused, and its reason is kept in diagnostics.
 * ringing() reads whatever notification sits under the ringing id. rejection() sends a broadcast
 * built by hand and returns the reason written for that alarm id.
 */
package app.qualetor.alarm;

import static app.qualetor.alarm.Phone.HOUR;
import static app.qualetor.alarm.Phone.alarms;
import static app.qualetor.alarm.Phone.call;
import static app.qualetor.alarm.Phone.context;
import static app.qualetor.alarm.Phone.fireNextAlarm;
import static app.qualetor.alarm.Phone.fromNow;
import static app.qualetor.alarm.Phone.open;
import static app.qualetor.alarm.Phone.ring;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import app.qualetor.MainActivity;

import com.getcapacitor.JSArray;

import java.time.Duration;
import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class QualeTorAlarmReceiverTest {
    private final MainActivity app = open();

    private static Notification ringing() {
        return shadowOf(context().getSystemService(NotificationManager.class))
            .getNotification(QualeTorAlarmNotifier.RINGING_NOTIFICATION_ID);
    }

    @Test
    public void aFiredAlarmRingsPostsItsNotificationAndStartsTheService() {
        QualeTorAlarmSession.Record session = ring(app, "morning", "chimes");

        // The session carries the label given when scheduling, which Phone.ring makes as Up plus
        // the alarm id.
        assertEquals("Up morning", session.label);
        Notification notification = ringing();
        // The first action on the notification is Stop, and the full-screen intent is what opens
        // the ringing screen.
        assertEquals("Stop", notification.actions[0].title.toString());
        assertNotNull(notification.fullScreenIntent);
        // The notification posts on the tone channel for the sound chosen, here chimes.
        assertEquals("qualetor_alarm_tone_v1_chimes", notification.getChannelId());
        // A one-off alarm's record is gone once it has fired.
        assertNull(QualeTorAlarmStore.find(context(), "morning"));
        Intent start = shadowOf(context()).getNextStartedService();
        assertEquals(QualeTorAlarmService.ACTION_START, start.getAction());
        assertEquals(session.sessionId, start.getStringExtra(QualeTorAlarmSession.EXTRA_SESSION_ID));
    }

    @Test
    public void aFiredRoutineMovesToItsNextOccurrence() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Monday 2099-01-05, for Mondays and Wednesdays: the next wake is Wednesday's.
        call(app, "schedule", "alarmId", "work", "wakeTime", "2099-01-05T07:15:00Z", "repeatDays", new JSArray("[1, 3]"),
            "repeatTimeLocal", "08:00", "repeatTimeZone", "UTC", "arrivalTime", "2099-01-05T08:00:00Z");
        fireNextAlarm();

        QualeTorAlarmStore.Record next = QualeTorAlarmStore.find(context(), "work");
        // Mondays and Wednesdays, fired on Monday the 5th: the next day is Wednesday the 7th, and
        // both wake and arrival move by two days, which keeps the 45-minute lead.
        assertEquals("2099-01-07T07:15:00Z", next.wakeTime);
        assertEquals("2099-01-07T08:00:00Z", next.repeat.getString("arrivalTime"));
        // The moved wake time is also the alarm clock that is armed next.
        assertEquals(Instant.parse(next.wakeTime).toEpochMilli(), alarms().getNextAlarmClock().getTriggerTime());
        // The routine still rings for the day that fired.
        assertEquals("work", QualeTorAlarmSession.current(context()).alarmId);
    }

    @Test
    public void aBroadcastThatDoesNotMatchTheStoredAlarmIsRejected() {
        String wake = fromNow(HOUR);
        // The record is stored directly, with no alarm clock armed, so each broadcast below is
        // sent by hand.
        QualeTorAlarmStore.put(context(), "morning", 2, "Up", wake);
        // Each broadcast differs from the record in one field: an unknown id, an older version, or
        // a wake time an hour later.
        assertEquals("No durable alarm record", rejection("ghost", 2, wake));
        assertEquals("Alarm version mismatch", rejection("morning", 1, wake));
        assertEquals("Wake time mismatch", rejection("morning", 2, fromNow(2 * HOUR)));
        // None of the refused broadcasts leaves a session or a notification.
        assertNull(QualeTorAlarmSession.current(context()));
        assertNull(ringing());
    }

    private static String rejection(String alarmId, int version, String wakeTime) {
        context().sendBroadcast(QualeTorAlarmReceiver.createIntent(context(), alarmId, version, "Up", wakeTime));
        // sendBroadcast queues delivery on the main looper; idling runs the receiver before its
        // diagnostics are read.
        shadowOf(Looper.getMainLooper()).idle();
        return QualeTorAlarmDiagnostics.get(context(), alarmId).optString("receiver_rejectedDetail");
    }

    @Test
    public void aSessionEndsWithItsRingBudget() {
        ring(app, "morning", "classic");
        // Moving the system clock forward by the whole ring budget is enough to end the session,
        // with no service started by the test, and the alarm's stage becomes SESSION_EXPIRED.
        ShadowSystemClock.advanceBy(Duration.ofMillis(QualeTorAlarmSession.MAX_RING_DURATION_MS));

        assertNull(QualeTorAlarmSession.current(context()));
        assertNull(ringing());
        assertEquals("SESSION_EXPIRED", QualeTorAlarmDiagnostics.get(context(), "morning").optString("stage"));
    }
}
