/*
 * Builds, posts and cancels the single ongoing notification that rings for a wake alarm, and
 * reports whether the device will actually present it. `build` first makes sure the sound key's
 * channel exists. It then reads the current alarm session to choose the screen intent and the
 * session id carried by the stop intent, and wraps both in PendingIntents. `post` and `cancel`
 * work on one shared notification id. `recordPresentation` gathers notification permission,
 * channel importance and full-screen permission into one diagnostics mark.
 */
package app.qualetor.alarm;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

final class QualeTorAlarmNotifier {
  /**
   * Channel used for the "classic" sound key; other keys get derived ids from `channelId`.
   */
  static final String CHANNEL_ID = "qualetor_alarm_channel_v4";
  static final int RINGING_NOTIFICATION_ID = 74001;

  private QualeTorAlarmNotifier() {}

  // Android channel sound cannot be changed after creation. Tone-specific channels let every
  // alarm respect its selected sound while keeping the first classic channel unchanged.
  static String channelId(String soundKey) {
    final String key = QualeTorAlarmSounds.normalize(soundKey);
    // "classic" keeps the original channel id. Any other key k maps to
    // "qualetor_alarm_tone_v1_k".
    return "classic".equals(key) ? CHANNEL_ID : "qualetor_alarm_tone_v1_" + key;
  }

  /**
   * Every alarm id maps to the same id, 74001, so posting a new alarm replaces any ringing one,
   * and `cancel` with any alarm id removes it.
   */
  static int notificationId(String alarmId) {
    return RINGING_NOTIFICATION_ID;
  }

  static void ensureChannel(Context context) {
    ensureChannel(context, "classic");
  }

  /**
   * Channels exist only from API 26. Re-creating an existing id is allowed by Android: it only
   * refreshes name and description, while the sound, vibration and importance stay as first
   * created.
   */
  static void ensureChannel(Context context, String soundKey) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

    final NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;

    final AudioAttributes audioAttributes = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();

    final NotificationChannel channel = new NotificationChannel(
        channelId(soundKey),
        "Rise & Grind " + QualeTorAlarmSounds.normalize(soundKey) + " wake alarms",
        NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription("Time-critical Rise & Grind wake alarms");
    channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    channel.enableVibration(true);
    channel.setVibrationPattern(new long[] {0, 700, 500, 700, 500});

    // Sound lookup order: the selected key's uri, then the bundled classic uri, then the system
    // alarm, notification and ringtone defaults. If all are null, the channel keeps the platform
    // default sound.
    final Uri sound = QualeTorAlarmSounds.uri(context, soundKey);
    final Uri bundled = sound != null ? sound : bundledAlarmSound(context);
    final Uri resolved = bundled != null ? bundled : alarmSound();
    if (resolved != null) {
      channel.setSound(resolved, audioAttributes);
    }
    manager.createNotificationChannel(channel);
  }

  static Notification build(
      Context context,
      String alarmId,
      String body,
      String wakeTime) {
    return build(context, alarmId, body, wakeTime, "classic");
  }

