/*
 * Abstract base for the game: the constructor stores the MIDlet, builds the GameScreen canvas,
 * creates a SoundManager and makes the canvas current, while subclasses supply the lifecycle,
 * tick, paint and input callbacks.
 */
package Game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public abstract class GameApp {
	public static GameScreen canvas;
	public static MIDlet midlet;
	public GameApp(MIDlet m) {
		GameApp.midlet = m;
		canvas = new GameScreen(this);
		new SoundManager();
		Display.getDisplay(midlet).setCurrent(canvas);
	}
	public abstract void start();
	public abstract void stop();
	public abstract void tick();
	public abstract void paint(Graphics g);
	public abstract void keyPressed(int key);
	public abstract void keyReleased(int key);
	public abstract void pointerPressed(int x, int y);
	public abstract void sizeChanged(int w, int h);
}
