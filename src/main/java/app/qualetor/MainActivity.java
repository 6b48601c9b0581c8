package app.qualetor;

import app.qualetor.alarm.QualeTorAlarmRecovery;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
	@Override
	protected void onPostResume() {
		// Recovery hooks run after resume has fully completed, and before the pause proceeds.
		super.onPostResume();
		QualeTorAlarmRecovery.onHostResumed(this);
	}

	@Override
	public void onPause() {
		QualeTorAlarmRecovery.onHostPaused(this);
		super.onPause();
	}
}
