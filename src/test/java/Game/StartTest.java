/*
 * Runs the real canvas timer to check the screen size and that the first intro scene passes after
 * 2 s. It then ticks by hand to test keys and hide/show pausing, and ends with an exit on the
 * timer while a default handler records anything thrown on any thread.
 */
package Game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void theMidletStartsRunsItsIntroOnTheTimerPausesAndEnds() throws Exception {
		Emulator.manual();
		Screen.setMode(2);
		Screen.initialScene = 1;
		Screen.menu.armTimer();
		GameApp.canvas.start(50, 1);
		assertEquals(176, Screen.width);
		assertEquals(220, Screen.height);
		assertEquals(1, Screen.menu.scene);
		Thread.sleep(2600);
		assertEquals("the first intro screen gives way after 2 s", 2, Screen.menu.scene);
		// Stops the timer again, so only the presses tick.
		Emulator.manual();
		Emulator.press(Emulator.FIRE);
		assertEquals("a key moves on at once", 3, Screen.menu.scene);

		GameApp.canvas.hideNotify();
		Emulator.press(Emulator.FIRE);
		assertEquals("hidden, the game stands still", 3, Screen.menu.scene);
		GameApp.canvas.showNotify();
		Emulator.press(Emulator.FIRE);
		assertEquals(5, Screen.menu.scene);

		// Exit, yes, on the canvas timer: the MIDlet ends, with nothing thrown on any thread
		Emulator.menuAt(13);
		Throwable[] thrown = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
		GameApp.canvas.start(50, 1);
		Asterix3.engine.keyPressed(GameApp.canvas.getKeyCode(Emulator.FIRE));
		Thread.sleep(500);
		assertNull("ended", Asterix3.engine);
		assertNull(thrown[0]);
	}
}
