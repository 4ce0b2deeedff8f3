import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class BottomRowTest {

    /**
     * Game's private static methods are called with a null target.
     */
    private static Method method(String name, Class... types) throws Exception {
        Method method = Game.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method;
    }

    @Test
    public void aLevelWithBlocksOnTheBottomRowLoadsAndNobodyLeavesTheBoardDownwards() throws Exception {
        Phone.start();
        Phone.playFirstLevel();

        // the second level, with blocks in columns 1 to 8 of its bottom row and a gate in its last cell
        byte[] levelData = (byte[]) Phone.field("levelData");
        // Levels take 20 bytes each. These are bytes 18 and 19 of level 1, patched before
        // initLevel reads them.
        levelData[1 * 20 + 18] = 0x0f;
        levelData[1 * 20 + 19] = 0x1f;
        method("initLevel", int.class).invoke(null, 1);
        Phone.press(Phone.FIRE);
        Phone.ticks(10);

        // the player on the block (2,8), holding down: one hop to the bottom row, and no further
        int[] amountX = (int[]) Phone.field("amountX");
        int[] amountY = (int[]) Phone.field("amountY");
        // Positions are in pixels, 8 to a cell: (2,8) is x 16, y 64.
        amountX[0] = 2 * 8;
        amountY[0] = 8 * 8;
        int down = Phone.canvas.getKeyCode(Phone.DOWN);
        Phone.canvas.keyPressed(down);
        Phone.ticks(15);
        Phone.canvas.keyReleased(down);
        // 72 is row 9, the bottom row.
        assertEquals(9 * 8, amountY[0]);
        Phone.press(Phone.DOWN);
        Phone.ticks(6);
        assertEquals(9 * 8, amountY[0]);

        // a hop right onto the gate in the last cell leads on to the board's first gate, (9,2)
        amountX[0] = 8 * 8;
        Phone.press(Phone.RIGHT);
        Phone.ticks(20);
        // The gate at (9,2) is x 72, y 16.
        assertEquals(9 * 8, amountX[0]);
        assertEquals(2 * 8, amountY[0]);

        // the chaser on the bottom row with no path: no random step leads down
        Phone.setGame("tileCount", 0);
        Phone.setGame("gateTarget", -1);
        Method findPath = method("findPath", int.class, int.class, int.class, int.class);
        // The step is random, so it is tried 40 times. 4 stands for the downward step here.
        for (int i = 0; i < 40; i++) {
            assertNotEquals(4, findPath.invoke(null, 2, 9, 0, 0));
        }

        // a walker that reaches a block of the bottom row walks off the board and falls
        Phone.setGame("spawnDelay", 0);
        // A walker at (3,9) that appears at once. A count back at 1 means it has left.
        method("addActor", int.class, int.class, int.class).invoke(null, 1, 3, 9);
        Phone.ticks(30);
        assertEquals(1, Phone.game("amountCount"));
    }
}
