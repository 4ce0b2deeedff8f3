import javax.microedition.lcdui.Display;

/**
 * Vibration through the Display that the canvas was given.
 */
public final class Effects {

    public static Display display;

    /**
     * Does nothing until GameCanvas has stored the Display, so earlier calls are dropped.
     */
    public static void play(int msecs) {
        if (display != null) {
            display.vibrate(msecs);
        }
    }
}
