/*
 * Drives the game through the Phone helper to check the local high-score table, the global
 * scorecard fetched over HTTP, and score submission from a paused race. The tests share state:
 * job06 starts the score server process held in the static field and posts an ANN row. job14
 * relies on that process and row still being there, then stops the server itself. stopServer runs
 * after the class in case the process is still set.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order runs job05, job06 and job14, then the rule test, since "rule" sorts after "job";
 * job14 depends on what job06 left behind.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScoresTest {
    private static Process server;

    /** Starts the score-server stand-in on the port that game.jad names, as the README does. */
    private static void startServer() throws Exception {
        // Runs the server source file with this test's own JVM on port 18080, with stderr merged
        // into stdout so one stream carries everything it prints.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java", "18080")
                .redirectErrorStream(true).start();
        // Blocks until the server prints its first line, which it does only after start(), so the
        // requests below do not race its bind.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        if (server != null) {
            server.destroy();
            // Waits for the process to exit so the port is free before anything else runs.
            server.waitFor();
        }
    }

    /** Finishes a race on the track with the accelerator held, and stores its high score. */
    private static void finishRace(int track) throws Exception {
        GameCanvas2 canvas = GMIDlet.canvas;
        RaceScene scene = Phone.race(track);
        canvas.keyPressed(50);
        // Holds the accelerator while driving from tick 0 for up to 100000 ticks, stopping as soon
        // as the screen state reaches 14.
        Phone.drive(scene, 0, 100000, () -> canvas.screenState == 14);
        canvas.keyReleased(50);
        // As the rule test shows, pressing 53 at state 14 stores the score; the next two presses
        // move on from there.
        Phone.press(53);
        Phone.press(53);
        Phone.press(-7);
    }

    /** Races a while on track 0, hides the game and takes the paused race to submission (27). */
    private static int pausedRaceToSubmission(int ticks) throws Exception {
        GameCanvas2 canvas = GMIDlet.canvas;
        RaceScene scene = Phone.race(0);
        canvas.keyPressed(50);
        // The predicate never stops the drive, so all ticks run; job14 relies on 300 ticks scoring
        // more than 100.
        Phone.drive(scene, 0, ticks, () -> false);
        canvas.keyReleased(50);
        // Hiding and showing the game pauses the race, and row 6 of the menu that follows must
        // lead to state 27.
        Phone.hideAndShow();
        Phone.choose(6);
        assertEquals(27, canvas.screenState);
        return canvas.score;
    }

    private static void submitName(String name) throws Exception {
        NameForm form = GMIDlet.canvas.midlet.nameForm;
        form.nameBox.setString(name);
        // Fires the form's okCommand, read by reflection, as if the user had confirmed the name.
        form.commandAction((javax.microedition.lcdui.Command) Phone.field(form, "okCommand"), form);
    }

    private static ScoreCanvas shownList() throws Exception {
        ScoreCanvas scores = GMIDlet.canvas.midlet.scoreCanvas;
        // The list is ready once it is on screen and no longer shows the loading text; message is
        // then null on success or an error text.
        Phone.waitFor("the list", () -> GMIDlet.display.getCurrent() == scores && !"PLEASE WAIT...".equals(scores.message));
        return scores;
    }

    @Test
    public void job05HighScoreTableListsFinishedRacesBestFirst() throws Exception {
        GameCanvas2 canvas = Phone.menu();
        finishRace(0);
        finishRace(1);
        String[][] rows = new ScoreStore().load();
        assertEquals(2, rows.length);
        // Stored rows come back in ascending score order, as the rule test's rows also show.
        assertTrue(Integer.parseInt(rows[0][1]) < Integer.parseInt(rows[1][1]));
        Phone.choose(3);
        assertEquals(22, canvas.screenState);
        // The phone paints this screen too, and a load that meets the phone's own shows EMPTY.
        int[][] shot = new int[1][];
        // Takes a fresh screenshot on each poll and keeps it in shot[0], a one-slot array the
        // lambda can assign, until the first row at y 141 has white pixels.
        Phone.waitFor("the table", () -> Phone.span(shot[0] = Phone.shot(), 136 + 5, Phone.WHITE) != null);
        int[] pixels = shot[0];
        int[] best = Phone.span(pixels, 136 + 5, Phone.WHITE);
        // The first row's white span runs from x 36 to x 209 on the 240 px screen.
        assertEquals(240 - 30 - 1, best[1]);
        assertEquals(6 * 6, best[0]);
        // Rows are 15 px apart, so the two stored scores light y 141 and 156 but not 171.
        assertNotNull(Phone.span(pixels, 151 + 5, Phone.WHITE));
        assertNull(Phone.span(pixels, 166 + 5, Phone.WHITE));
        Phone.press(53);
        assertEquals(3, canvas.screenState);
    }

    @Test
    public void job06GlobalScorecardFetchesTheListFromTheServer() throws Exception {
        startServer();
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost:18080/scores").openConnection();
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            // Posts one row directly so the list has a known entry; the game shows it as rank,
            // name and score, here "1 ANN 1".
            out.write("ANN\n1".getBytes("UTF-8"));
        }
        assertEquals(200, post.getResponseCode());
        GameCanvas2 canvas = Phone.menu();
        Phone.choose(4);
        assertEquals(26, canvas.screenState);
        Phone.press(-7);
        assertEquals(4, canvas.screenState);
        Phone.press(53);
        Phone.press(53);
        ScoreCanvas scores = shownList();
        // A null message means the fetch succeeded.
        assertNull(scores.message);
        assertEquals("1 ANN 1", scores.rows[0]);
        scores.keyPressed(-7);
        Phone.waitFor("the game", () -> GMIDlet.display.getCurrent() == canvas);
        assertEquals(26, canvas.screenState);
        Phone.press(-7);
    }

    @Test
    public void job14SubmissionSendsTheNamedScoreAndShowsTheGlobalList() throws Exception {
        GameCanvas2 canvas = Phone.menu();
        int first = pausedRaceToSubmission(100);
        Phone.press(53);
        Phone.waitFor("the name form", () -> GMIDlet.display.getCurrent() == canvas.midlet.nameForm);
        assertEquals("PLAYER", canvas.midlet.nameForm.nameBox.getString());
        submitName("BOB");
        ScoreCanvas scores = shownList();
        assertEquals("BOB", canvas.playerName);
        scores.keyPressed(-7);
        assertEquals(0, canvas.screenState);
        int second = pausedRaceToSubmission(300);
        // The longer drive from job14 must give the higher score so the ranked order below is
        // predictable.
        assertTrue(second > first);
        Phone.press(53);
        assertEquals("BOB", canvas.midlet.nameForm.nameBox.getString());
        submitName("CAT");
        scores = shownList();
        // The server sorts by descending score, so CAT's larger score ranks above BOB's, and
        // job06's ANN 1 comes last.
        assertArrayEquals(new String[] { "1 CAT " + second, "2 BOB " + first, "3 ANN 1" }, scores.rows);
        scores.keyPressed(-7);
        // Stopping the server mid-test makes the next fetch fail.
        stopServer();
        Phone.choose(4);
        Phone.press(53);
        assertEquals("COULD NOT CONNECT", shownList().message);
        scores.keyPressed(-7);
        Phone.waitFor("the game", () -> GMIDlet.display.getCurrent() == canvas);
        Phone.press(-7);
    }

    @Test
    public void ruleFullTableKeepsFiveAndReplacesTheLowest() throws Exception {
        GameCanvas2 canvas = Phone.menu();
        // Trace: after 900001 to 900005 fill the table, 5 replaces 900001, then 900006 replaces 5,
        // leaving 900002 to 900006.
        for (int score : new int[] { 900001, 900002, 900003, 900004, 900005, 5, 900006 }) {
            canvas.score = score;
            // Forcing state 14 and a score stores an entry without racing.
            canvas.screenState = 14;
            Phone.press(53);
        }
        String[][] rows = new ScoreStore().load();
        assertEquals(5, rows.length);
        for (int i = 0; i < 5; ++i) {
            assertEquals(String.valueOf(900002 + i), rows[i][1]);
        }
    }
}
