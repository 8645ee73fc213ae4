package cylalio.mobile.moto.v3;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/*
 * The canvas that runs the game on a Motorola V3: one thread calls initGame() once, then every frame
 * update(), updateCampaign() and one paint, which is paintLoading() while loading and drawScreen() after it.
 * Keys: 0-9 digits, 10 #, 11 *, 12-15 up/down/left/right, 16 fire, 17 right soft key, 18 left soft key.
 */
public abstract class GameSettings extends Canvas implements Runnable
{
	static final int FRAME_TIME = 80;

	/* 1 title, 2 battle, 9 sea chart, 10 port shop */
	public static int gameState;

	/**
	 * The canvas built last; startGame() starts the thread of this one.
	 */
	private static GameSettings instance;

	/* false: every image is loaded once at start */
	protected boolean imagesPerScreen = false;

	private MIDlet midlet;
	private Thread thread;
	private boolean running;
	private boolean loading = true;

	private int pressedKeys;
	private int frameKeys;
	private int unreadKeys;
	private int heldKeys;

	private String[] tracks;
	private boolean soundEnabled = true;
	private int volume = 100;
	private int playing = -1;
	private Player player;

	public GameSettings(MIDlet m)
	{
		midlet = m;
		instance = this;
		setFullScreenMode(true);
	}

	public abstract void initGame();

	public abstract void update();

	public abstract void updateCampaign();

	public abstract void paintLoading(Graphics g);

	public abstract void drawScreen(Graphics g);

	public abstract void saveRecord();

	/* Starts the game thread once; startApp may call it again */
	public static void startGame()
	{
		// thread is never cleared, so a second call, even after exitGame(), starts nothing.
		if (instance.thread == null) {
			instance.running = true;
			instance.thread = new Thread(instance);
			instance.thread.start();
		}
	}

	public void exitGame()
	{
		// The loop only sees this between frames, so the current frame finishes first.
		running = false;
		stopSound();
		saveRecord();
	}

	protected void exitScreen()
	{
		exitGame();
		midlet.notifyDestroyed();
	}

	public void run()
	{
		initGame();
		while (running) {
			long start = System.currentTimeMillis();
			nextFrame();
			repaint();
			serviceRepaints();
			try {
				// Sleeps for the rest of the 80 ms frame, at least 1 ms: a frame that took 30 ms
				// sleeps 50, one that took 95 ms sleeps 1.
				Thread.sleep(Math.max(1, FRAME_TIME - (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
			}
		}
	}

	/* One frame of logic with the keys pressed since the last one */
	public final void nextFrame()
	{
		// Key callbacks run on another thread; the copy and reset share keyPressed's lock, so a
		// press is never lost between them.
		synchronized (this) {
			// frameKeys keeps this frame's presses for getKeyHold; unreadKeys is used up by
			// isKeyPressed.
			frameKeys = pressedKeys;
			unreadKeys = pressedKeys;
			pressedKeys = 0;
		}
		update();
		updateCampaign();
	}

	public void paint(Graphics g)
	{
		if (loading) {
			paintLoading(g);
		} else {
			drawScreen(g);
		}
	}

	/* true shows the loading screen until the game sets it false */
	protected final void setLoading(boolean active)
	{
		loading = active;
	}

	public synchronized void keyPressed(int keyCode)
	{
		int key = keyIndex(keyCode);
		if (key >= 0) {
			// pressedKeys gathers the presses for the next frame; heldKeys follows the key's
			// up/down state.
			pressedKeys |= 1 << key;
			heldKeys |= 1 << key;
		}
	}

	public synchronized void keyReleased(int keyCode)
	{
		int key = keyIndex(keyCode);
		if (key >= 0) {
			heldKeys &= ~(1 << key);
		}
	}

	private int keyIndex(int keyCode)
	{
		// Digits are tested before getGameAction, so a digit key always stays a digit and never
		// maps to an arrow.
		if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
			return keyCode - KEY_NUM0;
		}
		if (keyCode == KEY_POUND) {
			return 10;
		}
		if (keyCode == KEY_STAR) {
			return 11;
		}
		switch (keyCode) {
			// Soft keys and select are matched by raw code before getGameAction, so these codes
			// never become game actions.
			case -6:
			case -21:
				return 18;
			case -7:
			case -22:
				return 17;
			case -20:
				return 16;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				return 12;
			case DOWN:
				return 13;
			case LEFT:
				return 14;
			case RIGHT:
				return 15;
			case FIRE:
				return 16;
		}
		return -1;
	}

	/* true once in the frame after the key went down: a press serves one query */
	protected final boolean isKeyPressed(int key)
	{
		boolean pressed = (unreadKeys & 1 << key) != 0;
		// Clearing the bit makes a second query in the same frame return false.
		unreadKeys &= ~(1 << key);
		return pressed;
	}

	protected final boolean isAnyKeyPressed()
	{
		return unreadKeys != 0;
	}

	/* not 0 while the key is held, and in the frame of a press */
	protected final int getKeyHold(int key)
	{
		// Or-ing frameKeys counts a key pressed and released within one frame as held for that
		// frame.
		return (heldKeys | frameKeys) >> key & 1;
	}

	/* the sound files, without extension */
	protected final void setTracks(String[] names)
	{
		tracks = names;
	}

	/* the volume, 0 to 100 */
	protected final void setVolume(int level)
	{
		volume = level;
	}

	/* sound on or off */
	protected final void setSoundEnabled(boolean enabled)
	{
		soundEnabled = enabled;
		if (!enabled) {
			stopSound();
		}
	}

	protected final boolean isSoundEnabled()
	{
		return soundEnabled;
	}

	/* the sound state as it is kept in the settings */
	protected final int getSoundSetting()
	{
		return soundEnabled ? 1 : 0;
	}

	/* Loops track 'index' of the sound files; a missing file stays silent */
	protected final void playTrack(int index)
	{
		// Asking for the track already playing does nothing, so it is not restarted.
		if (!soundEnabled || index == playing || tracks == null) {
			return;
		}
		stopSound();
		// Set before loading, so a missing or failing file is not tried again on every call for
		// the same track.
		playing = index;
		InputStream in = getClass().getResourceAsStream(tracks[index] + ".mid");
		if (in == null) {
			return;
		}
		try {
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(volume);
			}
			// A loop count of -1 repeats until the player is closed.
			player.setLoopCount(-1);
			player.start();
		} catch (Exception e) {
			// Closes a player that was created but failed to realize or start.
			if (player != null) {
				player.close();
			}
			player = null;
			try {
				in.close();
			} catch (Exception ex) {
			}
		}
	}

	private void stopSound()
	{
		playing = -1;
		if (player != null) {
			player.close();
			player = null;
		}
	}
}
