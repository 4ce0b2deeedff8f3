import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {

    @Test
    public void hopsChangeCellsFallsCostALifeAndAClearedBoardLeadsOn() throws Exception {
        // Each tick advances the game by one step, so a hop needs about six ticks before its cell
        // counts.
        Phone.start();
        Phone.playFirstLevel();
        assertEquals(Engine.PLAY, Engine.screen);
        assertEquals(0, Phone.game("level"));
        int remaining = Phone.game("remaining");
        Phone.paint();

        // a hop onto a new cell changes it
        Phone.press(Phone.RIGHT);
        Phone.ticks(6);
        assertEquals(remaining - 1, Phone.game("remaining"));

        // a hop up off the first row's blocks and then left into the empty cell beside them
        Phone.press(Phone.UP);
        Phone.ticks(6);
        Phone.press(Phone.LEFT);
        Phone.ticks(20);
        // The fall into the empty cell leaves 4 lives.
        assertEquals(4, Phone.game("lifes"));
        Phone.paint();
        Phone.press(Phone.FIRE);
        Phone.ticks(10);

        // the last cell: the time bonus counts down, then the next level starts
        Phone.setGame("remaining", 1);
        Phone.press(Phone.DOWN);
        Phone.ticks(6);
        assertEquals(0, Phone.game("remaining"));
        // Sixty ticks give the time bonus room to count down into the score before FIRE moves on.
        Phone.ticks(60);
        int score = Phone.game("score");
        assertTrue(score > 0);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.game("level"));
        Phone.paint();
    }
}
