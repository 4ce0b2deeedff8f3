/*
 * Checks the stored table after a start: a fresh table loads from the record store, it holds ten
 * entries in descending order, a winning result goes into its sorted place under the name You, and
 * a restart reads the same arrays back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HighScoresTest {

    @Test
    public void theDefaultTableIsStoredOrderedAndSurvivesARestart() throws Exception {
        Phone.start();
        HighScoreTable table = Engine.highScores;
        assertTrue(new HighScoreTable().load());
        assertEquals(10, table.count);
        for (int i = 1; i < table.count; i++) {
            assertTrue(table.scores[i - 1] >= table.scores[i]);
        }

        // One above the fifth score, so the new score belongs in the top five; the loop finds the
        // first index whose score is lower, where it must land.
        int middle = table.scores[4] + 1;
        int place = 0;
        while (table.scores[place] >= middle) {
            place++;
        }
        Engine.showResult(true, middle);
        assertEquals(middle, table.scores[place]);
        assertEquals("You", table.names[place]);

        // Starting again on the same emulator reloads the table, which must match the one updated
        // above.
        Phone.start();
        assertArrayEquals(table.scores, Engine.highScores.scores);
        assertArrayEquals(table.names, Engine.highScores.names);
    }
}
