/*
 * Bridges a Capacitor web layer to Android's alarm clock facilities: it validates and stores
 * alarms, registers them with AlarmManager.setAlarmClock, cancels them, and stops a ringing one
 * through QualeTorAlarmService. Scheduling follows a fixed order: validate the input, check the
 * version against the stored record, clear and mark diagnostics, write the store, then arm the
 * system alarm, restoring the previous record if arming throws. The capability and permission
 * methods read the same store and active session to decide which notification channels matter.
 * requestPermission opens one settings screen per call, in a fixed order. System time and
 * time-zone changes are pushed to listeners as "clockChanged" events.
 */
package app.qualetor.alarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.time.Instant;
import java.time.ZoneId;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * The "notifications" alias maps to POST_NOTIFICATIONS and is the name used by getPermissionState
 * and requestPermissionForAlias in requestPermission.
 */
@CapacitorPlugin(
  name = "QualeTorAlarm",
  permissions = {
    @Permission(
      alias = "notifications",
      strings = { "android.permission.POST_NOTIFICATIONS" }
    )
  }
)
public class QualeTorAlarmPlugin extends Plugin {
  // Registered in load and unregistered in handleOnDestroy. It is set back to null there, so a
  // second destroy skips the unregister.
  private BroadcastReceiver clockReceiver;

