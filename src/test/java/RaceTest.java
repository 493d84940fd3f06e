import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    @Test
    public void job11FinishShowsGameOverThenTheScoreCardThenSubmission() throws Exception {
        GameCanvas2 canvas = Phone.menu();
        RaceScene scene = Phone.race(0);
        canvas.keyPressed(50);
        long t0 = System.currentTimeMillis();
        Phone.drive(scene, 0, 100000, () -> canvas.screenState == 14);
        System.out.println("RACE ms " + (System.currentTimeMillis() - t0));
        assertEquals(14, canvas.screenState);
        assertNull(canvas.raceScene);
        Phone.press(53);
        assertEquals(15, canvas.screenState);
        System.out.println("CARD " + canvas.timeText + " " + canvas.rankText + " " + canvas.scoreText);
        assertEquals(String.valueOf(canvas.score), new ScoreStore().load()[0][1]);
        Phone.press(53);
        assertEquals(27, canvas.screenState);
    }
}
