/*
 * Builds a GameCanvas text panel over the started game canvas and checks how it lays out text.
 * wrapLines must break at spaces to fit the screen width, break at each "\n" (keeping empty lines
 * and dropping trailing spaces), and split a word longer than a line after 38 characters. Painting
 * into an offscreen 240x320 image checks that scrolling moves one line and stops at both ends of
 * the text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TextPanelTest {
    private static GameCanvas panel(String text) throws Exception {
        GameCanvas2 canvas = Phone.start();
        // The canvas's first paint lays out the title, below which the panel draws.
        Phone.waitFor("the fonts and the first paint", () -> canvas.dialogFont != null && GameCanvas2.titleY == 320 * 2 / 7);
        return new GameCanvas(canvas, canvas.dialogFont, text);
    }

    @Test
    public void wrapsAtSpacesToTheScreenWidthAndAtEachLineBreak() throws Exception {
        String words = "Press 4 & 6 on your mobile keypad to control your race car and keep 2 pressed";
        assertArrayEquals(new String[] { "Press 4 & 6 on your mobile keypad to", "control your race car and keep 2", "pressed" },
                panel(words).wrapLines());
        assertArrayEquals(new String[] { "Get hooked!", "-----", "", "Credits:", "Porting House:", "Designed" },
                panel("Get hooked! \n-----\n\nCredits:\nPorting House: \nDesigned").wrapLines());
        String longWord = "www.a-very-long-address-that-fills-more-than-a-line.example";
        assertArrayEquals(new String[] { longWord.substring(0, 38), longWord.substring(38) }, panel(longWord).wrapLines());
    }

    @Test
    public void scrollsOneLineAtATimeWithinTheText() throws Exception {
        GameCanvas panel = panel("ONE\nTWO\nTHREE");
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        int[] pixels = new int[240 * 320];
        // Trace: scrolling up at the top stays on ONE, then down gives TWO and THREE, a further
        // down stays on THREE, and up returns TWO.
        String[] expected = { "ONE", "TWO", "THREE", "THREE", "TWO" };
        Runnable[] moves = { panel::scrollUp, panel::scrollDown, panel::scrollDown, panel::scrollDown, panel::scrollUp };
        for (int i = 0; i < moves.length; ++i) {
            moves[i].run();
            javax.microedition.lcdui.Graphics g = image.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            panel.paint(g);
            image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
            // The top text line sits 18 px below titleY; the extra 5 samples inside the glyphs.
            int[] top = Phone.span(pixels, GameCanvas2.titleY + 18 + 5, Phone.WHITE);
            assertEquals("after move " + i, Phone.width(expected[i]) - 1, top[1] - top[0]);
        }
    }
}
