/*
 * Hosts the Capacitor bridge with the alarm plugin registered before the bridge starts, and tells
 * the alarm recovery code each time the screen resumes or pauses.
 */
package app.qualetor;

import android.os.Bundle;

import app.qualetor.alarm.QualeTorAlarmPlugin;
import app.qualetor.alarm.QualeTorAlarmRecovery;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		registerPlugin(QualeTorAlarmPlugin.class);
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		QualeTorAlarmRecovery.onHostResumed(this);
	}

	@Override
	public void onPause() {
		QualeTorAlarmRecovery.onHostPaused(this);
		super.onPause();
	}
}
