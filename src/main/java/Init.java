/*
 * Runs the MIDlet lifecycle: the first start builds the display and GameCanvas, later starts
 * resume through GameCanvas's static flags, and destroy drops both and clears the screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Init extends MIDlet {
  private Display display;
  private GameCanvas gameView;

  public void startApp() {
    if (display == null || gameView == null) {
      display = Display.getDisplay(this);
      gameView = new GameCanvas(this, display);
    } else {
      GameCanvas.paused = false;
      GameCanvas.active = true;
      Display.getDisplay(this).setCurrent(gameView);
    }
  }

  public void pauseApp() {
    if (gameView != null) {
      GameCanvas.paused = true;
    }
  }

  public void destroyApp(boolean unconditional) {
    gameView = null;
    display = null;
    Display.getDisplay(this).setCurrent(null);
    notifyDestroyed();
  }
}
