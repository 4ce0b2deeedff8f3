import javax.microedition.lcdui.Canvas;

/**
 * Key state and key tests. A raw key code counts as a direction or fire through its game action
 * on the canvas, or as the keypad digit 2, 8, 4, 6 or 5.
 */
public final class Keys {

    // bits of the held direction keys: 1 up, 2 down, 4 left, 8 right
    public static int keysHeld;

    /**
     * This is the canvas whose game actions the tests use. Phone reads it back after the game
     * starts.
     */
    public static Canvas canvas;

    private static int gameAction(int key) {
        try {
            // Any exception gives 0, which equals none of UP, DOWN, LEFT, RIGHT or FIRE.
            return canvas.getGameAction(key);
        } catch (Exception e) {
            // not a valid key code on this device
            return 0;
        }
    }

    public static boolean isUp(int key) {
        return key == Canvas.KEY_NUM2 || gameAction(key) == Canvas.UP;
    }

    public static boolean isDown(int key) {
        return key == Canvas.KEY_NUM8 || gameAction(key) == Canvas.DOWN;
    }

    public static boolean isLeft(int key) {
        return key == Canvas.KEY_NUM4 || gameAction(key) == Canvas.LEFT;
    }

    public static boolean isRight(int key) {
        return key == Canvas.KEY_NUM6 || gameAction(key) == Canvas.RIGHT;
    }

    public static boolean isFire(int key) {
        return key == Canvas.KEY_NUM5 || gameAction(key) == Canvas.FIRE;
    }

    /**
     * The bit of keysHeld that the key stands for, or 0.
     */
    public static int bit(int key) {
        // A key that matches several directions gets only the first bit in this order.
        if (isUp(key)) {
            return 1;
        }
        if (isDown(key)) {
            return 2;
        }
        if (isLeft(key)) {
            return 4;
        }
        return isRight(key) ? 8 : 0;
    }
}
