/*
 * Loses all five lives by stepping left off the first block, firing between losses. It then sets
 * the score and fires once more. It expects the result screen, no continuable game, and the score
 * stored first in the table under "You".
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {

    @Test
    public void theLastLifeLostEndsInTheResultWithTheScoreStored() throws Exception {
        Phone.start();
        Phone.playFirstLevel();
        for (int life = 5; life > 0; life--) {
            // left of the first block of the first row is empty
            Phone.press(Phone.LEFT);
            Phone.ticks(20);
            assertEquals(life - 1, Phone.game("lifes"));
            if (life > 1) {
                Phone.press(Phone.FIRE);
                Phone.ticks(10);
            }
        }
        Phone.setGame("score", 99900);
        Phone.press(Phone.FIRE);
        assertEquals(Engine.RESULT, Engine.screen);
        assertEquals(0, Engine.hasProgress);
        Phone.paint();

        HighScoreTable stored = new HighScoreTable();
        stored.load();
        assertEquals(99900, stored.scores[0]);
        assertEquals("You", stored.names[0]);
    }
}
