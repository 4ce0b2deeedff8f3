/*
 * Checks that progress is kept as two ints in the record named progress, and that a restart reads
 * a record written here back into the stage item's text and maxStage.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ProgressTest {

    @Test
    public void theReachedAndChosenStageSurviveARestart() throws Exception {
        Phone.start();
        Phone.playFirstLevel();
        // the first cheat finishes the level
        Phone.key('1');
        Phone.key('3');
        Phone.key('7');
        Phone.key('9');
        // Sixty ticks let the finished level play out before fire moves on to level 1.
        Phone.ticks(60);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.game("level"));
        Engine.showResult(true, 0);

        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(Gfx.loadRecord("progress")));
        // After level 1 is reached and the game ends, both stored ints read 1.
        assertEquals(1, saved.readInt());
        assertEquals(1, saved.readInt());

        // Writing 4 then 5 directly: after a restart maxStage is 5 and item 53 shows stage 4 as
        // 2-2, so the second int restores maxStage and the first the stage shown on item 53.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bos);
        os.writeInt(4);
        os.writeInt(5);
        Gfx.saveRecord("progress", bos.toByteArray());
        Phone.start();
        assertEquals("< Stage 2-2 >", Game.getMenuText(53));
        assertEquals(5, Phone.game("maxStage"));
    }
}
