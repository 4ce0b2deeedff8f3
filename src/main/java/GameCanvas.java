import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The full-screen canvas and the game's thread: it starts the Engine, then ticks and repaints it
 * every Game.tickMsecs ms while active.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public static boolean paused;
    public static boolean active;

    private final MIDlet midlet;

    public GameCanvas(MIDlet midlet, Display display) {
        this.midlet = midlet;
        setFullScreenMode(true);
        // These statics are filled before the thread starts, so Engine.start finds them set.
        Gfx.setCanvas(this);
        Keys.canvas = this;
        Effects.display = display;
        display.setCurrent(this);
        active = true;
        new Thread(this).start();
    }

    public void run() {
        Engine.start(this, midlet);
        while (active) {
            // Ticks hold the canvas lock, as paint and keyPressed do, so game state does not
            // change during a paint or a key handler.
            synchronized (this) {
                if (!paused) {
                    Engine.tick();
                } else if (Engine.screen == Engine.PLAY) {
                    // pausing the MIDlet leaves the game for the menu
                    Engine.quitGame();
                }
            }
            repaint();
            try {
                Thread.sleep(Game.tickMsecs);
            } catch (InterruptedException e) {
                // go on with the next tick
            }
        }
    }

    protected synchronized void paint(Graphics g) {
        Engine.paint(g);
    }

    protected synchronized void keyPressed(int key) {
        Keys.keysHeld |= Keys.bit(key);
        // Keys pressed while loading still count as held but reach no screen.
        if (Engine.screen != Engine.LOADING) {
            Engine.keyPressed(key);
        }
    }

    protected void keyReleased(int key) {
        Keys.keysHeld &= ~Keys.bit(key);
    }

    protected void showNotify() {
        Engine.shown = true;
    }
}
