/*
 * Fetches the global score list over HTTP and shows it on its own full-screen canvas. refresh()
 * sets the wait message and starts run() on a new thread. run() optionally posts the player's name
 * and score, reads the whole reply, and turns each tab-split line into a ranked row. It then
 * repaints. paint() draws the title, any message, the rows and a BACK label. The right soft key
 * returns to the game.
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The global scorecard. State 10 fetches the list from the score server named by the JAD
 * property Score-Server-URL; state 11 first sends the name form's name with the canvas's score.
 * The server answers with one "name TAB score" line a row, best first.
 */
public final class ScoreCanvas extends Canvas implements Runnable {
    /**
     * 10 only fetches; 11 posts first, and NameForm sets it just before calling refresh(), so
     * run() reads the value set for that request.
     */
    public int state = 10;
    /**
     * Drawn centred over the list when not null; run() clears it once rows arrive.
     */
    public String message = null;
    public String[] rows = new String[0];
    private GMIDlet midlet;

    public ScoreCanvas(GMIDlet midlet) {
        this.setFullScreenMode(true);
        this.midlet = midlet;
    }

    /** Shows the wait message and fetches, or sends and fetches, on a thread of its own. */
    public final void refresh() {
        // Emptying rows here keeps an earlier list from showing under the wait message while the
        // new request runs.
        this.message = "PLEASE WAIT...";
        this.rows = new String[0];
        this.repaint();
        // The connection blocks, so it runs off the caller's thread; run() repaints when done.
        new Thread(this).start();
    }

    public final void run() {
        HttpConnection connection = null;
        try {
            connection = (HttpConnection) Connector.open(this.midlet.getAppProperty("Score-Server-URL"));
            if (this.state == 11) {
                connection.setRequestMethod(HttpConnection.POST);
                OutputStream out = connection.openOutputStream();
                // The posted body is the name, a newline, then the score, as UTF-8.
                out.write((this.midlet.nameForm.playerName + "\n" + GMIDlet.canvas.score).getBytes("UTF-8"));
                out.close();
            }
            InputStream in = connection.openInputStream();
            StringBuffer body = new StringBuffer();
            byte[] buffer = new byte[256];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                body.append(new String(buffer, 0, n, "UTF-8"));
            }
            in.close();
            Vector lines = new Vector();
            String text = body.toString();
            // Each pass takes the text up to the next '\n', or to the end for a last line without
            // one.
            for (int start = 0, end; start < text.length(); start = end + 1) {
                end = text.indexOf('\n', start);
                if (end == -1) {
                    end = text.length();
                }
                int tab = text.indexOf('\t', start);
                // A tab found past the line's end belongs to a later line, so the line is skipped
                // and takes no rank number, because the rank is lines.size() + 1. Example:
                // "ann\t500\nbob\t300" gives "1 ann 500" and "2 bob 300".
                if (tab != -1 && tab < end) {
                    lines.addElement((lines.size() + 1) + " " + text.substring(start, tab) + " " + text.substring(tab + 1, end));
                }
            }
            String[] list = new String[lines.size()];
            lines.copyInto(list);
            this.rows = list;
            this.message = list.length == 0 ? "NO SCORES YET" : null;
        }
        catch (Exception e) {
            // On any failure rows stay empty, as refresh() left them, so only this message shows.
            this.message = "COULD NOT CONNECT";
        }
        finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            }
            catch (Exception e) {
            }
        }
        this.repaint();
    }

    public final void paint(Graphics g) {
        GameCanvas2 canvas = GMIDlet.canvas;
        g.setClip(0, 0, this.getWidth(), this.getHeight());
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
        // Centring uses 6 px cells: the 16 characters take 96 px, so on a 240 px screen x is (240
        // - 96) / 2 = 72.
        canvas.drawText(2, g, "GLOBAL SCORECARD", (this.getWidth() - BitmapFont.textWidth("GLOBAL SCORECARD")) / 2, 30);
        if (this.message != null) {
            canvas.drawText(4, g, this.message, (this.getWidth() - BitmapFont.textWidth(this.message)) / 2, this.getHeight() / 2);
        }
        for (int i = 0; i < this.rows.length; ++i) {
            // The best row is drawn with 5 instead of 4. Rows start at y 60, one line height plus
            // 5 px apart.
            canvas.drawText(i == 0 ? 5 : 4, g, this.rows[i], canvas.dialogFont.charWidth * 2, 60 + (canvas.dialogFont.lineHeight + 5) * i);
        }
        canvas.drawText(4, g, "BACK", this.getWidth() - BitmapFont.textWidth("BACK") - 6, this.getHeight() - canvas.dialogFont.getHeight());
    }

    /** Back returns to the game; after a submission, to its main menu. */
    protected final void keyPressed(int keyCode) {
        // Only the right soft key acts. After a submission the canvas is first put back to its
        // main menu, state 0.
        if (keyCode == -7) {
            if (this.state == 11) {
                GMIDlet.canvas.screenState = 0;
            }
            GMIDlet.display.setCurrent(GMIDlet.canvas);
        }
    }
}
