/*
 * Canvas that passes keys, painting and size changes to a GameApp and drives the game loop from a
 * java.util.Timer. Each tick calls game.tick() and SoundManager.update(), then repaints and waits
 * until the display thread has processed that repaint. Without platform double buffering, frames
 * are drawn into an off-screen image and then copied to the screen. Hiding the canvas stops the
 * game and makes ticks do nothing until showNotify() sets running again.
 */
package Game;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
	private GameApp game;
	private boolean running = false;

	private boolean extraTasks;
	private java.util.Timer timer;
	private java.util.Timer extraTimer;
	private java.util.TimerTask task;
	private java.util.TimerTask extraTask;
	private int mode;
	private Image buffer;
	private Graphics bufferGraphics;

	/** Skips the very first paint() call. */
	private boolean skipFirstPaint = true;

	public GameScreen(GameApp p) {
		// Passing false keeps key events enabled, so keyPressed and keyReleased are called.
		super(false);
		// The off-screen buffer exists only when the platform does not double buffer, and paint()
		// and sizeChanged() test for this case.
		if (!isDoubleBuffered()) {
			buffer = Image.createImage(getWidth(), getHeight());
			bufferGraphics = buffer.getGraphics();
		}
		game = p;
	}
	public final void paint(Graphics g) {
		if (skipFirstPaint) {
			skipFirstPaint = false;
			return;
		}
		if (isDoubleBuffered()) {
			game.paint (g);
			return;
		}
		game.paint (bufferGraphics);
		g.drawImage (buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}
	public final void keyPressed(int keyCode) {
		game.keyPressed(keyCode);
	}
	public final void keyRepeated(int keyCode) {}
	public final void keyReleased(int keyCode) {
		game.keyReleased(keyCode);
	}
	public final void pointerPressed (int x, int y) {}
	public final void pointerReleased (int x, int y) {}
	public final void pointerDragged (int x, int y) {}
	public final void hideNotify() {
		// pause() only clears running, so the timer keeps firing but each tick returns at once.
		game.stop();
		pause();
	}
	public final void showNotify() {
		resume();
		game.start();
	}
	public final void sizeChanged(int w, int h) {
		// A buffer exists only in the non-double-buffered case, and it must match the new size or
		// the copy would be clipped.
		if (buffer != null) {
			buffer = Image.createImage(w, h);
			bufferGraphics = buffer.getGraphics();
		}
		game.sizeChanged (w, h);
	}
	public final void setFullScreenMode(boolean mode) {
		super.setFullScreenMode(mode);
	}
	public final void start(int period, int type) {
		// Starting again cancels any previous timer first, so two loops never tick the game at
		// once.
		if (task != null) stop();
		mode = type;
		running = true;
        extraTasks = false;
		task = new java.util.TimerTask() {
			@Override
			public final void run() {
				if (!running) return;
				game.tick();
				SoundManager.update();
                // syncWithDisplay blocks the timer thread until the display has run everything
                // queued before it, including this repaint, so ticks never get ahead of painting.
                // A canvas stopped by this tick, as when the MIDlet quits, is left alone.
                if (!extraTasks && running) {
					repaint();
					syncWithDisplay();
                }
			}
			private void syncWithDisplay() {
				// Wait until the display has processed the queued events
				Runnable r = new Runnable() {
					// The runnable locks itself, so setting done and calling notify pair with the
					// wait on the same object below.
					public final synchronized void run() { done = true; notify(); }
				};
				done = false;
				Display.getDisplay(GameApp.midlet).callSerially(r);
				synchronized (r) {
					// The loop guards against wakeups that come before done is set; an interrupt
					// is ignored and the wait goes on.
					while (!done) try { r.wait(); } catch (InterruptedException e) {}
				}
			}
			public boolean done = false;
		};
		timer = new java.util.Timer();
		// Type 1 measures each period from the end of the previous run (fixed delay); any other
		// type uses fixed rate, which runs late ticks back to back to catch up.
		if (type == 1) {
			timer.schedule(task, 0, period);
		}
		else {
			timer.scheduleAtFixedRate(task, 0, period);
		}
	}
	public final void stop() {
		if (timer != null) timer.cancel();
 		if (task != null) task.cancel();
        // The extra timer and task are cancelled only while extraTasks is set, but their fields
        // are cleared either way.
        if (extraTasks) {
			if (extraTimer != null) extraTimer.cancel();
			if (extraTask != null) extraTask.cancel();
        }
        extraTask = null;
		running = false;
        extraTasks = false;
        extraTimer = null;
        timer = null;
	}
	private void pause() {
		running = false;
	}
	private void resume() {
		running = true;
	}
	public final int getHeight() {
		return super.getHeight();
	}
	
	// getters
	public static boolean isRunning( GameScreen gs ){
		return gs.running;
	}
	public static int getMode( GameScreen gs ){
		return gs.mode;
	}
	public static GameApp getGame( GameScreen gs ){
		return gs.game;
	}
	public static boolean isExtraTasks( GameScreen gs ){
		return gs.extraTasks;
	}	
}
