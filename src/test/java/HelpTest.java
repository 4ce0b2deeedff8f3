/*
 * Drives the help screen through Phone: it opens help from the main menu, steps right through all
 * eight pages and checks left, then leaves with fire, reading the page from Game's private
 * topPage.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {

    @Test
    public void leftAndRightTurnTheEightPagesAndAnotherKeyReturns() throws Exception {
        Phone.start();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(Engine.HELP, Engine.screen);
        for (int page = 0; page < 8; page++) {
            assertEquals(page, Phone.game("topPage"));
            // the first paint of a page shows the loading text, the second the page
            Phone.paint();
            Phone.paint();
            Phone.press(Phone.RIGHT);
        }
        // Eight right presses from page 0 end on 7, not 0: right on the last page stays there
        // instead of wrapping.
        assertEquals(7, Phone.game("topPage"));
        Phone.press(Phone.LEFT);
        assertEquals(6, Phone.game("topPage"));

        // Fire is neither left nor right, so it is the other key that closes help.
        Phone.press(Phone.FIRE);
        assertEquals(Engine.MAIN_MENU, Engine.screen);
    }
}
