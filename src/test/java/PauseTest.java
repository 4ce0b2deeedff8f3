/*
 * Checks pausing: soft key -6 during play returns to the main menu, which then has seven items
 * because Continue is shown, and choosing Continue resumes play on the same level.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PauseTest {

    @Test
    public void aSoftKeyLeavesTheGameAndContinueResumesIt() throws Exception {
        Phone.start();
        // startStage 1 makes the new game begin on level 1, so the resumed level can be told apart
        // from a fresh level 0.
        Phone.setGame("startStage", 1);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(1, Phone.game("level"));

        Phone.key(-6);
        assertEquals(Engine.MAIN_MENU, Engine.screen);
        assertEquals(7, Engine.menuCount);
        Phone.paint();

        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(Engine.CONTINUE, Engine.menuItems[Engine.selectedIndex]);
        Phone.press(Phone.FIRE);
        assertEquals(Engine.PLAY, Engine.screen);
        assertEquals(1, Phone.game("level"));
        Phone.paint();
    }
}
