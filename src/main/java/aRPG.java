/*
 * MIDlet entry point: builds one GameCanvas tied to itself, shows it on every start or resume, and
 * ignores pauses.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class aRPG extends MIDlet {

	public GameCanvas gameScreen;

	public aRPG() {
		gameScreen = new GameCanvas(this);
	}

	protected final void startApp() throws MIDletStateChangeException {
		Display.getDisplay(this).setCurrent(gameScreen);
	}

	protected final void pauseApp() {
	}

	public final void destroyApp(final boolean unconditional)
			throws MIDletStateChangeException {
		// Tells the application manager this MIDlet has entered the destroyed state.
		this.notifyDestroyed();
	}
}
