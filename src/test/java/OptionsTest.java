/*
 * Drives the in-race options menu, state 116, from a live race. It checks that opening the menu
 * stops the race and that the highlight wraps both ways. Each row then resumes, picks a new track,
 * goes to the main menu, or ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void job12RightSoftKeyOpensTheOptionsAndEachRowActs() throws Exception {
        GameCanvas2 canvas = Phone.menu();
        Phone.race(0);
        Phone.press(-7);
        assertEquals(116, canvas.screenState);
        assertFalse(canvas.raceActive);
        // Key 50 moves up from row 0 and wraps to the last of the four option rows; key 56 wraps
        // back.
        Phone.press(50);
        assertEquals(3, canvas.menuIndex);
        Phone.press(56);
        assertEquals(0, canvas.menuIndex);
        Phone.press(53);
        assertEquals(10, canvas.screenState);
        assertTrue(canvas.raceActive);
        Phone.option(1);
        assertEquals(21, canvas.screenState);
        assertNull(canvas.raceScene);
        // Leaves the track choice, state 21, for the main menu so that the next race() can start.
        Phone.press(-7);
        Phone.race(0);
        Phone.option(2);
        assertEquals(0, canvas.screenState);
        assertNull(canvas.raceScene);
        Phone.race(0);
        Phone.press(-7);
        // Row 3 is EXIT; the wait ends once the emulator no longer knows the MIDlet.
        Phone.press(50);
        Phone.press(53);
        Phone.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getMIDletContext(canvas.midlet) == null);
    }
}
