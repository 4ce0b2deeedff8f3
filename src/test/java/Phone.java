import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: MicroEmulator's MIDP in-process and headless, with an in-memory record store, and
 * the game started on it as the phone starts it. The canvas thread is stopped once the main menu
 * shows, so that a test steps the Engine itself.
 */
final class Phone {

    static Init midlet;
    static GameCanvas canvas;
    private static Common emulator;

    /**
     * Runs once per JVM. The in-memory record store therefore lasts across every start.
     */
    static void boot() {
        if (emulator != null) {
            return;
        }
        // The no-UI display component runs the emulator headless.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public InputStream getResourceAsStream(String name) {
                // Resources come from the test class path by the game's absolute paths.
                return Phone.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // Platform requests are always refused.
                return false;
            }
        };
        emulator = new Common(context);
        List params = new ArrayList();
        // Records are kept only in memory, so each JVM starts with none.
        params.add("--rms");
        params.add("memory");
        emulator.initParams(params, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // The emulator must be registered before an Init is created.
        MIDletBridge.setMicroEmulator(emulator);
    }

    /** Starts the MIDlet (again) and waits for the main menu. */
    static void start() throws Exception {
        boot();
        midlet = new Init();
        // Set before startApp, so the MIDP calls made inside it find this MIDlet.
        MIDletBridge.setCurrentMIDlet(midlet);
        midlet.startApp();
        canvas = (GameCanvas) Keys.canvas;
        // Waits at most 200 × 50 ms = 10 s and goes on even if the menu never shows.
        for (int i = 0; i < 200 && Engine.screen != Engine.MAIN_MENU; i++) {
            Thread.sleep(50);
        }
        GameCanvas.active = false;
        // Gives the canvas thread time to finish its last tick before a test steps the Engine.
        Thread.sleep(4 * Game.tickMsecs);
    }

    /**
     * New game from the main menu, past the bonus board and the level intro, to the player
     * standing on the first level.
     */
    static void playFirstLevel() {
        press(UP);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        press(FIRE);
        // Ten ticks let the level intro finish.
        ticks(10);
    }

    /** Presses and releases the key of a game action. */
    static void press(int action) {
        // Turns the game action into this device's key code, so it passes through Keys like a real
        // press.
        key(canvas.getKeyCode(action));
    }

    static void key(int code) {
        canvas.keyPressed(code);
        // The release follows at once, so no held bit stays set.
        canvas.keyReleased(code);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            Engine.tick();
        }
    }

    /** Paints the canvas into an image of the screen's size. */
    static Image paint() {
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        return screen;
    }

    /** A private static of Game, for the assertions. */
    static int game(String name) throws Exception {
        // Read through Number, so byte, short and int fields all come back as int.
        return ((Number) field(name)).intValue();
    }

    static Object field(String name) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setGame(String name, int value) throws Exception {
        Field field = Game.class.getDeclaredField(name);
        field.setAccessible(true);
        // setInt fails on fields that cannot take an int.
        field.setInt(null, value);
    }

    /**
     * These are game actions, not key codes. press converts them.
     */
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;
    static final int LEFT = Canvas.LEFT;
    static final int RIGHT = Canvas.RIGHT;
    static final int FIRE = Canvas.FIRE;
}
