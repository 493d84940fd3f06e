/*
 * Checks the start sequence, main-menu movement and drawing, the scrolling text panels, the sound
 * toggle, an empty high-score table, and exit. Each test presses keys and inspects screenshots of
 * the 240 px wide screen. Phone.states holds [state, time] pairs recorded as the screen changes,
 * and stateIndex uses it to check the order in which screens appeared.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenuTest {
    /**
     * Returns the first recorded index of the state, or -1 if it never appeared, so comparing
     * indices checks the order of screens.
     */
    private static int stateIndex(int state) {
        for (int i = 0; i < Phone.states.size(); ++i) {
            if (Phone.states.get(i)[0] == state) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void job01StartGoesFromLoadingThroughLogoAndSplashToTheMenu() throws Exception {
        GameCanvas2 canvas = Phone.start();
        Phone.waitFor("the splash", () -> stateIndex(99) >= 0);
        // The second element is the time in ms, comparable with System.currentTimeMillis.
        long splashAt = Phone.states.get(stateIndex(99))[1];
        // States 111 and 112 must both appear, in that order, before the splash state 99.
        assertTrue(stateIndex(111) >= 0 && stateIndex(111) < stateIndex(112) && stateIndex(112) < stateIndex(99));
        // Sleeps until 2 s after the splash appeared; a press then must still leave the state at
        // 99.
        Phone.sleep(2000 - (System.currentTimeMillis() - splashAt));
        Phone.press(53);
        assertEquals("keys are locked 2 s after the splash appears", 99, canvas.screenState);
        // Keeps pressing every 20 ms or so until the state leaves 99; the elapsed time must land
        // in [2500, 3500) ms.
        while (canvas.screenState == 99) {
            Phone.press(54);
            Phone.sleep(20);
        }
        long unlockedAfter = System.currentTimeMillis() - splashAt;
        assertTrue("unlocked after " + unlockedAfter + " ms", unlockedAfter >= 2500 && unlockedAfter < 3500);
        assertEquals(0, canvas.screenState);
    }

    /** The main menu row i, drawn at y 88 + 22 i, as the first and last x of its colour. */
    private static int[] row(int[] pixels, int i, int rgb) {
        // Samples 5 px below the row's top, e.g. row 2 at y 88 + 44 + 5 = 137.
        return Phone.span(pixels, 88 + 22 * i + 5, rgb);
    }

    @Test
    public void job02MenuMovesWithWrapAndDrawsTheHighlightedLabelInRed() throws Exception {
        GameCanvas2 canvas = Phone.menu();
        // From row 0, 50 wraps up to row 6 and -2 wraps back down to 0; -3 and 54 repeat the same
        // wrap.
        Phone.press(50);
        assertEquals(6, canvas.screenState);
        Phone.press(-2);
        assertEquals(0, canvas.screenState);
        Phone.press(-3);
        assertEquals(6, canvas.screenState);
        Phone.press(54);
        assertEquals(0, canvas.screenState);
        // Moves from row 0 to row 1, which the loop below expects to be drawn in red.
        Phone.press(56);
        int[] pixels = Phone.shot();
        for (int i = 0; i < 7; ++i) {
            int[] red = row(pixels, i, Phone.RED);
            int[] white = row(pixels, i, Phone.WHITE);
            int[] drawn = i == 1 ? red : white;
            // The highlighted row must have no white pixels, and every other row no red ones.
            assertNull(i == 1 ? white : red);
            // Spans hold the first and last x inclusive, so a label's span is its width minus one.
            assertEquals(MenuLabels.mainLabels[i], Phone.width(MenuLabels.mainLabels[i]) - 1, drawn[1] - drawn[0]);
            // Labels are centred: a label 100 px wide would start at x (240 - 100) / 2 = 70.
            assertEquals((240 - BitmapFont.textWidth(MenuLabels.mainLabels[i])) / 2, drawn[0]);
        }
    }

    /** The text panel's row i, 12 px apart below the title, as the span of its white cells. */
    private static int[] textRow(int[] pixels, int i) {
        return Phone.span(pixels, 109 + 12 * i + 5, Phone.WHITE);
    }

    /** Opens the menu row's text, scrolls it down with 8 and up with 2, and selects back to the row. */
    private static void scrollsAndReturns(int row, int textState) throws Exception {
        GameCanvas2 canvas = Phone.menu();
        Phone.choose(row);
        assertEquals(textState, canvas.screenState);
        int[] before = Phone.shot();
        Phone.press(56);
        int[] scrolled = Phone.shot();
        // Pressing 8 scrolls by exactly one line, so the old second row becomes the new top row;
        // pressing 2 then restores the original top row.
        assertArrayEquals(textRow(before, 1), textRow(scrolled, 0));
        Phone.press(50);
        assertArrayEquals(textRow(before, 0), textRow(Phone.shot(), 0));
        Phone.press(53);
        // Selecting returns to the menu state whose number equals the row it came from.
        assertEquals(row, canvas.screenState);
    }

    @Test
    public void job03InstructionsScrollWithTwoAndEightAndSelectReturns() throws Exception {
        scrollsAndReturns(1, 23);
    }

    @Test
    public void job04SoundRowTogglesTheMusicAndItsLabel() throws Exception {
        GameCanvas2 canvas = Phone.menu();
        // The private static musicPlayer is read by reflection; it is already started when the
        // menu shows.
        javax.microedition.media.Player player = (javax.microedition.media.Player) Phone.field(GMIDlet.class, "musicPlayer");
        assertEquals(javax.microedition.media.Player.STARTED, player.getState());
        Phone.choose(2);
        assertFalse(canvas.soundEnabled);
        assertNotEquals(javax.microedition.media.Player.STARTED, player.getState());
        int[] label = row(Phone.shot(), 2, Phone.RED);
        // With sound off, row 2 is drawn with the width of the in-game label at index 2.
        assertEquals(Phone.width(MenuLabels.inGameLabels[2]) - 1, label[1] - label[0]);
        Phone.press(53);
        assertTrue(canvas.soundEnabled);
        // Turning sound back on restarts the same player object rather than creating a new one.
        assertSame(player, Phone.field(GMIDlet.class, "musicPlayer"));
        assertEquals(javax.microedition.media.Player.STARTED, player.getState());
    }

    @Test
    public void job05HighScoresSayEmptyOnAFreshStore() throws Exception {
        GameCanvas2 canvas = Phone.menu();
        Phone.choose(3);
        assertEquals(22, canvas.screenState);
        // On a fresh store, the table shows one line at y 165 with the width of "EMPTY".
        int[] empty = Phone.span(Phone.shot(), 165, Phone.WHITE);
        assertEquals(Phone.width("EMPTY") - 1, empty[1] - empty[0]);
        Phone.press(53);
        assertEquals(3, canvas.screenState);
    }

    @Test
    public void job07AboutScrollsAndSelectReturns() throws Exception {
        scrollsAndReturns(5, 24);
    }

    @Test
    public void job08ExitEndsTheMidlet() throws Exception {
        GameCanvas2 canvas = Phone.menu();
        assertNotNull(org.microemu.MIDletBridge.getMIDletContext(canvas.midlet));
        Phone.choose(6);
        // The MIDlet context stays non-null while the MIDlet runs and becomes null once exit ends
        // it.
        Phone.waitFor("the MIDlet to end", () -> org.microemu.MIDletBridge.getMIDletContext(canvas.midlet) == null);
    }
}
