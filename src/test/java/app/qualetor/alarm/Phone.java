package app.qualetor.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;

import app.qualetor.MainActivity;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Instant;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** What the tests share: the app as Android starts it, the page's calls, and the alarm clock. */
final class Phone {
    static final long HOUR = 3_600_000L;

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    static MainActivity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The page's call: the method's name and its data as name, value pairs. */
    static PluginCall call(MainActivity app, String method, Object... data) {
        JSObject values = new JSObject();
        for (int index = 0; index < data.length; index += 2) values.put((String) data[index], data[index + 1]);
        return app.callPlugin("QualeTorAlarm", method, values);
    }

    static String fromNow(long millis) {
        return Instant.ofEpochMilli(System.currentTimeMillis() + millis).toString();
    }

    static AlarmManager alarms() {
        return context().getSystemService(AlarmManager.class);
    }

    /** Android delivers the next alarm clock that is armed, and its broadcast runs. */
    static void fireNextAlarm() {
        shadowOf(alarms()).fireAlarm(shadowOf(alarms()).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The page schedules an alarm an hour from now and Android fires it: its session rings. */
    static QualeTorAlarmSession.Record ring(MainActivity app, String alarmId, String soundId) {
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        call(app, "schedule", "alarmId", alarmId, "wakeTime", fromNow(HOUR), "soundId", soundId, "label", "Up " + alarmId);
        fireNextAlarm();
        return QualeTorAlarmSession.current(context());
    }

    private Phone() {}
}
