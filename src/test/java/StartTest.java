/*
 * Checks startup: the main menu shows with loadProgress at 100 and can be painted, and pausing and
 * restarting the MIDlet keeps the same canvas in Keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheMainMenuAndAResumeKeepsTheCanvas() throws Exception {
        Phone.start();
        assertEquals(Engine.MAIN_MENU, Engine.screen);
        Field progress = Engine.class.getDeclaredField("loadProgress");
        progress.setAccessible(true);
        assertEquals(100, progress.getInt(null));
        Phone.paint();

        Phone.midlet.pauseApp();
        Phone.midlet.startApp();
        assertSame(Phone.canvas, Keys.canvas);
    }
}
