/*
 * Calls each method of the QualeTorAlarm plugin the way the page does, through Phone.call, and
 * checks both the answers and what they leave on the phone. That covers stored alarm records,
 * alarm clocks armed with AlarmManager, started services and activities, notification channels,
 * permission prompts and diagnostics. start opens a fresh MainActivity for every test and resets
 * the full-screen grant. restoreZone puts back the default time zone and the user.timezone
 * property that several tests change. Both are process-wide, so a changed zone would otherwise
 * leak into the tests that run after.
 */
package app.qualetor.alarm;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static app.qualetor.alarm.Phone.HOUR;
import static app.qualetor.alarm.Phone.alarms;
import static app.qualetor.alarm.Phone.call;
import static app.qualetor.alarm.Phone.context;
import static app.qualetor.alarm.Phone.fromNow;
import static app.qualetor.alarm.Phone.open;
import static app.qualetor.alarm.Phone.ring;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;

import app.qualetor.MainActivity;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class QualeTorAlarmPluginTest {
    /**
     * Read when the test instance is built, before the test body changes anything, so restoreZone
     * has the zone as it was.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final String zoneProperty = System.getProperty("user.timezone");
    private MainActivity app;

    /** The full-screen grant, which Robolectric's own shadow never gives. */
    @Implements(NotificationManager.class)
    public static class FullScreenGrant extends ShadowNotificationManager {
        static boolean granted;

        @Implementation
        protected boolean canUseFullScreenIntent() {
            return granted;
        }
    }

    @Before
    public void start() {
        // The flag is static, so a grant from one test would carry into the next without this
        // reset.
        FullScreenGrant.granted = false;
        app = open();
    }

    @After
    public void restoreZone() {
        // The property is restored as well as the default zone because
        // clockChangedGivesTheListenersTheNewZone changes only the property.
        System.setProperty("user.timezone", zoneProperty);
        TimeZone.setDefault(zone);
    }

    @Test
    public void getClockGivesThePhonesClockInItsZone() {
        // Kolkata keeps UTC+5:30 all year, so offsetMinutes is 5 × 60 + 30 = 330 whatever the
        // date.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        JSObject clock = call(app, "getClock").getResult();
        assertEquals("Asia/Kolkata", clock.optString("timeZone"));
        assertEquals(330, clock.optInt("offsetMinutes"));
        // The plugin's time and the test's time are read at different moments, so they are
        // compared within one second.
        assertEquals(System.currentTimeMillis(), clock.optLong("nowMillis"), 1000);
    }

    @Test
    public void resolveLocalDateTimeResolvesInThePhonesZone() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // Berlin is at UTC+2 in July, so 08:00 local is 06:00 UTC, the offset is 120 minutes, and
        // a single matching instant means not ambiguous.
        JSObject summer = call(app, "resolveLocalDateTime", "localDateTime", "2026-07-01T08:00").getResult();
        assertEquals("2026-07-01T06:00:00Z", summer.optString("iso"));
        assertEquals(120, summer.optInt("offsetMinutes"));
        assertFalse(summer.optBoolean("ambiguous"));
        // A string of one space is refused as though no local date and time were given.
        assertEquals("A local date and time is required.",
            call(app, "resolveLocalDateTime", "localDateTime", " ").getErrorMessage());
    }

    @Test
    public void resolveLocalDateTimeRefusesGapsAndOffsetsAndTakesTheEarlierOfAnOverlap() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        // On that night Berlin's clocks jump from 02:00 to 03:00, so 02:30 never happens; the call
        // is refused with a daylight saving message instead of being shifted.
        assertTrue(call(app, "resolveLocalDateTime", "localDateTime", "2026-03-29T02:30")
            .getErrorMessage().contains("daylight saving"));
        // Only a plain local date and time is accepted; a string carrying its own offset fails to
        // parse.
        assertTrue(call(app, "resolveLocalDateTime", "localDateTime", "2026-07-01T08:00+02:00")
            .getErrorMessage().contains("could not be parsed"));
        // When the clocks fall back from 03:00 to 02:00, 02:30 happens twice, first at UTC+2 and
        // then at UTC+1. The earlier reading gives 00:30 UTC, and the result is flagged ambiguous.
        JSObject overlap = call(app, "resolveLocalDateTime", "localDateTime", "2026-10-25T02:30").getResult();
        assertTrue(overlap.optBoolean("ambiguous"));
        assertEquals("2026-10-25T00:30:00Z", overlap.optString("iso"));
    }

    @Test
    public void scheduleStoresTwoAlarmsAndArmsTheirAlarmClocks() {
        // Robolectric refuses exact alarms unless a test allows them, as the refusal test below
        // relies on.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        String wake = fromNow(HOUR);
        // Data goes as name then value pairs; version and soundId must come back from the stored
        // record.
        JSObject result = call(app, "schedule", "alarmId", "morning", "wakeTime", wake, "version", 2, "soundId", "bells")
            .getResult();
        assertTrue(result.optBoolean("scheduled"));
        assertTrue(call(app, "schedule", "alarmId", "nap", "wakeTime", fromNow(2 * HOUR)).getResult().optBoolean("scheduled"));

        // With two alarms armed, the next alarm clock is the earlier one, morning, an hour ahead.
        assertEquals(Instant.parse(wake).toEpochMilli(), alarms().getNextAlarmClock().getTriggerTime());
        // Two different ids give two separate alarm clocks rather than one replacing the other.
        assertEquals(2, shadowOf(alarms()).getScheduledAlarms().size());
        QualeTorAlarmStore.Record stored = QualeTorAlarmStore.find(context(), "morning");
        assertEquals(2, stored.version);
        assertEquals("bells", stored.soundId);
        // An empty alarmId is refused.
        assertEquals("alarmId is required", call(app, "schedule", "alarmId", "", "wakeTime", wake).getErrorMessage());
    }

    @Test
    public void scheduleRefusesMissingAccessPastTimesAndStaleVersions() {
        String wake = fromNow(HOUR);
        // Without exact-alarm access the request fails before anything is stored.
        assertEquals("EXACT_ALARM_PERMISSION_REQUIRED", call(app, "schedule", "alarmId", "a", "wakeTime", wake).getErrorMessage());
        assertNull(QualeTorAlarmStore.find(context(), "a"));
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Once access is granted, a wake time one second in the past is still refused.
        assertEquals("wakeTime must be in the future",
            call(app, "schedule", "alarmId", "a", "wakeTime", fromNow(-1000)).getErrorMessage());

        assertTrue(call(app, "schedule", "alarmId", "a", "wakeTime", wake, "version", 2).getResult().optBoolean("scheduled"));
        // The same version with the same wake time is accepted again, so a page that repeats a
        // request does not get an error.
        assertTrue(call(app, "schedule", "alarmId", "a", "wakeTime", wake, "version", 2).getResult().optBoolean("scheduled"));
        String later = fromNow(2 * HOUR);
        // The same version with a different wake time conflicts, and a lower version is stale;
        // both get the same refusal.
        assertEquals("STALE_OR_CONFLICTING_ALARM_VERSION",
            call(app, "schedule", "alarmId", "a", "wakeTime", later, "version", 2).getErrorMessage());
        assertEquals("STALE_OR_CONFLICTING_ALARM_VERSION",
            call(app, "schedule", "alarmId", "a", "wakeTime", later, "version", 1).getErrorMessage());
        // A refused request leaves the armed alarm's diagnostics as they were.
        assertEquals("SCHEDULED", call(app, "getDiagnostics", "alarmId", "a").getResult().optString("stage"));
        // A higher version is accepted and moves the alarm to the later time.
        assertTrue(call(app, "schedule", "alarmId", "a", "wakeTime", later, "version", 3).getResult().optBoolean("scheduled"));
        // The newer version replaces the armed alarm rather than adding one.
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
        assertEquals(Instant.parse(later).toEpochMilli(), alarms().getNextAlarmClock().getTriggerTime());
    }

    @Test
    public void scheduleWithARoutineStoresItsRepeat() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // Monday 2099-01-05: wake at 07:15 to arrive at 08:00.
        JSObject result = call(app, "schedule", "alarmId", "work", "wakeTime", "2099-01-05T07:15:00Z",
            "repeatDays", new JSArray("[3, 1, 3]"), "repeatTimeLocal", "08:00", "repeatTimeZone", "UTC",
            "arrivalTime", "2099-01-05T08:00:00Z").getResult();
        assertTrue(result.optBoolean("scheduled"));
        // The days are stored sorted and without the repeated 3, so [3, 1, 3] becomes [1,3].
        JSONObject repeat = QualeTorAlarmStore.find(context(), "work").repeat;
        assertEquals("[1,3]", repeat.getJSONArray("days").toString());
        // The lead is the gap from wake to arrival: 08:00 − 07:15 = 45 minutes, or 2,700,000 ms.
        assertEquals(45 * 60_000L, repeat.getLong("leadMillis"));
        // A routine that lists day 7 is refused as a whole.
        assertEquals("Invalid routine schedule", call(app, "schedule", "alarmId", "work", "wakeTime", "2099-01-05T07:15:00Z",
            "repeatDays", new JSArray("[7]"), "repeatTimeLocal", "08:00", "repeatTimeZone", "UTC",
            "arrivalTime", "2099-01-05T08:00:00Z").getErrorMessage());
    }

    @Test
    public void scheduleAfterDelayArmsOnlyTestAlarmsWithinItsRange() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // The trigger is counted from the current time: 90 seconds gives now plus 90,000 ms,
        // checked within a second, and it is the alarm clock that gets armed.
        JSObject result = call(app, "scheduleAfterDelay", "alarmId", "qualetor-test-1", "delaySeconds", 90).getResult();
        assertEquals(System.currentTimeMillis() + 90_000, result.optLong("triggerAt"), 1000);
        assertEquals(result.optLong("triggerAt"), alarms().getNextAlarmClock().getTriggerTime());
        // The id morning is refused while qualetor-test-1 was taken, so this call only serves the
        // phone alarm test.
        assertEquals("Relative scheduling is reserved for the phone alarm test.",
            call(app, "scheduleAfterDelay", "alarmId", "morning").getErrorMessage());
        // 20 seconds falls below the 30 to 3600 second range named in the message.
        assertEquals("Test delay must be between 30 and 3600 seconds.",
            call(app, "scheduleAfterDelay", "alarmId", "qualetor-test-2", "delaySeconds", 20).getErrorMessage());
    }

    @Test
    public void cancelRemovesTheAlarmFencesItsVersionAndStopsIt() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        String wake = fromNow(HOUR);
        call(app, "schedule", "alarmId", "morning", "wakeTime", wake, "version", 3);
        // Cancelling removes the stored record and the armed alarm clock, and asks the service to
        // stop in case that alarm is ringing.
        assertTrue(call(app, "cancel", "alarmId", "morning").getResult().optBoolean("cancelled"));

        assertNull(QualeTorAlarmStore.find(context(), "morning"));
        assertTrue(shadowOf(alarms()).getScheduledAlarms().isEmpty());
        // The stop request is started from the activity that hosts the plugin, so it is read from
        // there.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("app.qualetor.alarm.STOP", stop.getAction());
        assertEquals("ALARM_DISABLED", stop.getStringExtra("stop_reason"));
        // Scheduling the cancelled id again with the same version fails, although find now returns
        // null, so the cancelled version stays fenced.
        assertEquals("ALARM_STORAGE_FAILED",
            call(app, "schedule", "alarmId", "morning", "wakeTime", wake, "version", 3).getErrorMessage());
        // cancel also needs an alarmId.
        assertEquals("alarmId is required", call(app, "cancel").getErrorMessage());
    }

    @Test
    public void getCapabilitiesReportsGrantsChannelsVolumeAndAlarms() throws Exception {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        shadowOf(context()).grantPermissions(POST_NOTIFICATIONS);
        // The alarm stream's volume is set to 5 so alarmVolume has a known value.
        context().getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // Scheduling with soundId bells makes the bells tone channel appear after the main alarm
        // channel.
        call(app, "schedule", "alarmId", "morning", "wakeTime", fromNow(HOUR), "soundId", "bells");

        JSObject capabilities = call(app, "getCapabilities").getResult();
        assertEquals("GRANTED", capabilities.optString("authorization"));
        assertTrue(capabilities.optBoolean("notificationAuthorized"));
        // Robolectric's own shadow never grants full-screen intents, so this is false and
        // presentationReady is false as well.
        assertFalse(capabilities.optBoolean("fullScreenAuthorized"));
        assertEquals(5, capabilities.optInt("alarmVolume"));
        JSONArray channels = capabilities.getJSONArray("alarmChannels");
        assertEquals("qualetor_alarm_channel_v4", channels.getJSONObject(0).optString("id"));
        assertEquals("qualetor_alarm_tone_v1_bells", channels.getJSONObject(1).optString("id"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channels.getJSONObject(1).optInt("importance"));
        assertTrue(capabilities.optBoolean("alarmNotificationsReady"));
        assertFalse(capabilities.optBoolean("presentationReady"));
        // With nothing ringing, activeAlarm is present as JSON null rather than left out.
        assertEquals(JSONObject.NULL, capabilities.get("activeAlarm"));
        assertEquals("morning", capabilities.getJSONArray("scheduledAlarms").getJSONObject(0).optString("alarmId"));
    }

    @Test
    @Config(shadows = FullScreenGrant.class)
    public void requestPermissionTakesOneStepACallUntilGranted() {
        // The first call prompts for the notification permission and holds its answer until the
        // prompt returns, so there is no result yet.
        PluginCall prompt = call(app, "requestPermission");
        assertNull(prompt.getResult());
        assertEquals(POST_NOTIFICATIONS, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        // The shadow's grant is set before the prompt is answered, so the permission state and the
        // answer agree.
        shadowOf(context()).grantPermissions(POST_NOTIFICATIONS);
        answerPrompt(PERMISSION_GRANTED);

        // After that grant, the same held call resolves with the next missing step, exact alarms,
        // and opens the settings screen for it.
        assertEquals("EXACT_ALARM", prompt.getResult().optString("permission"));
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(app).getNextStartedActivity().getAction());
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // With exact alarms allowed, a new call names full-screen intents as what is still
        // missing.
        assertEquals("FULL_SCREEN_INTENT", call(app, "requestPermission").getResult().optString("permission"));
        FullScreenGrant.granted = true;
        // Once every step is granted, the call reports GRANTED instead of naming a step.
        assertEquals("GRANTED", call(app, "requestPermission").getResult().optString("authorization"));
    }

    @Test
    public void requestPermissionOpensSettingsAfterARefusalAndForAQuietChannel() {
        PluginCall prompt = call(app, "requestPermission");
        // A denied prompt resolves the held call as DENIED.
        answerPrompt(PERMISSION_DENIED);
        assertEquals("DENIED", prompt.getResult().optString("authorization"));
        // After a refusal, asking again opens the app's notification settings instead of prompting
        // a second time.
        assertEquals("NOTIFICATIONS", call(app, "requestPermission").getResult().optString("permission"));
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());

        shadowOf(context()).grantPermissions(POST_NOTIFICATIONS);
        NotificationManager manager = context().getSystemService(NotificationManager.class);
        // A channel with the alarm channel's id but low importance counts as not ready, and the
        // call opens that channel's settings page.
        NotificationChannel quiet = new NotificationChannel(QualeTorAlarmNotifier.CHANNEL_ID, "Quiet", NotificationManager.IMPORTANCE_LOW);
        manager.createNotificationChannel(quiet);
        assertEquals("ALARM_CHANNEL", call(app, "requestPermission").getResult().optString("permission"));
        assertEquals(QualeTorAlarmNotifier.CHANNEL_ID,
            shadowOf(app).getNextStartedActivity().getStringExtra(Settings.EXTRA_CHANNEL_ID));
    }

    private void answerPrompt(int answer) {
        // The answer is given back with the request code that the activity recorded, so the bridge
        // can match it to the waiting call.
        app.onRequestPermissionsResult(shadowOf(app).getLastRequestedPermission().requestCode,
            new String[] {POST_NOTIFICATIONS}, new int[] {answer});
    }

    @Test
    public void stopActiveAlarmStopsTheRingingSession() {
        // With no session ringing, nothing is requested.
        assertFalse(call(app, "stopActiveAlarm").getResult().optBoolean("requested"));
        QualeTorAlarmSession.Record ringing = ring(app, "morning", "classic");
        // The receiver's start of the service is cleared so that the next service read is the
        // stop.
        shadowOf(context()).clearStartedServices();

        assertTrue(call(app, "stopActiveAlarm").getResult().optBoolean("requested"));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("IN_APP_STOP", stop.getStringExtra("stop_reason"));
        assertEquals(ringing.sessionId, stop.getStringExtra(QualeTorAlarmSession.EXTRA_SESSION_ID));
    }

    @Test
    public void getDiagnosticsGivesAnAlarmsStagesAndClearDiagnosticsDropsThem() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        call(app, "schedule", "alarmId", "morning", "wakeTime", fromNow(HOUR));
        JSObject diagnostics = call(app, "getDiagnostics", "alarmId", "morning").getResult();
        // An alarm's diagnostics keep its last stage and when it was stored.
        assertEquals("SCHEDULED", diagnostics.optString("stage"));
        assertTrue(diagnostics.has("storedAt"));
        // Without an alarmId the answer still names morning, the one alarm scheduled.
        assertEquals("morning", call(app, "getDiagnostics").getResult().optString("alarmId"));

        call(app, "clearDiagnostics", "alarmId", "morning");
        // After clearing, that alarm's diagnostics are an empty object.
        assertEquals(0, call(app, "getDiagnostics", "alarmId", "morning").getResult().length());
    }

    @Test
    public void clockChangedGivesTheListenersTheNewZone() {
        List<JSObject> heard = new ArrayList<>();
        app.addListener("QualeTorAlarm", "clockChanged", heard::add);
        // Only the property changes here; the event must report the zone it names.
        System.setProperty("user.timezone", "Asia/Tokyo");
        context().sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        // The broadcast is delivered on the main looper, which has to be idled before the listener
        // has heard anything.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Asia/Tokyo", heard.get(0).optString("timeZone"));
    }
}
