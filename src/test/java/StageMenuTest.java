/*
 * Checks the stage menu with maxStage 2: item 53 steps through stages 1-1 to 1-3, wrapping at both
 * ends, while the selection stays on it, and leaving returns to the main menu with item 51
 * selected.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StageMenuTest {

    @Test
    public void theStageItemCyclesAndBackReturnsToIt() throws Exception {
        Phone.start();
        // maxStage 2 allows three stages, shown as 1-1, 1-2 and 1-3.
        Phone.setGame("maxStage", 2);
        Phone.press(Phone.FIRE);
        assertEquals(Engine.STAGE_MENU, Engine.screen);
        assertEquals(Engine.NEW_GAME, Engine.menuItems[Engine.selectedIndex]);
        Phone.paint();

        Phone.press(Phone.UP);
        assertEquals(53, Engine.menuItems[Engine.selectedIndex]);
        // On item 53, up and fire step the stage forward and down steps it back: 1-2, then 1-3, up
        // wraps to 1-1, and down wraps back to 1-3.
        Phone.press(Phone.UP);
        assertEquals("< Stage 1-2 >", Game.getMenuText(53));
        Phone.press(Phone.FIRE);
        assertEquals("< Stage 1-3 >", Game.getMenuText(53));
        Phone.press(Phone.UP);
        assertEquals("< Stage 1-1 >", Game.getMenuText(53));
        Phone.press(Phone.DOWN);
        assertEquals("< Stage 1-3 >", Game.getMenuText(53));
        assertEquals(53, Engine.menuItems[Engine.selectedIndex]);

        // Two rights then fire leave the stage menu through its last action.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(Engine.MAIN_MENU, Engine.screen);
        assertEquals(51, Engine.menuItems[Engine.selectedIndex]);
    }
}
