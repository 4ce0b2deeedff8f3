/*
 * Checks HighScoreTable on its own, with no storage: scores stay sorted from highest down, add
 * returns the index where the entry went, and on a full table of ten the lowest falls out.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HighScoreTableTest {

    @Test
    public void scoresStayInOrderAndTheEleventhDropsOut() {
        HighScoreTable table = new HighScoreTable();
        int[] added = {300, 900, 100, 500, 700, 200, 1000, 400, 800, 600};
        for (int i = 0; i < added.length; i++) {
            table.add("n" + added[i], added[i]);
        }
        assertArrayEquals(new int[]{1000, 900, 800, 700, 600, 500, 400, 300, 200, 100}, table.scores);

        // an equal score goes behind the one already there, and the lowest drops out
        assertEquals(5, table.add("new", 600));
        // The earlier 600 keeps index 4 and the new one takes index 5, so 100 is pushed off the
        // end.
        assertEquals("n600", table.names[4]);
        assertEquals("new", table.names[5]);
        assertEquals(10, table.count);
        assertEquals(200, table.scores[9]);

        // Equal to the last score on a full table, 200 gets no place: add returns -1 and n200
        // stays.
        assertEquals(-1, table.add("low", 200));
        assertEquals(200, table.scores[9]);
        assertEquals("n200", table.names[9]);
    }
}
