/*
 * Plays races through the emulated phone and checks the track choice, driving, the HUD, finishing,
 * pausing on hide, ranking and lap counting. Every test shares the one running game that
 * Phone.start() returns. The tests drive a race's RaceScreen with their own clock after stopping
 * its thread, so each tick is repeatable. They also set private fields by reflection to put a race
 * in a chosen state.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The shared game carries its state from test to test, so name order fixes the sequence; the job
 * tests run before the rule tests.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    /**
     * The mask drops the alpha byte that getRGB returns.
     */
    private static int pixel(int[] pixels, int x, int y) {
        return pixels[y * 240 + x] & 0xFFFFFF;
    }

    @Test
    public void job09NewRaceStartsOnTheChosenTrackWithItsSceneryAndGrid() throws Exception {
        GameCanvas2 canvas = Phone.menu();
        Phone.choose(0);
        assertEquals(21, canvas.screenState);
        // Key 52 steps the selection back from 0 and wraps to 2; key 54 steps forward and wraps to
        // 0.
        Phone.press(52);
        assertEquals(2, canvas.selectedTrack);
        Phone.press(54);
        assertEquals(0, canvas.selectedTrack);
        Phone.press(-7);
        assertEquals(0, canvas.screenState);
        int[] scenery = { 0x5A6E5A, 0x9696A0, 0x28283C };
        int[] firstRival = { 2800, 2100, 1900 };
        for (int track = 0; track < 3; ++track) {
            RaceScene scene = Phone.race(track);
            assertEquals(track, scene.screen.trackType);
            assertEquals(firstRival[track], ((int[]) Phone.field(scene.screen, "rivalDist"))[0]);
            final int colour = scenery[track];
            // Painting also happens on the game's own threads, so the test polls screenshots until
            // the scenery pixel shows.
            Phone.waitFor("the scenery of track " + track, () -> pixel(Phone.shot(), 5, 200) == colour);
            Phone.option(1);
            assertEquals(21, canvas.screenState);
            Phone.press(-7);
        }
    }

    @Test
    public void job10RacingAcceleratesBrakesSteersAndShowsTheHud() throws Exception {
        GameCanvas2 canvas = Phone.menu();
        RaceScene scene = Phone.race(1);
        RaceScreen screen = scene.screen;
        canvas.keyPressed(50);
        // The accelerator is held from the grid, yet the speed must stay 0 until raceState reaches
        // 3.
        int clock = Phone.drive(scene, 0, 200, () -> Phone.number(screen, "raceState") == 3);
        assertEquals("the car waits for the lights", 0, Phone.number(screen, "speed"));
        int rival = ((int[]) Phone.field(screen, "rivalDist"))[0];
        clock = Phone.drive(scene, clock, 60, () -> false);
        int speed = Phone.number(screen, "speed");
        assertTrue(speed > 10);
        assertTrue(scene.getScore() > 0);
        assertTrue(((int[]) Phone.field(screen, "rivalDist"))[0] > rival);
        int[] bar = Phone.span(Phone.shot(), 5, 0x00C800);
        // The bar's last x follows the HUD's integer steps, in this order. Example: speed 70 gives
        // 70 * 31 / 35 = 62, then 62 * 10 / 28 = 22, then 22 * 4 = 88, so the last x is 2 + 88 - 1
        // = 89.
        assertEquals(2 + speed * 31 / 35 * 10 / 28 * 4 - 1, bar[1]);
        canvas.keyReleased(50);
        canvas.keyPressed(56);
        clock = Phone.drive(scene, clock, 5, () -> false);
        // With the accelerator released and 56 held, five ticks take exactly 5 off the speed.
        assertEquals(speed - 5, Phone.number(screen, "speed"));
        canvas.keyReleased(56);
        canvas.keyPressed(52);
        Phone.drive(scene, clock, 5, () -> false);
        assertTrue(Phone.number(screen, "lateralPos") < 0);
        canvas.keyReleased(52);
        Phone.option(2);
    }

    @Test
    public void job11FinishShowsGameOverThenTheScoreCardThenSubmission() throws Exception {
        GameCanvas2 canvas = Phone.menu();
        RaceScene scene = Phone.race(0);
        canvas.keyPressed(50);
        Phone.drive(scene, 0, 100000, () -> canvas.screenState == 14);
        assertEquals(14, canvas.screenState);
        assertNull(canvas.raceScene);
        Phone.press(53);
        assertEquals(15, canvas.screenState);
        // load() returns the rows in ascending order, and the test expects the score just stored
        // in row 0.
        assertEquals(canvas.scoreText, new ScoreStore().load()[0][1]);
        assertEquals(String.valueOf(scene.getScore()), canvas.scoreText);
        Phone.press(53);
        assertEquals(27, canvas.screenState);
        Phone.press(-7);
    }

    @Test
    public void job13HiddenRaceComesBackPausedOnTheMenu() throws Exception {
        GameCanvas2 canvas = Phone.menu();
        RaceScene scene = Phone.race(0);
        Phone.hideAndShow();
        assertEquals(0, canvas.screenState);
        assertTrue(canvas.gamePaused);
        int[] pixels = Phone.shot();
        for (int row : new int[] { 0, 1, 5 }) {
            // Menu row r has its label at y 88 + 22r, and y + 5 crosses its glyphs; the
            // highlighted row 0 is red. For "RESUME" the span is 6 * 6 - 1 = 35.
            int[] label = Phone.span(pixels, 88 + 22 * row + 5, row == 0 ? Phone.RED : Phone.WHITE);
            assertEquals(Phone.width(MenuLabels.inGameLabels[row]) - 1, label[1] - label[0]);
        }
        Phone.press(53);
        assertEquals(10, canvas.screenState);
        assertTrue(canvas.raceActive);
        Phone.hideAndShow();
        Phone.choose(5);
        assertEquals(12, canvas.screenState);
        Phone.press(-7);
        assertEquals(0, canvas.screenState);
        Phone.choose(5);
        // Stopping the scene's clock keeps the score still between reading it and confirming the
        // quit.
        canvas.raceScene.release();
        int score = scene.getScore();
        Phone.press(53);
        assertEquals(27, canvas.screenState);
        assertEquals(score, canvas.score);
        assertNull(canvas.raceScene);
        Phone.press(-7);
        scene = Phone.race(1);
        Phone.hideAndShow();
        // EXIT from the paused menu also ends at state 27 and carries the race score over.
        Phone.choose(6);
        assertEquals(27, canvas.screenState);
        assertEquals(scene.getScore(), canvas.score);
        Phone.press(-7);
    }

    /** Lays out the grid of a race on track 0 and stops its own clock. */
    private static RaceScreen grid() throws Exception {
        Phone.menu();
        RaceScene scene = Phone.race(0);
        scene.release();
        // The scene thread sleeps 40 ms a tick, so 100 ms lets a tick already under way finish
        // before the test ticks alone.
        Phone.sleep(100);
        return scene.screen;
    }

    @Test
    public void ruleRankCountsTheRivalsAtOrBehindTheNose() throws Exception {
        RaceScreen screen = grid();
        int clock = 100000;
        // Each pair is {distance, expected position}. The cases fit position = 1 + the rivals
        // beyond distance / 4 + 20. At distance 0 that is 20, which seven rivals pass, giving 8.
        // At (2300 - 20) * 4 the rival at exactly 2300 does not count, giving 2.
        int[][] cases = { { 0, 8 }, { (2300 - 20) * 4, 2 }, { (2300 - 21) * 4, 3 }, { 4000 * 4, 1 } };
        for (int[] c : cases) {
            Phone.set(screen, "distance", c[0]);
            // The rivals move on every tick, so the same grid is copied back before each case.
            System.arraycopy(new int[] { 2800, 2300, 2250, 1760, 1650, 850, 750, 0 }, 0, (int[]) Phone.field(screen, "rivalDist"), 0, 8);
            Phone.set(screen, "raceState", 0);
            screen.updateGame(0, clock += 40);
            assertEquals("distance " + c[0], c[1], Phone.number(screen, "position"));
        }
        Phone.option(2);
    }

    @Test
    public void ruleLapsCountAtTheStartLineOnlyAndTheThirdFinishes() throws Exception {
        RaceScreen screen = grid();
        GameCanvas2 canvas = GMIDlet.canvas;
        int clock = 100000;
        // A first tick at the start clock, so that later ticks 40 ms on count as one frame gap
        // each.
        screen.updateGame(0, clock);
        // Lights still on: crossing the line counts nothing.
        Phone.set(screen, "raceState", 2);
        Phone.set(screen, "pointIndex", 98);
        Phone.set(screen, "distanceTick", 800);
        screen.updateGame(0, clock += 40);
        // With raceState 2, the step past 98 wraps to 0 and no lap is counted.
        assertEquals(0, Phone.number(screen, "pointIndex"));
        assertEquals(0, Phone.number(screen, "lapCount"));
        // A checkpoint that is not the line adds time but no lap.
        Phone.set(screen, "raceState", 3);
        Phone.set(screen, "pointIndex", 18);
        Phone.set(screen, "distanceTick", 800);
        screen.updateGame(0, clock += 40);
        assertEquals(20, Phone.number(screen, "pointIndex"));
        assertEquals(0, Phone.number(screen, "lapCount"));
        assertEquals(Boolean.TRUE, Phone.field(screen, "flashing"));
        Phone.set(screen, "pointIndex", 98);
        Phone.set(screen, "distanceTick", 800);
        screen.updateGame(0, clock += 40);
        assertEquals(1, Phone.number(screen, "lapCount"));
        assertEquals(10, canvas.screenState);
        Phone.set(screen, "lapCount", 2);
        Phone.set(screen, "pointIndex", 98);
        Phone.set(screen, "distanceTick", 800);
        int score = Phone.number(screen, "score");
        screen.updateGame(0, clock += 40);
        assertEquals(14, canvas.screenState);
        int position = Phone.number(screen, "position");
        assertEquals(String.valueOf(position), canvas.rankText);
        // The finish adds (9 - position) * 100 to the score; third place adds 600.
        assertEquals("the placing bonus is in the submitted score", String.valueOf(score + (9 - position) * 100), canvas.scoreText);
        // A reset screen takes a fresh score text again.
        screen.reset();
        for (int i = 0; i < 4; ++i) {
            screen.updateGame(0, clock += 40);
        }
        assertEquals("0", screen.scoreText);
        canvas.raceActive = false;
        // The canvas goes 14 to 15 to 27 on the two presses, as in job11, and the soft key then
        // leaves it for the next test.
        Phone.press(53);
        Phone.press(53);
        Phone.press(-7);
    }
}
