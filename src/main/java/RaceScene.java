import javax.microedition.lcdui.Graphics;

/**
 * Drives one race: it builds the RaceScreen for the chosen track, ticks it on its own thread and
 * passes the canvas's paint and keys to it.
 */
public final class RaceScene implements Runnable {
    // RaceScreen ignores ticks that come sooner than its 40 ms frame gap.
    private static final int FRAME_GAP = 40;
    public boolean resultSubmitted = false;
    private GameCanvas2 canvas;
    RaceScreen screen;
    private volatile boolean running = false;

    public RaceScene(GMIDlet midlet, GameCanvas2 canvas) {
        this.canvas = canvas;
    }

    public final void start() {
        this.screen = new RaceScreen();
        this.screen.trackType = this.canvas.selectedTrack;
        try {
            this.screen.setup(new GameConfig());
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        this.screen.onEnter();
        this.screen.reset();
        this.running = true;
        new Thread(this).start();
    }

    /**
     * Ticks with the milliseconds since the start, each at least a frame gap after the last,
     * and skips ticks while the game is paused.
     */
    public final void run() {
        long begin = System.currentTimeMillis();
        while (this.running && !this.resultSubmitted && !this.screen.isFinished()) {
            try {
                Thread.sleep(FRAME_GAP);
            }
            catch (InterruptedException e) {
            }
            if (this.running && !this.canvas.gamePaused) {
                this.screen.updateGame(0, (int) (System.currentTimeMillis() - begin));
                this.canvas.repaint();
            }
        }
    }

    public final void paint(Graphics g) {
        this.screen.paint(g);
    }

    /** The right soft key opens the in-race options; every other key goes to the race. */
    public final void onKeyPressed(int keyCode) {
        if (keyCode == -7) {
            this.canvas.showOptions();
            return;
        }
        this.screen.onKeyPressed(keyCode, this.canvas.getGameAction(keyCode));
    }

    public final void onKeyReleased(int keyCode) {
        this.screen.onKeyReleased(keyCode, this.canvas.getGameAction(keyCode));
    }

    public final void onKeyRepeated(int keyCode) {
        this.onKeyPressed(keyCode);
    }

    public final int getScore() {
        return Integer.parseInt(this.screen.scoreText);
    }

    public final void release() {
        this.running = false;
    }
}
