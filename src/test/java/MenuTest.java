/*
 * Walks the main menu by key presses, as a user would: up and down move the selection, and fire on
 * each item reaches its screen or effect (help, the result screen, the stage menu, sound muting, a
 * new game and exit), each checked against Engine's static state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {

    /**
     * Item code under the selection, compared below with named codes and the bare codes 51 and 52.
     */
    private static int selected() {
        return Engine.menuItems[Engine.selectedIndex];
    }

    @Test
    public void itemsAreNavigatedAndEachReachesItsScreen() throws Exception {
        Phone.start();
        // Continue is hidden without a paused game, and the stage item is selected
        assertEquals(6, Engine.menuCount);
        assertEquals(51, selected());
        // Two ups from the stage item select New Game.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(Engine.NEW_GAME, selected());
        // From New Game, right and down select item 52, and fire on it opens help.
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        assertEquals(52, selected());

        Phone.press(Phone.FIRE);
        assertEquals(Engine.HELP, Engine.screen);
        Phone.press(Phone.FIRE);
        assertEquals(Engine.MAIN_MENU, Engine.screen);

        // Two more downs select the item that opens the result screen, which is painted once
        // before fire returns.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(Engine.RESULT, Engine.screen);
        Phone.paint();
        Phone.press(Phone.FIRE);
        assertEquals(Engine.MAIN_MENU, Engine.screen);

        Phone.press(Phone.FIRE);
        assertEquals(Engine.STAGE_MENU, Engine.screen);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals(Engine.MAIN_MENU, Engine.screen);

        // Back from the stage menu the selection is on 51 again, and three downs from there reach
        // Sound; each fire flips muted, so two presses restore it.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(Engine.SOUND, selected());
        Phone.press(Phone.FIRE);
        assertTrue(Engine.sound.muted);
        Phone.press(Phone.FIRE);
        assertFalse(Engine.sound.muted);

        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals(Engine.NEW_GAME, selected());
        Phone.press(Phone.FIRE);
        assertEquals(Engine.PLAY, Engine.screen);
        Phone.key(-7);

        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(Engine.EXIT, selected());
        Phone.press(Phone.FIRE);
        // Exit clears GameCanvas.active, the flag that Phone.start also clears to stop the canvas
        // loop.
        assertFalse(GameCanvas.active);
    }
}
