/*
 * Launches MainActivity under Robolectric and checks two effects of its start. A receiver for time
 * zone changes is registered. The page's bridge reaches the QualeTorAlarm plugin, whose getClock
 * answers with the Android system clock as its source.
 */
package app.qualetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsThePluginAndThePageReachesIt() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(shadowOf(app.getApplication()).getRegisteredReceivers().stream()
            .anyMatch(wrapper -> wrapper.intentFilter.hasAction(Intent.ACTION_TIMEZONE_CHANGED)));
        JSObject clock = app.callPlugin("QualeTorAlarm", "getClock", new JSObject()).getResult();
        assertEquals("ANDROID_SYSTEM_CLOCK", clock.optString("source"));
    }
}
