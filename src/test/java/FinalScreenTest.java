/*
 * Checks that pressing 9, 7, 3, 1, 0 during the first level jumps to level 17, that 60 ticks later
 * `gameState` is 10, and that fire then opens the result screen.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FinalScreenTest {

    @Test
    public void theCheatToTheLastLevelThenFireEndsInTheResult() throws Exception {
        Phone.start();
        Phone.playFirstLevel();
        Phone.key('9');
        Phone.key('7');
        Phone.key('3');
        Phone.key('1');
        Phone.key('0');
        assertEquals(17, Phone.game("level"));
        Phone.ticks(60);
        assertEquals(10, Phone.game("gameState"));
        Phone.paint();
        Phone.paint();

        Phone.press(Phone.FIRE);
        assertEquals(Engine.RESULT, Engine.screen);
        // a cheated game scores nothing
        assertEquals(-1, Engine.highScores.add("", -1));
    }
}
