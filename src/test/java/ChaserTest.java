import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class ChaserTest {

    @Test
    public void aRandomStepNeverLeadsUpOffTheTopRow() throws Exception {
        Phone.start();
        Phone.playFirstLevel();
        // As in BottomRowTest, findPath is left to its random steps.
        Phone.setGame("tileCount", 0);
        Phone.setGame("gateTarget", -1);
        Method findPath = Game.class.getDeclaredMethod("findPath", int.class, int.class, int.class, int.class);
        findPath.setAccessible(true);

        // (4,0) is a block of the top row and (0,9) is empty: no path, so random steps are tried
        for (int i = 0; i < 40; i++) {
            // 3 stands for the upward step. It is tried 40 times because the choice is random.
            assertNotEquals(3, findPath.invoke(null, 4, 0, 0, 9));
        }
    }
}
