package Game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet once in MicroEmulator with no display, as the emulator's Headless main does,
 * and drives it: ticks by hand (with the canvas timer stopped), key presses and paints.
 */
final class Emulator {
	static final int UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT, FIRE = Canvas.FIRE;
	/**
	 * Negative, so code passes them on unchanged as raw key codes instead of mapping them as game
	 * actions.
	 */
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * Runs once per JVM: later callers find the engine set and return. It waits at most 200 × 50
	 * ms = 10 s for the MIDlet to set it, then returns even if it is still null.
	 */
	static synchronized void start() throws InterruptedException {
		if (Asterix3.engine == null) {
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--quiet", "Game.Asterix3" });
			for (int i = 0; i < 200 && Asterix3.engine == null; i++)
				Thread.sleep(50);
		}
	}

	/** Started, with the timer stopped so that only the test ticks the game */
	static void manual() throws InterruptedException {
		start();
		GameApp.canvas.stop();
		// Lets a timer tick already under way end before the test starts ticking by hand.
		Thread.sleep(60);
	}

	/** Back in the menu at scene, with no key held and the random numbers seeded, so that every run plays alike */
	static void menuAt(int scene) throws Exception {
		manual();
		java.lang.reflect.Field random = Screen.class.getDeclaredField("random");
		random.setAccessible(true);
		((java.util.Random) random.get(null)).setSeed(scene);
		// Clears both the held and the pressed keys, so nothing from an earlier test carries over.
		Screen.keyState = Screen.keys = 0;
		Screen.setMode(2);
		Screen.initialScene = scene;
		Screen.menu.armTimer();
	}

	private static Image frame;

	/** Ticks and paints, as the canvas timer does */
	static void tick(int n) {
		// Made once at the screen size and reused for every tick.
		if (frame == null)
			frame = Image.createImage(Screen.width, Screen.height);
		for (int i = 0; i < n; i++) {
			Asterix3.engine.tick();
			Asterix3.engine.paint(frame.getGraphics());
		}
	}

	private static int code(int key) {
		// Negative codes are raw; anything else is a game action turned into this canvas's key
		// code.
		return key < 0 ? key : GameApp.canvas.getKeyCode(key);
	}

	/** Presses and releases a game action (UP, FIRE...) or a soft key, one tick in between */
	static void press(int key) {
		Asterix3.engine.keyPressed(code(key));
		// The tick in between lets the game see the key held for at least one tick.
		tick(1);
		Asterix3.engine.keyReleased(code(key));
	}

	static void hold(int key, boolean down) {
		if (down)
			Asterix3.engine.keyPressed(code(key));
		else
			Asterix3.engine.keyReleased(code(key));
	}

	/** Paints a frame and returns its pixels, row by row */
	static int[] paint() {
		Image image = Image.createImage(Screen.width, Screen.height);
		Graphics g = image.getGraphics();
		Asterix3.engine.paint(g);
		// Row-major: pixel (x, y) sits at y * width + x.
		int[] rgb = new int[Screen.width * Screen.height];
		image.getRGB(rgb, 0, Screen.width, 0, 0, Screen.width, Screen.height);
		return rgb;
	}
}
