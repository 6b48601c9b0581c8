/*
 * Checks that the alarm store fences writes by version: puts and removes carry a version, a
 * removal leaves a terminal version that later writes must exceed, and advance replaces a record
 * only while it is still the stored one.
 */
package app.qualetor.alarm;

import static app.qualetor.alarm.Phone.context;
import static app.qualetor.alarm.QualeTorAlarmStore.advance;
import static app.qualetor.alarm.QualeTorAlarmStore.find;
import static app.qualetor.alarm.QualeTorAlarmStore.put;
import static app.qualetor.alarm.QualeTorAlarmStore.remove;
import static app.qualetor.alarm.QualeTorAlarmStore.terminalVersion;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class QualeTorAlarmStoreTest {
    private static final String SEVEN = "2030-01-07T07:00:00Z";
    private static final String EIGHT = "2030-01-07T08:00:00Z";

    @Test
    public void versionsAndTheTerminalVersionFenceWrites() {
        // Version 0 is refused. Version 2 is written, and the same fields again at 2, with
        // "classic" named, still pass.
        assertFalse(put(context(), "a", 0, "Up", SEVEN));
        assertTrue(put(context(), "a", 2, "Up", SEVEN));
        assertTrue(put(context(), "a", 2, "Up", SEVEN, "classic"));
        // At the stored version a changed sound or wake time is refused, and so is a lower
        // version.
        assertFalse(put(context(), "a", 2, "Up", SEVEN, "bells"));
        assertFalse(put(context(), "a", 2, "Up", EIGHT));
        assertFalse(put(context(), "a", 1, "Up", EIGHT));

        assertFalse(remove(context(), "a", 1));
        // Removing at 2 matches the stored version and leaves 2 as the fence. After that a put at
        // 2 fails even with nothing stored, and only version 3 gets through.
        assertTrue(remove(context(), "a", 2));
        assertEquals(2, terminalVersion(context(), "a"));
        assertFalse(put(context(), "a", 2, "Up", SEVEN));
        assertTrue(remove(context(), "a", 2));
        assertFalse(remove(context(), "a", 1));
        assertTrue(put(context(), "a", 3, "Up", EIGHT));

        // Test alarms leave no fence behind.
        assertTrue(put(context(), "qualetor-test-1", 1, "Up", SEVEN));
        assertTrue(remove(context(), "qualetor-test-1"));
        assertEquals(0, terminalVersion(context(), "qualetor-test-1"));
        assertTrue(put(context(), "qualetor-test-1", 1, "Up", EIGHT));
    }

    @Test
    public void advanceReplacesOnlyTheRecordItWasGiven() {
        put(context(), "a", 1, "Up", SEVEN);
        QualeTorAlarmStore.Record current = find(context(), "a");
        QualeTorAlarmStore.Record next = new QualeTorAlarmStore.Record("a", 1, "Up", EIGHT, "classic");
        assertTrue(advance(context(), current, next));
        assertEquals(EIGHT, find(context(), "a").wakeTime);
        // After the first swap, current no longer matches the stored record, so the same call
        // fails.
        assertFalse(advance(context(), current, next));

        remove(context(), "a");
        // With the alarm removed there is nothing to replace, so even the last stored record
        // cannot be advanced.
        assertFalse(advance(context(), next, current));
    }
}
