/*
 * MIDlet entry point that builds and starts the game once, with start screen 0, 44 image slots and
 * 3 sound slots; the started flag keeps a later startApp call from creating a second game.
 */
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
   
	private boolean started = false;

	public GameMidlet() {
		this.started = false;
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#startApp()
	 */
	public final void startApp() {
		if (!this.started) {
			new GameCore(this, (byte) 0, (short) 44, (short) 3).start();
			this.started = true;
		}
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#pauseApp()
	 */
	public final void pauseApp() {
	}

	/* (non-Javadoc)
	 * @see javax.microedition.midlet.MIDlet#destroyApp(boolean)
	 */
	public final void destroyApp(boolean unconditional) {
	}
}
