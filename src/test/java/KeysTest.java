/*
 * Checks the Keys mapping on the emulator's canvas: each game action's key code and its keypad
 * digit (2, 8, 4, 6, 5) mean up, down, left, right and fire, and canvas key events set and clear
 * one bit per held direction in keysHeld.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class KeysTest {

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void gameActionsAndKeypadDigitsAreDirections() {
        Canvas canvas = Phone.canvas;
        assertTrue(Keys.isUp(canvas.getKeyCode(Canvas.UP)) && Keys.isUp(Canvas.KEY_NUM2));
        assertTrue(Keys.isDown(canvas.getKeyCode(Canvas.DOWN)) && Keys.isDown(Canvas.KEY_NUM8));
        assertTrue(Keys.isLeft(canvas.getKeyCode(Canvas.LEFT)) && Keys.isLeft(Canvas.KEY_NUM4));
        assertTrue(Keys.isRight(canvas.getKeyCode(Canvas.RIGHT)) && Keys.isRight(Canvas.KEY_NUM6));
        assertTrue(Keys.isFire(canvas.getKeyCode(Canvas.FIRE)) && Keys.isFire(Canvas.KEY_NUM5));
        // Each digit means one action only, and -6, the soft key that PauseTest uses to leave a
        // game, is not fire.
        assertFalse(Keys.isUp(Canvas.KEY_NUM5) || Keys.isFire(Canvas.KEY_NUM2) || Keys.isFire(-6));
    }

    @Test
    public void heldBitsAreSetOnPressAndClearedOnRelease() {
        int up = Phone.canvas.getKeyCode(Canvas.UP);
        // keysHeld is static and shared by all tests, so it is zeroed here to give the bit checks
        // a known start.
        Engine.screen = Engine.RESULT;
        Keys.keysHeld = 0;
        Phone.canvas.keyPressed(up);
        Phone.canvas.keyPressed(Canvas.KEY_NUM6);
        // Up sets bit 1 and right (digit 6) sets bit 8, so both held give 9.
        assertEquals(1 | 8, Keys.keysHeld);
        Phone.canvas.keyReleased(up);
        assertEquals(8, Keys.keysHeld);
        // Digit 1 is not a direction, so it adds no bit.
        Phone.canvas.keyPressed(Canvas.KEY_NUM1);
        assertEquals(8, Keys.keysHeld);
    }
}
