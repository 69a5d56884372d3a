import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Vampire extends MIDlet {
	public static GameCanvas canvas;
	public static Vampire instance;
	public static boolean webOpened = false;
	public static Display display;

	/**
	 * Keeps the running instance and its Display in statics so the static helpers can reach them.
	 */
	public Vampire() {
		instance = this;
		display = Display.getDisplay(this);
	}

	protected void destroyApp(boolean unconditional) {

	}

	protected void pauseApp() {
		canvas.pauseGame();
	}

	public void startApp() {
		// The canvas is built on the first start only, so a restart after pauseApp reuses it and
		// its game state.
		if (canvas == null) {
			canvas = new GameCanvas(instance);
		}
		canvas.repaint();
		display.setCurrent(canvas);
	}

	// Opens the web page, then quits the application; a phone whose request returns true fetches
	// the page only once the application has quit
	public static void openWebsite() {
		try {
			webOpened = instance.platformRequest("http://203.0.113.127:82/qwfogame.php");
		} catch (Exception e) {
			webOpened = false;
		}
		quitApp();
	}

	public static void quitApp() {
		instance.destroyApp(false);
		instance.notifyDestroyed();
		instance = null;
	}
}
