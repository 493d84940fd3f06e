import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenuTest {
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
        long splashAt = Phone.states.get(stateIndex(99))[1];
        assertTrue(stateIndex(111) >= 0 && stateIndex(111) < stateIndex(112) && stateIndex(112) < stateIndex(99));
        Phone.sleep(2000 - (System.currentTimeMillis() - splashAt));
        Phone.press(53);
        assertEquals("keys are locked 2 s after the splash appears", 99, canvas.screenState);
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
        return Phone.span(pixels, 88 + 22 * i + 5, rgb);
    }

    @Test
    public void job02MenuMovesWithWrapAndDrawsTheHighlightedLabelInRed() throws Exception {
        GameCanvas2 canvas = Phone.menu();
        Phone.press(50);
        assertEquals(6, canvas.screenState);
        Phone.press(-2);
        assertEquals(0, canvas.screenState);
        Phone.press(-3);
        assertEquals(6, canvas.screenState);
        Phone.press(54);
        assertEquals(0, canvas.screenState);
        Phone.press(56);
        int[] pixels = Phone.shot();
        for (int i = 0; i < 7; ++i) {
            int[] red = row(pixels, i, Phone.RED);
            int[] white = row(pixels, i, Phone.WHITE);
            int[] drawn = i == 1 ? red : white;
            assertNull(i == 1 ? white : red);
            assertEquals(MenuLabels.mainLabels[i], Phone.width(MenuLabels.mainLabels[i]) - 1, drawn[1] - drawn[0]);
            assertEquals((240 - BitmapFont.textWidth(MenuLabels.mainLabels[i])) / 2, drawn[0]);
        }
    }
}
