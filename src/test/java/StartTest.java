import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

    @Test
    public void startShowsTheMainMenuAndAResumeKeepsTheCanvas() throws Exception {
        Phone.start();
        assertEquals(Engine.MAIN_MENU, Engine.screen);
        Phone.paint();

        Phone.midlet.pauseApp();
        Phone.midlet.startApp();
        assertSame(Phone.canvas, Keys.canvas);
    }
}
