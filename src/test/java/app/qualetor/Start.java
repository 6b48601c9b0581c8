package app.qualetor;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not a test: Android (here Robolectric) launches MainActivity, and the
 * page asks the plugin for the clock and the capabilities once, through the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("getClock: " + app.callPlugin("QualeTorAlarm", "getClock", new JSObject()).getResult());
        System.out.println("getCapabilities: " + app.callPlugin("QualeTorAlarm", "getCapabilities", new JSObject()).getResult());
    }
}
