/*
 * Checks that an alarm ringing while MainActivity is resumed opens the ringing screen at once. An
 * alarm ringing while the activity is paused starts nothing. Resuming then opens the screen for
 * the session still ringing.
 */
package app.qualetor.alarm;

import static app.qualetor.alarm.Phone.ring;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import app.qualetor.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class QualeTorAlarmRecoveryTest {
    @Test
    public void theResumedAppReopensTheRingingScreenAndStopsOnceItIsPaused() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity app = controller.get();
        ring(app, "morning", "classic");
        assertEquals(QualeTorAlarmActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        controller.pause();
        ring(app, "nap", "classic");
        // While the activity is paused, nothing is started.
        assertNull(shadowOf(app).getNextStartedActivity());
        controller.resume();
        // The reopened screen is for nap, the alarm that rang during the pause.
        assertEquals("nap", shadowOf(app).getNextStartedActivity().getStringExtra("alarm_id"));
    }
}
