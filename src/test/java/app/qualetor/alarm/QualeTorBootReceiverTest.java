/*
 * Checks the boot receiver after a reboot. One future alarm goes through the plugin, a missed
 * one-shot and a daily routine go straight into the store, and every armed alarm is cancelled.
 * With exact alarms forbidden, the boot arms nothing and keeps all three records. Once the grant
 * broadcast comes, the missed one-shot is deleted, the routine moves a day on, and exactly the two
 * future times are armed.
 */
package app.qualetor.alarm;

import static app.qualetor.alarm.Phone.HOUR;
import static app.qualetor.alarm.Phone.alarms;
import static app.qualetor.alarm.Phone.call;
import static app.qualetor.alarm.Phone.context;
import static app.qualetor.alarm.Phone.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;

import com.getcapacitor.JSArray;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class QualeTorBootReceiverTest {
    @Test
    public void afterABootOrAGrantFutureAlarmsAreReArmedPastRoutinesMovedOnAndPastAlarmsRemoved() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        String later = Phone.fromNow(HOUR);
        call(open(), "schedule", "alarmId", "later", "wakeTime", later);
        // Alarms whose time passed while the phone was off.
        Instant missed = Instant.ofEpochMilli(System.currentTimeMillis() - HOUR).truncatedTo(ChronoUnit.MINUTES);
        Instant arrival = missed.plus(30, ChronoUnit.MINUTES);
        QualeTorAlarmStore.put(context(), "missed", 1, "Up", missed.toString());
        QualeTorAlarmStore.put(context(), "daily", 1, "Up", missed.toString(), "classic", QualeTorRecurrence.validated(
            new JSArray("[0,1,2,3,4,5,6]"), arrival.atOffset(ZoneOffset.UTC).toLocalTime().toString(), "UTC",
            arrival.toString(), missed.toString()));
        alarms().cancelAll();

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        boot(Intent.ACTION_BOOT_COMPLETED);
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        // There are three records because the plugin's schedule call also stored "later".
        assertEquals(3, QualeTorAlarmStore.all(context()).size());

        // Granting exact alarms again re-arms them.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        boot(AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED);
        assertNull(QualeTorAlarmStore.find(context(), "missed"));
        Instant tomorrow = missed.plus(1, ChronoUnit.DAYS);
        assertEquals(tomorrow.toString(), QualeTorAlarmStore.find(context(), "daily").wakeTime);
        List<Long> armed = shadowOf(alarms()).getScheduledAlarms().stream()
            .map(alarm -> alarm.getTriggerAtMs()).sorted().collect(Collectors.toList());
        // Sorting puts "later" first, since it is the nearer of the two times.
        assertEquals(List.of(Instant.parse(later).toEpochMilli(), tomorrow.toEpochMilli()), armed);
    }

    private static void boot(String action) {
        context().sendBroadcast(new Intent(action));
        // Idling the main looper runs the receiver before the assertions read the store and the
        // armed alarms.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
