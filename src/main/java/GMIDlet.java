import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts. It builds the menu canvas, the score canvas and the name form, and
 * plays the looping music.
 */
public class GMIDlet extends MIDlet {
    public static GameCanvas2 canvas = null;
    public static Display display = null;
    public static Graphics currentGraphics = null;
    private static Player musicPlayer = null;
    public ScoreCanvas scoreCanvas = null;
    public NameForm nameForm = null;

    /**
     * The first start builds the game; a later one, after a pause, shows the canvas again.
     */
    protected void startApp() {
        if (this.scoreCanvas == null) {
            GMIDlet.display = Display.getDisplay(this);
            GMIDlet.canvas = new GameCanvas2(this);
            GMIDlet.canvas.initLayout();
            new Thread(GMIDlet.canvas).start();
            this.scoreCanvas = new ScoreCanvas(this);
            this.nameForm = new NameForm(this);
        }
        GMIDlet.display.setCurrent(GMIDlet.canvas);
    }

    protected void pauseApp() {
        GMIDlet.stopMusic();
    }

    protected void destroyApp(boolean unconditional) {
        GMIDlet.stopMusic();
    }

    /**
     * Starts the music, looping forever. While it plays, a second call starts no second player.
     */
    public static synchronized void playMusic() {
        try {
            if (GMIDlet.musicPlayer == null) {
                InputStream in = GMIDlet.class.getResourceAsStream("/music.mid");
                GMIDlet.musicPlayer = Manager.createPlayer(in, "audio/midi");
                GMIDlet.musicPlayer.setLoopCount(-1);
            }
            if (GMIDlet.musicPlayer.getState() != Player.STARTED) {
                GMIDlet.musicPlayer.start();
            }
        }
        catch (Exception e) {
            System.out.println("Music unavailable: " + e);
        }
    }

    public static synchronized void stopMusic() {
        try {
            if (GMIDlet.musicPlayer != null) {
                GMIDlet.musicPlayer.stop();
            }
        }
        catch (Exception e) {
            System.out.println("Music unavailable: " + e);
        }
    }
}