  @Override
  public void load() {
    // Fires for both manual clock changes and zone changes, and sends a fresh clock snapshot each
    // time.
    clockReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        // Drop the cached default zone so the new system zone is picked up.
        if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) TimeZone.setDefault(null);
        // The snapshot is built after the zone reset, so the event carries values read after the
        // change.
        notifyListeners("clockChanged", QualeTorPhoneClock.snapshot());
      }
    };
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_TIME_CHANGED);
    filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
    // From Android 13 the receiver is registered as not exported, so other apps cannot send to it.
    // Protected system broadcasts such as these time actions are still delivered.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      getContext().registerReceiver(clockReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      getContext().registerReceiver(clockReceiver, filter);
    }
  }

  @Override
  protected void handleOnDestroy() {
    if (clockReceiver != null) {
      // Unregistering a receiver that is no longer registered throws. Swallowing that lets the
      // field reset and super.handleOnDestroy still run.
      try { getContext().unregisterReceiver(clockReceiver); } catch (Exception ignored) { }
      clockReceiver = null;
    }
    super.handleOnDestroy();
  }

  @PluginMethod
  public void getClock(PluginCall call) {
    call.resolve(QualeTorPhoneClock.snapshot());
  }

  @PluginMethod
  public void resolveLocalDateTime(PluginCall call) {
    try {
      String localDateTime = call.getString("localDateTime");
      if (localDateTime == null || localDateTime.trim().isEmpty())
        throw new IllegalArgumentException("A local date and time is required.");
      call.resolve(QualeTorPhoneClock.resolve(localDateTime, ZoneId.systemDefault()));
    } catch (Exception error) {
      call.reject(error.getMessage() == null ? "The phone could not resolve that time." : error.getMessage(), error);
    }
  }

  @PluginMethod
  public void scheduleAfterDelay(PluginCall call) {
    try {
      String alarmId = call.getString("alarmId", "");
      // Only test ids pass. For example, "qualetor-test-1" is accepted and "morning" is rejected
      // before any delay is computed.
      if (!alarmId.startsWith("qualetor-test-")) {
        throw new IllegalArgumentException("Relative scheduling is reserved for the phone alarm test.");
      }
      // delaySeconds defaults to 30 when absent. The result is used as epoch milliseconds.
      long deadline = QualeTorPhoneClock.relativeDeadline(call.getInt("delaySeconds", 30));
      // Writing the deadline as an ISO-8601 instant into the call data lets schedule read it
      // exactly as it reads an absolute wake time. Other fields such as version and soundId pass
      // through unchanged.
      call.getData().put("wakeTime", Instant.ofEpochMilli(deadline).toString());
      // schedule resolves or rejects the call itself. Only exceptions it throws reach the catch
      // below.
      schedule(call);
    } catch (Exception error) {
      call.reject(error.getMessage() == null ? "Could not schedule the phone alarm test." : error.getMessage(), error);
    }
  }

  @PluginMethod
  public void getCapabilities(PluginCall call) {
    JSObject result = new JSObject();
    result.put("platform", "ANDROID");
    result.put("nativeAlarmCapable", true);
    result.put("soundSelectionSupported", true);
    result.put("recurringAlarmsSupported", true);
    result.put("currentTimeMillis", System.currentTimeMillis());
    result.put("timeZone", ZoneId.systemDefault().getId());
    result.put("clockSource", "ANDROID_SYSTEM_CLOCK");
    result.put("exactAlarmAuthorized", canScheduleExactAlarms());
    result.put("fullScreenAuthorized", canUseFullScreenIntent());
    result.put("notificationAuthorized", hasNotificationPermission());
    AudioManager audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    // -1 marks a missing AudioManager for both the current and the maximum alarm volume.
    result.put("alarmVolume", audio == null ? -1 : audio.getStreamVolume(AudioManager.STREAM_ALARM));
    result.put("alarmMaxVolume", audio == null ? -1 : audio.getStreamMaxVolume(AudioManager.STREAM_ALARM));
    boolean exact = canScheduleExactAlarms();
    JSArray channels = new JSArray();
    String blockedChannel = null;
    // Checks the requested sound plus the sound of every stored alarm and of the active alarm,
    // each sound once.
    for (String soundId : requiredSoundIds(call.getString("soundId", "classic"))) {
      int importance = QualeTorAlarmNotifier.channelImportance(getContext(), soundId);
      JSObject channel = new JSObject();
      channel.put("id", QualeTorAlarmNotifier.channelId(soundId));
      channel.put("soundId", soundId);
      channel.put("importance", importance);
      // Importance 0 (IMPORTANCE_NONE) means the channel is off. IMPORTANCE_DEFAULT (3) counts as
      // enabled but not heads-up ready.
      channel.put("enabled", importance > 0);
      channel.put("headsUpReady", importance >= NotificationManager.IMPORTANCE_HIGH);
      channels.put(channel);
      // Records only the first channel below IMPORTANCE_HIGH. Because the requested sound is
      // iterated first, its channel wins when several are blocked.
      if (blockedChannel == null && importance < NotificationManager.IMPORTANCE_HIGH) {
        blockedChannel = QualeTorAlarmNotifier.channelId(soundId);
      }
    }
    result.put("alarmChannels", channels);
    result.put("blockedAlarmChannelId", blockedChannel);
    // Notification readiness needs both the permission and no blocked channel. presentationReady
    // also needs full-screen intent access.
    result.put("alarmNotificationsReady", hasNotificationPermission() && blockedChannel == null);
    result.put("presentationReady", hasNotificationPermission() && blockedChannel == null && canUseFullScreenIntent());
    QualeTorAlarmSession.Record active = QualeTorAlarmSession.current(getContext());
    // If building the active session's JSON throws, it falls back to JSON null so the capabilities
    // call still resolves.
    try {
      result.put("activeAlarm", active == null ? JSONObject.NULL : active.json());
    } catch (Exception ignored) {
      result.put("activeAlarm", JSONObject.NULL);
    }
    // authorization and authorized reflect only exact-alarm access, not notification or
    // full-screen state.
    result.put("authorization", exact ? "GRANTED" : "DENIED");
    result.put("authorized", exact);
    JSArray scheduled = new JSArray();
    for (QualeTorAlarmStore.Record record : QualeTorAlarmStore.all(getContext())) {
      JSObject item = new JSObject();
      item.put("alarmId", record.alarmId);
      item.put("version", record.version);
      item.put("wakeTime", record.wakeTime);
      item.put("soundId", record.soundId);
      item.put("repeat", record.repeat);
      scheduled.put(item);
    }
    result.put("scheduledAlarms", scheduled);
    call.resolve(result);
  }

  @PluginMethod
  public void requestPermission(PluginCall call) {
    Context context = getContext();

    try {
      if (!hasNotificationPermission()) {
        PermissionState state = getPermissionState("notifications");
        // The runtime prompt is used only on Android 13+ and only while the system can still show
        // it. Otherwise, for example after a permanent denial or on older versions, the user is
        // sent to settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
          && (state == PermissionState.PROMPT || state == PermissionState.PROMPT_WITH_RATIONALE)) {
          requestPermissionForAlias("notifications", call, "notificationPermissionCallback");
          return;
        }
        // Per-app notification settings exist from Android 8. Older versions fall back to the app
        // details screen.
        Intent settings = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
          : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.parse("package:" + context.getPackageName()));
        openSettings(call, settings, "NOTIFICATIONS");
        return;
      }
      for (String soundId : requiredSoundIds(call.getString("soundId", "classic"))) {
        // Channels exist only from Android 8, so the channel check is skipped below that. The
        // first channel below IMPORTANCE_HIGH gets its own settings page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
          && QualeTorAlarmNotifier.channelImportance(context, soundId) < NotificationManager.IMPORTANCE_HIGH) {
          openSettings(call,
            new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
              .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
              .putExtra(Settings.EXTRA_CHANNEL_ID, QualeTorAlarmNotifier.channelId(soundId)),
            "ALARM_CHANNEL");
          return;
        }
      }

      // Exact-alarm special access exists from Android 12. Below that canScheduleExactAlarms
      // already returns true.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !canScheduleExactAlarms()) {
        Intent permissionSettings = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
        permissionSettings.setData(Uri.parse("package:" + context.getPackageName()));
        permissionSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(permissionSettings);
        JSObject result = new JSObject();
        result.put("requested", true);
        result.put("permission", "EXACT_ALARM");
        result.put("authorization", "UNKNOWN");
        call.resolve(result);
        return;
      }
      // Full-screen intent access became user-controlled in Android 14, so this screen is only
      // opened there.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !canUseFullScreenIntent()) {
        Intent permissionSettings = new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT);
        permissionSettings.setData(Uri.parse("package:" + context.getPackageName()));
        permissionSettings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(permissionSettings);
        JSObject result = new JSObject();
        result.put("requested", true);
        result.put("permission", "FULL_SCREEN_INTENT");
        result.put("authorization", "UNKNOWN");
        call.resolve(result);
        return;
      }

      JSObject result = new JSObject();
      result.put("requested", false);
      result.put("authorization", "GRANTED");
      result.put("authorized", true);
      result.put("presentationReady", hasNotificationPermission() && canUseFullScreenIntent());
      call.resolve(result);
    } catch (Exception error) {
      // Any throw in the chain, such as a settings activity that cannot be started, ends in this
      // one rejection.
      call.reject("Unable to open alarm permission settings", error);
    }
  }

  private void openSettings(PluginCall call, Intent settings, String permission) {
    // FLAG_ACTIVITY_NEW_TASK lets the launch work when getContext() is not an Activity.
    settings.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    getContext().startActivity(settings);
    JSObject result = new JSObject();
    result.put("requested", true);
    result.put("permission", permission);
    result.put("authorization", "UNKNOWN");
    call.resolve(result);
  }

  private Set<String> requiredSoundIds(String requestedSoundId) {
    // A LinkedHashSet keeps the requested sound first and drops repeats. For example, request
    // "classic" with stored sounds "classic" and "x" gives [classic, x]. Only the requested id is
    // normalized here; stored ids are used as stored.
    Set<String> soundIds = new LinkedHashSet<>();
    soundIds.add(QualeTorAlarmSounds.normalize(requestedSoundId));
    for (QualeTorAlarmStore.Record record : QualeTorAlarmStore.all(getContext())) {
      soundIds.add(record.soundId);
    }
    QualeTorAlarmSession.Record activeAlarm = QualeTorAlarmSession.current(getContext());
    if (activeAlarm != null) {
      soundIds.add(activeAlarm.soundId);
    }
    return soundIds;
  }

  @PluginMethod
  public void stopActiveAlarm(PluginCall call) {
    QualeTorAlarmSession.Record active = QualeTorAlarmSession.current(getContext());
    // With no active session it resolves stopped true and requested false without contacting the
    // service.
    if (active == null) {
      JSObject result = new JSObject();
      result.put("stopped", true);
      result.put("requested", false);
      call.resolve(result);
      return;
    }
    Intent stop = new Intent(getContext(), QualeTorAlarmService.class)
      .setAction("app.qualetor.alarm.STOP")
      .putExtra("alarm_id", active.alarmId)
      .putExtra("alarm_session_id", active.sessionId)
      .putExtra("stop_reason", "IN_APP_STOP");
    try {
      // The session id travels with the alarm id. The call resolves once the service start is
      // handed off, not once the sound has stopped.
      getContext().startService(stop);
      JSObject result = new JSObject();
      result.put("requested", true);
      call.resolve(result);
    } catch (Exception error) {
      call.reject("Could not stop the active alarm", error);
    }
  }

  @PermissionCallback
  private void notificationPermissionCallback(PluginCall call) {
    // After the system prompt, a still-missing permission resolves DENIED. A granted one re-runs
    // requestPermission so the channel, exact-alarm and full-screen checks continue on the same
    // call.
    if (!hasNotificationPermission()) {
      JSObject result = new JSObject();
      result.put("requested", true);
      result.put("permission", "NOTIFICATIONS");
      result.put("authorization", "DENIED");
      result.put("authorized", false);
      call.resolve(result);
      return;
    }
    requestPermission(call);
  }

  @PluginMethod
  public void getDiagnostics(PluginCall call) {
    String alarmId = call.getString("alarmId");
    // A missing or blank id returns the latest diagnostics entry; otherwise the entry for that
    // alarm.
    JSONObject diagnostics = alarmId == null || alarmId.trim().isEmpty()
      ? QualeTorAlarmDiagnostics.latest(getContext())
      : QualeTorAlarmDiagnostics.get(getContext(), alarmId);
    JSObject result = new JSObject();
    QualeTorAlarmDiagnostics.copyToJs(diagnostics, result);
    call.resolve(result);
  }

  @PluginMethod
  public void clearDiagnostics(PluginCall call) {
    String alarmId = call.getString("alarmId");
    // A missing or blank id clears nothing, but the call still resolves.
    if (alarmId != null && !alarmId.trim().isEmpty()) {
      QualeTorAlarmDiagnostics.clear(getContext(), alarmId);
    }
    call.resolve();
  }

  @PluginMethod
  public void schedule(PluginCall call) {
    String alarmId = call.getString("alarmId");
    String wakeTime = call.getString("wakeTime");
    // version defaults to 1, and the sound id is normalized before both the version comparison and
    // storage.
    Integer version = call.getInt("version", 1);
    String label = call.getString("label", "Rise & Grind");
    String soundId = QualeTorAlarmSounds.normalize(call.getString("soundId", "classic"));

    if (alarmId == null || alarmId.trim().isEmpty()) {
      call.reject("alarmId is required");
      return;
    }

    if (wakeTime == null || wakeTime.trim().isEmpty()) {
      call.reject("wakeTime is required");
      return;
    }
    JSONObject repeat;
    try {
      // The recurrence fields are validated against wakeTime. Any exception from validation
      // rejects the call before the time is parsed.
      repeat = QualeTorRecurrence.validated(
        call.getArray("repeatDays"),
        call.getString("repeatTimeLocal", ""),
        call.getString("repeatTimeZone", ""),
        call.getString("arrivalTime", ""),
        wakeTime
      );
    } catch (Exception error) {
      call.reject("Invalid routine schedule", error);
      return;
    }

    long triggerAtMillis;
    try {
      // Instant.parse expects an ISO-8601 instant, so a local date-time without a zone fails here.
      triggerAtMillis = Instant.parse(wakeTime).toEpochMilli();
    } catch (Exception error) {
      call.reject("wakeTime must be a valid ISO-8601 date", error);
      return;
    }

    // A wake time equal to the current millisecond counts as past.
    if (triggerAtMillis <= System.currentTimeMillis()) {
      call.reject("wakeTime must be in the future");
      return;
    }

    if (!canScheduleExactAlarms()) {
      call.reject("EXACT_ALARM_PERMISSION_REQUIRED");
      return;
    }

    Context context = getContext();
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager == null) {
      call.reject("AlarmManager unavailable");
      return;
    }

    QualeTorAlarmStore.Record previous = QualeTorAlarmStore.find(context, alarmId);
    // A lower version is rejected. The same version is accepted only as an identical resend with
    // the same wakeTime and soundId; label and repeat are not compared. A higher version always
    // replaces. For example, with stored v3 at 07:00 "classic": v3 07:00 "classic" passes, v3
    // 07:05 is rejected, v2 is rejected, and v4 passes.
    if (previous != null && (
      version.intValue() < previous.version
        || (version.intValue() == previous.version
          && (!wakeTime.equals(previous.wakeTime) || !soundId.equals(previous.soundId))))) {
      call.reject("STALE_OR_CONFLICTING_ALARM_VERSION");
      return;
    }
    // Clearing first means the diagnostics trail shows only this attempt's steps.
    QualeTorAlarmDiagnostics.clear(context, alarmId);
    QualeTorAlarmDiagnostics.mark(context, alarmId, "SCHEDULE_REQUESTED", wakeTime);
    Intent receiverIntent = QualeTorAlarmReceiver.createIntent(context, alarmId, version, label, wakeTime);
    // The request code is fixed per alarm id, and FLAG_UPDATE_CURRENT refreshes the extras of a
    // matching pending intent. This lets the setAlarmClock call below replace an earlier alarm for
    // the same id rather than add a second one.
    PendingIntent firePendingIntent = PendingIntent.getBroadcast(
      context,
      requestCode(alarmId),
      receiverIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    Intent showIntent = QualeTorAlarmActivity.createIntent(context, alarmId, label, wakeTime);
    // The odd code right after the broadcast's even code keeps the show intent distinct from the
    // fire intent.
    PendingIntent showPendingIntent = PendingIntent.getActivity(
      context,
      requestCode(alarmId) + 1,
      showIntent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );

    try {
      // The store is written before the system alarm is set. A failed write rejects without
      // touching AlarmManager.
      if (!QualeTorAlarmStore.put(context, alarmId, version.intValue(), label, wakeTime, soundId, repeat)) {
        QualeTorAlarmDiagnostics.mark(
          context,
          alarmId,
          "SCHEDULE_FAILED",
          "ALARM_STORAGE_FAILED"
        );
        call.reject("ALARM_STORAGE_FAILED");
        return;
      }
      QualeTorAlarmDiagnostics.mark(context, alarmId, "STORED");
      AlarmManager.AlarmClockInfo clockInfo = new AlarmManager.AlarmClockInfo(triggerAtMillis, showPendingIntent);
      // The show intent is what the system opens from its alarm-clock UI. The fire intent is the
      // broadcast delivered at triggerAtMillis.
      alarmManager.setAlarmClock(clockInfo, firePendingIntent);
      QualeTorAlarmDiagnostics.mark(context, alarmId, "SCHEDULED", String.valueOf(triggerAtMillis));
    } catch (SecurityException error) {
      QualeTorAlarmDiagnostics.mark(
        context,
        alarmId,
        "SCHEDULE_FAILED",
        "SecurityException: " + error.getMessage()
      );
      restorePrevious(context, alarmId, previous);
      call.reject("EXACT_ALARM_PERMISSION_REQUIRED", error);
      return;
    } catch (Exception error) {
      QualeTorAlarmDiagnostics.mark(
        context,
        alarmId,
        "SCHEDULE_FAILED",
        error.getClass().getSimpleName() + ": " + error.getMessage()
      );
      restorePrevious(context, alarmId, previous);
      call.reject("Alarm scheduling failed", error);
      return;
    }

    JSObject result = new JSObject();
    result.put("scheduled", true);
    result.put("alarmId", alarmId);
    result.put("version", version);
    result.put("wakeTime", wakeTime);
    result.put("triggerAt", triggerAtMillis);
    result.put("soundId", soundId);
    // The result reports the device clock and zone at resolve time, so the caller can compare them
    // with triggerAt.
    result.put("currentTimeMillis", System.currentTimeMillis());
    result.put("timeZone", ZoneId.systemDefault().getId());
    call.resolve(result);
  }

  // With no previous record it only discards pending store data. Otherwise it discards, rewrites
  // the previous record and re-arms it. An arm failure is swallowed so the caller's rejection
  // still goes out, and the store write's result is not checked.
  private void restorePrevious(Context context, String alarmId, QualeTorAlarmStore.Record previous) {
    if (previous == null) {
      QualeTorAlarmStore.discardPending(context, alarmId);
      return;
    }
    QualeTorAlarmStore.discardPending(context, alarmId);
    QualeTorAlarmStore.put(
      context,
      previous.alarmId,
      previous.version,
      previous.label,
      previous.wakeTime,
      previous.soundId,
      previous.repeat
    );
    try { QualeTorRecurrence.arm(context, previous); } catch (Exception ignored) { }
  }

  @PluginMethod
  public void cancel(PluginCall call) {
    String alarmId = call.getString("alarmId");

    if (alarmId == null || alarmId.trim().isEmpty()) {
      call.reject("alarmId is required");
      return;
    }

    Context context = getContext();
    Integer version = call.getInt("version");
    QualeTorAlarmStore.Record existing = QualeTorAlarmStore.find(context, alarmId);
    // The version floor comes from the caller, otherwise from the stored record, otherwise from
    // the store's terminal version for this id.
    int floor = version != null ? version.intValue()
      : existing != null ? existing.version
      : QualeTorAlarmStore.terminalVersion(context, alarmId);
    if (!QualeTorAlarmStore.remove(context, alarmId, floor)) {
      call.reject("ALARM_CANCELLATION_STORAGE_FAILED");
      return;
    }
    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarmManager != null) {
      // Extras do not take part in pending-intent matching, so the version, label and empty wake
      // time here need not match the scheduled ones; the request code and the intent's identity
      // fields must. FLAG_NO_CREATE returns null when nothing matches.
      Intent receiverIntent = QualeTorAlarmReceiver.createIntent(context, alarmId, 1, "Rise & Grind", "");
      PendingIntent pendingIntent = PendingIntent.getBroadcast(
        context,
        requestCode(alarmId),
        receiverIntent,
        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE
      );
      if (pendingIntent != null) {
        // Both the system alarm and the pending intent itself are cancelled, so a later
        // FLAG_NO_CREATE lookup finds nothing.
        alarmManager.cancel(pendingIntent);
        pendingIntent.cancel();
      }
    }

    Intent stopIntent = new Intent(context, QualeTorAlarmService.class);
    stopIntent.setAction("app.qualetor.alarm.STOP");
    stopIntent.putExtra("alarm_id", alarmId);
    stopIntent.putExtra("stop_reason", "ALARM_DISABLED");
    // The stop is sent without a session id, whether or not this alarm is ringing.
    context.startService(stopIntent);
    QualeTorAlarmDiagnostics.mark(context, alarmId, "CANCELLED");

    JSObject result = new JSObject();
    result.put("cancelled", true);
    result.put("alarmId", alarmId);
    call.resolve(result);
  }

  private boolean hasNotificationPermission() {
    return QualeTorAlarmNotifier.notificationsEnabled(getContext());
  }

  private boolean canScheduleExactAlarms() {
    // Before Android 12 exact alarms need no special access.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
    AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
    return alarmManager != null && alarmManager.canScheduleExactAlarms();
  }

  private boolean canUseFullScreenIntent() {
    return QualeTorAlarmNotifier.fullScreenAllowed(getContext());
  }

  // Even codes are used for the broadcast, the following odd code for the alarm activity.
  static int requestCode(String alarmId) {
    // The remainder lies in -19999..19999, so Math.abs cannot overflow. Doubling and adding 10000
    // gives even codes in 10000..49998, leaving the odd +1 code at most 49999. For example, hash
    // 45123 gives remainder 5123, then 10246 + 10000 = 20246, and the show intent uses 20247.
    return (Math.abs(alarmId.hashCode() % 20000) * 2) + 10000;
  }
}
