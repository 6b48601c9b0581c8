/*
 * Shows a full-screen alarm over the lock screen for one ringing session and closes itself once
 * that session is no longer current. The intent carries the alarm ID, label, wake time and session
 * ID. refreshSession compares these with QualeTorAlarmSession.current and then either finishes the
 * screen or rewrites the intent from the current record. renderAlarm builds the whole view tree in
 * code from that intent. While the screen is resumed, a receiver listens for session-change
 * broadcasts and redraws when one arrives. Stopping, from the button or Back, sends a STOP request
 * to QualeTorAlarmService, clears the session locally and finishes.
 */
package app.qualetor.alarm;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextClock;
import android.widget.TextView;
import android.window.OnBackInvokedDispatcher;

/**
 * Full-screen alarm UI shown over the lock screen. It follows the current
 * ringing session and closes when its session is no longer current.
 */
public class QualeTorAlarmActivity extends Activity {
	/**
	 * True while sessionReceiver is registered, so onResume registers it only once and onPause
	 * unregisters only what was registered; unregistering a receiver that is not registered throws
	 * IllegalArgumentException.
	 */
	private boolean listening;
	/**
	 * On a session-change broadcast, adopts whatever session is now current, since
	 * refreshSession(true) skips the ID match, and then redraws; with no current session the
	 * screen finishes instead.
	 */
	private final BroadcastReceiver sessionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("app.qualetor.alarm.SESSION_CHANGED".equals(intent.getAction())
					&& refreshSession(true)) {
				renderAlarm();
			}
		}
	};

	/**
	 * Builds the launch intent for an alarm. A null ID or time becomes an empty path segment, and
	 * each segment is URI-encoded, so ID a1 at 07:00 gives a URI ending in ring/a1/07%3A00.
	 * NEW_TASK allows starting from a non-activity context, and CLEAR_TOP with SINGLE_TOP hands a
	 * repeat launch to the existing screen through onNewIntent.
	 */
	public static Intent createIntent(Context context, String alarmId, String label, String scheduledTime) {
		Intent intent = new Intent(context, QualeTorAlarmActivity.class);
		intent.setAction("app.qualetor.alarm.SHOW_RINGING");
		intent.setData(Uri.parse(
			"qualetor://ring/" + Uri.encode(alarmId == null ? "" : alarmId) +
				"/" +
				Uri.encode(scheduledTime == null ? "" : scheduledTime)
		));
		intent.putExtra("alarm_id", alarmId);
		intent.putExtra("alarm_label", label);
		intent.putExtra("wake_time", scheduledTime);
		intent.addFlags(
			Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_SINGLE_TOP
		);
		return intent;
	}

	/**
	 * Keeps the extras set by the four-argument form, replaces only the data URI, and adds the
	 * session ID as an extra so refreshSession and stopAndClose can read it back.
	 */
	static Intent createIntent(Context context, QualeTorAlarmSession.Record session) {
		// The session ID in the data URI gives each ringing session a distinct
		// intent identity.
		return createIntent(
			context,
			session.alarmId,
			session.label,
			session.wakeTime
		).setData(Uri.parse("qualetor://ring/" + Uri.encode(session.alarmId) + "/" + session.sessionId))
			.putExtra("alarm_session_id", session.sessionId);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!listening) {
			IntentFilter filter = new IntentFilter("app.qualetor.alarm.SESSION_CHANGED");
			// From Android 13 the receiver can be registered as not exported, so it only gets
			// broadcasts from this app.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(
					sessionReceiver,
					filter,
					Context.RECEIVER_NOT_EXPORTED
				);
			} else {
				registerReceiver(
					sessionReceiver,
					filter
				);
			}
			listening = true;
		}
		// Checks again on every resume, because the session may have ended or changed while the
		// screen was paused and not listening; a mismatch finishes the screen here, and a match
		// only refreshes the intent without redrawing.
		refreshSession(false);
	}

	@Override
	protected void onPause() {
		// Broadcasts sent while the screen is paused are missed; the refreshSession call in
		// onResume catches up on them.
		if (listening) {
			unregisterReceiver(sessionReceiver);
			listening = false;
		}
		super.onPause();
	}

	/**
	 * Returns false after calling finish when there is no current session, or when
	 * launchReplacement is false and the intent's alarm and session IDs do not match the current
	 * record. Otherwise it swaps in an intent built from the current record, so later reads of the
	 * label and IDs see that session.
	 */
	private boolean refreshSession(boolean launchReplacement) {
		QualeTorAlarmSession.Record current = QualeTorAlarmSession.current(this);
		String alarmId = getIntent().getStringExtra("alarm_id");
		String sessionId = getIntent().getStringExtra("alarm_session_id");
		if (current == null || (!launchReplacement &&
			!QualeTorAlarmSession.matches(current, alarmId, sessionId))) {
			// No current session, or this screen belongs to another one: close it.
			finish();
			return false;
		}
		setIntent(createIntent(this, current));
		return true;
	}

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		// Lock-screen and wake settings are applied before any content is set.
		configureLockScreen();

		// Back stops the alarm instead of leaving it ringing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// On Android 13 and later Back goes through this callback, and on older releases
			// through onBackPressed; both paths end in stopAndClose.
			getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
				OnBackInvokedDispatcher.PRIORITY_DEFAULT,
				this::stopAndClose
			);
		}

		// Draws straight from the launch intent with no session check; the first onResume does
		// that check and may finish the screen.
		renderAlarm();
		String alarmId = getIntent().getStringExtra("alarm_id");
		if (alarmId != null) QualeTorAlarmDiagnostics.mark(this, alarmId, "ACTIVITY_SHOWN");
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The new intent must be in place before refreshSession, which reads its IDs to compare
		// them with the current session.
		setIntent(intent);
		if (refreshSession(false)) {
			renderAlarm();
			String alarmId = intent.getStringExtra("alarm_id");
			if (alarmId != null) QualeTorAlarmDiagnostics.mark(this, alarmId, "ACTIVITY_SHOWN");
		}
	}

	private void configureLockScreen() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
			setShowWhenLocked(true);
			setTurnScreenOn(true);
		} else {
			// Older releases use the deprecated window flags.
			getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
			);
		}
		// Set on every release, so the screen stays lit while the alarm is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void renderAlarm() {
		String label = getIntent().getStringExtra("alarm_label");
		// A null or whitespace-only label falls back to the default headline.
		if (label == null || label.trim().isEmpty()) label = "Rise & Grind";

		// Short screens get a smaller clock, type and margins.
		int viewportHeight = getResources().getDisplayMetrics().heightPixels;
		float density = getResources().getDisplayMetrics().density;
		// Height is measured in dp, for example 1920 px at density 2.625 is about 731 dp, which is
		// below 760, so that screen counts as short.
		boolean shortScreen = viewportHeight / density < 760;

		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.rgb(16, 17, 19));

		ImageView dawn = new ImageView(this);
		dawn.setImageResource(R.drawable.qualetor_dawn);
		dawn.setScaleType(ImageView.ScaleType.CENTER_CROP);
		dawn.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		root.addView(dawn, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		));

		View readability = new View(this);
		readability.setBackground(new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] {
				0x55101113,
				0x05101113,
				0x33101113,
				0xf5101113
			}
		));
		readability.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		root.addView(readability, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		));

		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		scroll.setClipToPadding(false);
		scroll.setVerticalScrollBarEnabled(false);
		LinearLayout content = new LinearLayout(this);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);
		content.setPadding(dp(26), dp(16), dp(26), dp(28));
		scroll.addView(content, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.WRAP_CONTENT
		));
		root.addView(scroll, new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		));

		LinearLayout identity = new LinearLayout(this);
		identity.setGravity(Gravity.CENTER);
		ImageView mark = new ImageView(this);
		mark.setImageResource(R.drawable.qualetor_brand);
		mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
		identity.addView(mark, new LinearLayout.LayoutParams(dp(42), dp(42)));
		TextView brand = text("Rise & Grind", 17, 0xfffff6ea);
		brand.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		identity.addView(brand);
		content.addView(identity, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			dp(48)
		));

		// The round clock panel is the smaller of the screen width minus 92 dp of margin and a
		// fixed cap. For example, 720 px wide at density 2 gives 720 − 184 = 536 against dp(280) =
		// 560, so the panel is 536 px.
		int panelSize = Math.min(
			getResources().getDisplayMetrics().widthPixels - dp(92),
			dp(shortScreen ? 232 : 280)
		);
		LinearLayout clockPanel = new LinearLayout(this);
		clockPanel.setOrientation(LinearLayout.VERTICAL);
		clockPanel.setGravity(Gravity.CENTER);
		GradientDrawable glass = new GradientDrawable(
			GradientDrawable.Orientation.TOP_BOTTOM,
			new int[] { 0xc4ffb24b, 0xc0ffce71, 0x9fff9d36 }
		);
		glass.setShape(GradientDrawable.OVAL);
		glass.setStroke(dp(2), 0xffffe6a0);
		clockPanel.setBackground(glass);
		clockPanel.setElevation(dp(2));

		TextClock clock = new TextClock(this);
		clock.setFormat12Hour("h:mm");
		clock.setFormat24Hour("H:mm");
		// A null time zone makes both clocks follow the device's default zone.
		clock.setTimeZone(null);
		clock.setTextColor(0xff2c1a10);
		clock.setTextSize(shortScreen ? 62 : 76);
		clock.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
		clock.setLetterSpacing(-0.055f);
		clock.setGravity(Gravity.CENTER);
		clock.setIncludeFontPadding(false);
		clock.setTag("qualetor-phone-clock");
		clockPanel.addView(clock, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		));

		TextClock period = new TextClock(this);
		period.setFormat12Hour("a");
		// Blank in 24-hour mode so no AM/PM marker shows.
		period.setFormat24Hour(" ");
		period.setTimeZone(null);
		period.setTextSize(23);
		period.setTextColor(0xff2c1a10);
		period.setGravity(Gravity.CENTER);
		clockPanel.addView(period, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		));

		LinearLayout.LayoutParams clockLayout = new LinearLayout.LayoutParams(
			panelSize,
			panelSize
		);
		clockLayout.topMargin = dp(shortScreen ? 25 : 45);
		clockLayout.bottomMargin = dp(24);
		content.addView(clockPanel, clockLayout);

		// Flexible spacer pushes the text and the stop button down.
		content.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1));

		TextView urgency = text("TIME TO RISE", 12, 0xffffba80);
		urgency.setLetterSpacing(0.18f);
		content.addView(urgency, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		));

		TextView headline = text(label, shortScreen ? 32 : 40, 0xfffffaf3);
		headline.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		headline.setPadding(0, dp(10), 0, dp(8));
		content.addView(headline, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		));

		TextView prompt = text("Wake up. Get ready. Head out.", 15, 0xffe0cac5);
		content.addView(prompt, new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		));

		Button stop = new Button(this);
		stop.setText("STOP ALARM");
		stop.setTextSize(21);
		stop.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		stop.setTextColor(Color.WHITE);
		stop.setMinHeight(dp(74));
		stop.setPadding(dp(16), dp(18), dp(16), dp(18));
		GradientDrawable stopFace = new GradientDrawable(
			GradientDrawable.Orientation.TL_BR,
			new int[] { 0xffff8b2e, 0xffff681c }
		);
		stopFace.setCornerRadius(dp(26));
		stopFace.setStroke(dp(1), 0x99ffbb7a);
		stop.setBackground(new RippleDrawable(
			ColorStateList.valueOf(0x40ffffff),
			stopFace,
			null
		));
		stop.setOnClickListener(view -> stopAndClose());
		LinearLayout.LayoutParams stopLayout = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.WRAP_CONTENT
		);
		stopLayout.topMargin = dp(30);
		content.addView(stop, stopLayout);

		// Pads the scroll view by the system window insets and returns the insets unchanged, so
		// other views still receive them.
		scroll.setOnApplyWindowInsetsListener((view, insets) -> {
			view.setPadding(
				insets.getSystemWindowInsetLeft(),
				insets.getSystemWindowInsetTop(),
				insets.getSystemWindowInsetRight(),
				insets.getSystemWindowInsetBottom()
			);
			return insets;
		});

		getWindow().setStatusBarColor(0x00000000);
		getWindow().setNavigationBarColor(0xff101113);
		setContentView(root);
		// Asks for insets again after setContentView so the listener runs for this new tree; each
		// renderAlarm call replaces the whole content view.
		scroll.requestApplyInsets();
	}

	private TextView text(String value, int sizeSp, int color) {
		TextView view = new TextView(this);
		view.setText(value);
		view.setTextSize(sizeSp);
		view.setTextColor(color);
		view.setGravity(Gravity.CENTER);
		return view;
	}

	/**
	 * Reads the IDs from the current intent, which refreshSession may have rewritten to match the
	 * current session.
	 */
	private void stopAndClose() {
		String alarmId = getIntent().getStringExtra("alarm_id");
		Intent stop = new Intent(this, QualeTorAlarmService.class);
		stop.setAction("app.qualetor.alarm.STOP");
		stop.putExtra("alarm_id", alarmId);
		stop.putExtra("alarm_session_id",
			getIntent().getStringExtra("alarm_session_id"));
		stop.putExtra("stop_reason", "SCREEN_STOP");
		// The service gets the alarm ID, the session ID and a SCREEN_STOP reason; a null ID is
		// passed on unchanged.
		startService(stop);
		// Clear this session right away as well.
		String sessionId = getIntent().getStringExtra("alarm_session_id");
		// With no session ID nothing is cleared here, and only the service request is made.
		if (sessionId != null) QualeTorAlarmSession.clear(this, sessionId);
		finish();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onBackPressed() {
		// Handles Back where no OnBackInvokedCallback is registered, which is before Android 13.
		stopAndClose();
	}

	/**
	 * Converts dp to pixels and rounds the result, for example dp(26) at density 2.625 is 68.25,
	 * which becomes 68.
	 */
	private int dp(int dp) {
		return Math.round(dp * getResources().getDisplayMetrics().density);
	}
}
