/*
 * Drives the full-screen ringing screen. Each test lets an alarm ring through Phone.ring, then
 * builds QualeTorAlarmActivity from the full-screen intent of the ringing notification, as Android
 * would open it. The tests then check how the screen stops the session, or how it follows a newer
 * session and closes when that one ends. The stop checks read the next service that the screen
 * starts, so they depend on showRinging clearing what was started while ringing.
 */
package app.qualetor.alarm;

import static app.qualetor.alarm.Phone.context;
import static app.qualetor.alarm.Phone.open;
import static app.qualetor.alarm.Phone.ring;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.qualetor.MainActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QualeTorAlarmActivityTest {
    private final MainActivity app = open();

    /** The ringing alarm's notification opens its full-screen intent. */
    private QualeTorAlarmActivity showRinging(String alarmId) {
        ring(app, alarmId, "classic");
        // Ringing has already queued the receiver's start of the service; clearing it makes
        // getNextStartedService return the screen's stop request and not that start.
        shadowOf(context()).clearStartedServices();
        // The PendingIntent's saved intent is exactly what the notification would launch, so the
        // screen sees the same extras it gets on a phone.
        Intent screen = shadowOf(shadowOf(context().getSystemService(NotificationManager.class))
            .getNotification(QualeTorAlarmNotifier.RINGING_NOTIFICATION_ID).fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(QualeTorAlarmActivity.class, screen).setup().get();
    }

    private static ArrayList<View> shown(QualeTorAlarmActivity screen, String text) {
        ArrayList<View> views = new ArrayList<>();
        // findViewsWithText searches everything under the decor view, so a label counts wherever
        // it sits; the tests use the count to check a text is shown once.
        screen.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views;
    }

    private static void assertStopped(QualeTorAlarmActivity screen, String sessionId) {
        // Both the button and the back key must give the same result: a stop naming SCREEN_STOP
        // and the session that was ringing, no current session left, and the screen finishing.
        Intent stop = shadowOf(screen).getNextStartedService();
        assertEquals("SCREEN_STOP", stop.getStringExtra("stop_reason"));
        assertEquals(sessionId, stop.getStringExtra(QualeTorAlarmSession.EXTRA_SESSION_ID));
        assertNull(QualeTorAlarmSession.current(context()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void stopAlarmStopsTheAlarmAndClosesTheScreen() {
        QualeTorAlarmActivity screen = showRinging("morning");
        assertEquals(1, shown(screen, "Up morning").size());
        String sessionId = QualeTorAlarmSession.current(context()).sessionId;

        shown(screen, "STOP ALARM").get(0).performClick();
        assertStopped(screen, sessionId);
    }

    @Test
    public void backStopsTheAlarmAndClosesTheScreen() {
        QualeTorAlarmActivity screen = showRinging("morning");
        String sessionId = QualeTorAlarmSession.current(context()).sessionId;

        screen.onBackPressed();
        assertStopped(screen, sessionId);
    }

    @Test
    public void theScreenFollowsANewSessionAndClosesWhenItEnds() {
        QualeTorAlarmActivity screen = showRinging("morning");
        // A second alarm rings while the screen is still open; the screen must switch to the new
        // label instead of closing.
        ring(app, "nap", "classic");
        assertEquals(1, shown(screen, "Up nap").size());
        assertFalse(screen.isFinishing());

        Intent stop = new Intent(context(), QualeTorAlarmService.class).setAction(QualeTorAlarmService.ACTION_STOP)
            .putExtra("alarm_id", "nap");
        // The stop names only the alarm id, not a session, and is run through a separately built
        // service; once the main looper is idled, the end of the session reaches the screen and it
        // finishes.
        Robolectric.buildService(QualeTorAlarmService.class, stop).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
    }
}
