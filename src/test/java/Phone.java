import java.util.Vector;

/**
 * Starts the game in MicroEmulator, headless, in this JVM, as the README's headless start does,
 * and drives its canvas with key codes.
 */
public final class Phone {
    /** Every screen state the canvas passed through, with the time it was first seen. */
    public static final Vector<long[]> states = new Vector<long[]>();

    public static synchronized GameCanvas2 start() throws Exception {
        if (GMIDlet.canvas != null) {
            return GMIDlet.canvas;
        }
        Thread poller = new Thread(() -> {
            int last = -1;
            while (true) {
                GameCanvas2 canvas = GMIDlet.canvas;
                if (canvas != null && canvas.screenState != last) {
                    last = canvas.screenState;
                    states.add(new long[] { last, System.currentTimeMillis() });
                }
                sleep(5);
            }
        });
        poller.setDaemon(true);
        poller.start();
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                "--propertiesjad", "game.jad", "--resizableDevice", "240", "320", "GMIDlet" });
        waitFor("the canvas", () -> GMIDlet.canvas != null);
        return GMIDlet.canvas;
    }

    /** Starts the game and brings it to the main menu, pressing a key until the splash gives way. */
    public static GameCanvas2 menu() throws Exception {
        GameCanvas2 canvas = start();
        waitFor("the splash", () -> canvas.screenState == 99 || canvas.screenState <= 6);
        for (int i = 0; i < 100 && canvas.screenState == 99; ++i) {
            press(53);
            sleep(100);
        }
        waitFor("the main menu", () -> canvas.screenState >= 0 && canvas.screenState <= 6);
        return canvas;
    }

    public static void press(int keyCode) {
        GMIDlet.canvas.keyPressed(keyCode);
        GMIDlet.canvas.keyReleased(keyCode);
    }

    /** Opens the in-race options with the right soft key and selects the given row. */
    public static void option(int row) {
        press(-7);
        for (int i = 0; i < row; ++i) {
            press(56);
        }
        press(53);
    }

    /** Moves the main menu's highlight down from row 0 to the given row and selects it. */
    public static void choose(int row) {
        for (int i = 0; i < 7 && GMIDlet.canvas.screenState != 0; ++i) {
            press(50);
        }
        for (int i = 0; i < row; ++i) {
            press(56);
        }
        press(53);
    }

    /** Reads a field that the class keeps to itself. */
    public static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = (owner instanceof Class ? (Class<?>) owner : owner.getClass()).getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    public static int number(Object owner, String name) throws Exception {
        return ((Integer) field(owner, name)).intValue();
    }

    /** Hides the game behind another screen and shows it again, as an incoming call does. */
    public static void hideAndShow() throws Exception {
        javax.microedition.lcdui.Form call = new javax.microedition.lcdui.Form("Call");
        GMIDlet.display.setCurrent(call);
        waitFor("the game to hide", () -> !GMIDlet.canvas.isShown());
        GMIDlet.display.setCurrent(GMIDlet.canvas);
        waitFor("the game to show", () -> GMIDlet.canvas.isShown() && GMIDlet.canvas.screenState != 10);
    }

    /** Starts a race on the given track from the main menu and waits for its first frame. */
    public static RaceScene race(int track) throws Exception {
        GameCanvas2 canvas = GMIDlet.canvas;
        choose(0);
        for (int i = 0; i < 3 && canvas.selectedTrack != track; ++i) {
            press(54);
        }
        press(53);
        waitFor("the race", () -> canvas.screenState == 10 && canvas.raceActive);
        return canvas.raceScene;
    }

    /**
     * Stops the scene's own clock and ticks its RaceScreen with a clock of the test's, 40 ms a
     * tick, until the condition holds or the ticks run out. Returns the clock.
     */
    public static int drive(RaceScene scene, int clock, int ticks, Condition until) throws Exception {
        scene.release();
        sleep(100);
        for (int i = 0; i < ticks && !until.holds(); ++i) {
            clock += 40;
            scene.screen.updateGame(0, clock);
        }
        return clock;
    }

    /** Paints the canvas as the phone would and returns its 240x320 pixels. */
    public static int[] shot() {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(240, 320);
        GMIDlet.canvas.paint(image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }

    /** The first and last x of the given colour on row y, or null when the row lacks it. */
    public static int[] span(int[] pixels, int y, int rgb) {
        int first = -1;
        int last = -1;
        for (int x = 0; x < 240; ++x) {
            if ((pixels[y * 240 + x] & 0xFFFFFF) == rgb) {
                last = x;
                first = first == -1 ? x : first;
            }
        }
        return first == -1 ? null : new int[] { first, last };
    }

    public static final int RED = 0xDC1E1E;
    public static final int WHITE = 0xFFFFFF;

    /** The width that a label's cells take on a row, from its first to its last glyph. */
    public static int width(String label) {
        return label.trim().length() * 6;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(10);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        }
        catch (InterruptedException e) {
        }
    }
}
