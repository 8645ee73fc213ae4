/*
 * MIDlet entry point: it shows a GameScreen when constructed, starts the game in startApp and
 * exits it in destroyApp, while pausing does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet
{
	/**
	 * Built during field initialization, so it already exists when the constructor makes it
	 * current.
	 */
	GameScreen screen=new GameScreen(this);

	public GameMidlet()
	{
		Display.getDisplay(this).setCurrent(screen);
	}
	
	protected final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		screen.exitGame();
	}
	
	protected final void pauseApp() {
	}
	
	protected final void startApp() throws MIDletStateChangeException {
		GameScreen.startGame();
	}
}
