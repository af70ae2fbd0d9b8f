/*
 * MIDlet lifecycle entry point: startApp creates a single Screen engine on first start, and start,
 * pause and destroy events are forwarded to Screen's static handlers.
 */
package Game;

import javax.microedition.midlet.MIDlet;

public final class Asterix3 extends MIDlet {
	public static Screen engine;

	public final void startApp() {
		if(engine == null)
			engine = new Screen(this);
		Screen.onStartApp();
	}

	public final void pauseApp() {
		if(engine != null) Screen.onPauseApp();
	}

	public final void destroyApp(boolean flag) {
		if(flag) {
			Screen.onDestroyApp();
			engine = null;
		}
	}

	public final void quit() {
		destroyApp(true);
		notifyDestroyed();
	}
}
