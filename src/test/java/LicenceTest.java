import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Started by class name, the suite carries no MIDlet-1 attribute, and the licence check closes the game at once. */
public class LicenceTest {

    @Test
    public void aSuiteWhoseMidletAttributeDiffersIsDestroyedAtStart() {
        // A class name rather than a jar, so start loads it from target/classes.
        Phone.start("Main");
        // The game had started: its canvas armed the licence timer, which is still waiting.
        boolean timerArmed = false;
        // A thread with an ExitTimer frame shows the canvas had armed the timer.
        for (Iterator i = Thread.getAllStackTraces().values().iterator(); i.hasNext();) {
            StackTraceElement[] stack = (StackTraceElement[]) i.next();
            for (int j = 0; j < stack.length; j++) {
                timerArmed |= stack[j].getClassName().equals("ExitTimer");
            }
        }
        assertTrue(timerArmed);
        // ...and the check destroyed it at once.
        assertNull(MIDletBridge.getCurrentMIDlet());
    }
}