  static Notification build(
      Context context,
      String alarmId,
      String body,
      String wakeTime,
      String soundKey) {
    ensureChannel(context, soundKey);
    // A null or blank body falls back to the app title, so the notification never shows an empty
    // title.
    final String text =
        body == null || body.trim().isEmpty() ? "Rise & Grind" : body;
    final QualeTorAlarmSession.Record session =
        QualeTorAlarmSession.current(context);
    // The live session is used only when it belongs to this alarm. Otherwise the screen gets
    // wakeTime and the stop intent gets a null session id.
    final String sessionId = QualeTorAlarmSession.matches(session, alarmId, null)
        ? session.sessionId
        : null;

    final Intent screen = sessionId == null
        ? QualeTorAlarmActivity.createIntent(
            context,
            alarmId,
            text,
            wakeTime)
        : QualeTorAlarmActivity.createIntent(context, session);
    // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same request
    // code and intent, so a re-post carries the new session. FLAG_IMMUTABLE is required for
    // PendingIntents from API 31.
    final int flags = PendingIntent.FLAG_UPDATE_CURRENT
        | PendingIntent.FLAG_IMMUTABLE;
    Bundle launchOptions = null;
    // From API 35 the creator must opt in for its PendingIntent to start the alarm screen from the
    // background. API 36 and above pass the mode value 3 instead of the named constant.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      final ActivityOptions options = ActivityOptions.makeBasic();
      options.setPendingIntentCreatorBackgroundActivityStartMode(
          Build.VERSION.SDK_INT >= 36
              ? 3
              : ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
      launchOptions = options.toBundle();
    }
    // Offsets +1 and +2 on the alarm's request code keep the content and stop PendingIntents from
    // overwriting each other.
    final PendingIntent content = PendingIntent.getActivity(
        context,
        QualeTorAlarmPlugin.requestCode(alarmId) + 1,
        screen,
        flags,
        launchOptions);

    final Intent stop = new Intent(context, QualeTorAlarmService.class);
    stop.setAction("app.qualetor.alarm.STOP");
    stop.putExtra("alarm_id", alarmId);
    stop.putExtra("alarm_session_id", sessionId);
    stop.putExtra("stop_reason", "NOTIFICATION_STOP");
    stop.setData(Uri.parse(
        "qualetor://stop/"
            + Uri.encode(alarmId)
            + "/"
            + Uri.encode(sessionId != null ? sessionId : String.valueOf(wakeTime))));
    final PendingIntent stopPending = PendingIntent.getService(
        context,
        QualeTorAlarmPlugin.requestCode(alarmId) + 2,
        stop,
        flags);

    final Notification.Builder builder =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(context, channelId(soundKey))
            : new Notification.Builder(context);
    // The same stop PendingIntent backs the Stop action and the delete intent, so dismissing the
    // notification also stops the alarm. Only-alert-once keeps a re-post from restarting sound and
    // vibration.
    builder
        .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
        .setContentTitle(text)
        .setContentText("Tap Stop to silence the alarm")
        .setCategory(Notification.CATEGORY_ALARM)
        .setVisibility(Notification.VISIBILITY_PUBLIC)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setAutoCancel(false)
        .setPriority(Notification.PRIORITY_MAX)
        .setColor(Color.rgb(245, 113, 42))
        .setContentIntent(content)
        .setDeleteIntent(stopPending)
        .setFullScreenIntent(content, true)
        .addAction(new Notification.Action.Builder(
            android.R.drawable.ic_menu_close_clear_cancel,
            "Stop",
            stopPending).build());

    // Before API 26 the notification carries its own sound and vibration. A missing key sound goes
    // straight to the system defaults here.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      final Uri sound = QualeTorAlarmSounds.uri(context, soundKey);
      final Uri resolved = sound != null ? sound : alarmSound();
      if (resolved != null) builder.setSound(resolved);
      builder.setVibrate(new long[] {0, 700, 500, 700, 500});
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // OS-level upper bound of ten minutes for the ringing notification.
      builder.setTimeoutAfter(QualeTorAlarmSession.MAX_RING_DURATION_MS);
    }
    return builder.build();
  }

  static void post(
      Context context,
      String alarmId,
      String body,
      String wakeTime) {
    post(context, alarmId, body, wakeTime, "classic");
  }

  static void post(
      Context context,
      String alarmId,
      String body,
      String wakeTime,
      String soundKey) {
    // Does nothing when the notification service is unavailable, so the alarm silently has no
    // notification.
    final NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    manager.notify(
        notificationId(alarmId),
        build(context, alarmId, body, wakeTime, soundKey));
  }

  static void cancel(Context context, String alarmId) {
    final NotificationManager manager =
        (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) {
      manager.cancel(notificationId(alarmId));
    }
  }

  /**
   * True only when the manager exists, app notifications are enabled and, on API 33 and above,
   * POST_NOTIFICATIONS is granted.
   */
  static boolean notificationsEnabled(Context context) {
    final NotificationManager manager =
        context.getSystemService(NotificationManager.class);
    return manager != null
        && manager.areNotificationsEnabled()
        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED);
  }

  /**
   * Creates the channel first so the lookup can find it. The user may lower the importance after
   * creation, which this reports. IMPORTANCE_NONE is returned when the manager or channel is
   * missing.
   */
  static int channelImportance(Context context, String soundKey) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return NotificationManager.IMPORTANCE_HIGH;
    }
    ensureChannel(context, soundKey);
    final NotificationManager manager =
        context.getSystemService(NotificationManager.class);
    final NotificationChannel channel = manager != null
        ? manager.getNotificationChannel(channelId(soundKey))
        : null;
    return channel != null
        ? channel.getImportance()
        : NotificationManager.IMPORTANCE_NONE;
  }

  /**
   * Before API 34 full-screen intents need no separate grant, so this is true there.
   */
  static boolean fullScreenAllowed(Context context) {
    final NotificationManager manager =
        context.getSystemService(NotificationManager.class);
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE
        || (manager != null && manager.canUseFullScreenIntent());
  }

  /**
   * As a side effect this may create the key's channel. Example detail:
   * "notifications=true;channel=qualetor_alarm_channel_v4;importance=4;fullScreen=true" for the
   * classic key on a high-importance channel.
   */
  static void recordPresentation(Context context, String alarmId, String soundKey) {
    QualeTorAlarmDiagnostics.mark(
        context,
        alarmId,
        "PRESENTATION_CHECKED",
        "notifications=" + notificationsEnabled(context)
            + ";channel=" + channelId(soundKey)
            + ";importance=" + channelImportance(context, soundKey)
            + ";fullScreen=" + fullScreenAllowed(context));
  }

  /**
   * Falls through alarm, notification and ringtone defaults in that order; it returns null if none
   * is set.
   */
  static Uri alarmSound() {
    Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
    if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
    return uri;
  }

  /**
   * Uri for the classic key, which `ensureChannel` tries after the selected key's sound.
   */
  static Uri bundledAlarmSound(Context context) {
    return QualeTorAlarmSounds.uri(context, "classic");
  }
}
