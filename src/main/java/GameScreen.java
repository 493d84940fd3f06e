import javax.microedition.lcdui.Graphics;

/**
 * The base of a screen that RaceScene drives: it is set up, entered, reset, fed keys and ticks,
 * and painted onto the menu canvas, whose size it reports.
 */
public abstract class GameScreen {
    public abstract void onEnter();

    public abstract void setup(Object data) throws Exception;

    public abstract void onKeyPressed(int keyCode, int action);

    public abstract void onKeyReleased(int keyCode, int action);

    public abstract void updateGame(int movement, int clock);

    public abstract void paint(Graphics g);

    public abstract boolean isFinished();

    /** Hooks that a screen extends; the base holds no state of its own to prepare or clear. */
    public void init() {
    }

    public void reset() {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public int getScreenWidth() {
        return GMIDlet.canvas.getScreenWidth();
    }

    public int getScreenHeight() {
        return GMIDlet.canvas.getScreenHeight();
    }
}
