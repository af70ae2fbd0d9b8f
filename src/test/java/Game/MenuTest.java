/*
 * Drives the menu scenes with key presses and checks the scene number after each, reloading the
 * saved settings to prove that an answer or a reset reached storage. Each test starts from
 * Emulator.menuAt, which seeds the random numbers and clears held keys. The saved progress is
 * shared by all the tests, so the last one stores 0 again.
 */
package Game;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
	@Test
	public void theSoundPromptIsAnsweredSavedAndLeadsThroughTheTitleToTheMainMenu() throws Exception {
		Emulator.menuAt(5);
		// Set to true first, so only the DOWN then SOFT_LEFT answer can make it false.
		Screen.soundEnabled = true;
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SOFT_LEFT);
		assertFalse(Screen.soundEnabled);
		assertEquals(6, Screen.menu.scene);
		// loadProgress overwrites this only if the answer was stored.
		Screen.soundEnabled = true;
		Screen.loadProgress();
		assertFalse("the answer is in the record store", Screen.soundEnabled);
		Emulator.press(Emulator.FIRE);
		assertEquals(7, Screen.menu.scene);
	}

	@Test
	public void theMainMenuWrapsAndOpensEachItem() throws Exception {
		// Index n holds the scene reached after n DOWN presses from the first item; index 0 is
		// never used.
		int[] scenes = { -1, 9, 10, 8, 13 };
		for (int item = 1; item < scenes.length; item++) {
			Emulator.menuAt(7);
			for (int i = 0; i < item; i++)
				Emulator.press(Emulator.DOWN);
			Emulator.press(Emulator.FIRE);
			assertEquals(scenes[item], Screen.menu.scene);
			Emulator.press(Emulator.SOFT_RIGHT);
			assertEquals("back returns", 7, Screen.menu.scene);
		}
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		assertEquals("up from the first item wraps to exit", 13, Screen.menu.scene);
	}

	@Test
	public void progressShowsItsPercentAndHelpTurnsPages() throws Exception {
		Emulator.menuAt(7);
		Screen.progress = 5;
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(10, Screen.menu.scene);
		// With progress 5, the joined message lines must end in 26%.
		assertTrue(String.join("", java.util.Arrays.asList(messageLines())).endsWith("26%"));
		// Arming the timer with initialScene 8 switches straight to that scene, with no menu keys.
		Screen.initialScene = 8;
		Screen.menu.armTimer();
		int[] first = Emulator.paint();
		Emulator.press(Emulator.DOWN);
		assertFalse("the next page differs", java.util.Arrays.equals(first, Emulator.paint()));
		Emulator.press(Emulator.UP);
		assertArrayEquals(first, Emulator.paint());
	}

	private static String[] messageLines() throws Exception {
		java.lang.reflect.Field f = Screen.class.getDeclaredField("messageLines");
		f.setAccessible(true);
		return (String[]) f.get(null);
	}

	@Test
	public void optionsToggleSoundResetProgressAndScrollTheAbout() throws Exception {
		Emulator.menuAt(9);
		Screen.soundEnabled = true;
		Emulator.press(Emulator.FIRE);
		assertFalse(Screen.soundEnabled);
		assertEquals("Sound: off", Screen.getText(28));
		Screen.soundEnabled = true;
		Screen.loadProgress();
		assertFalse(Screen.soundEnabled);

		Screen.progress = 4;
		// Stored so that the reset below has a saved value to clear.
		Screen.saveSettings();
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(15, Screen.menu.scene);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals("no keeps the progress", 9, Screen.menu.scene);
		assertEquals(4, Screen.progress);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		// The second FIRE answers the reopened question, and this time progress drops to 0;
		// loadProgress then shows that the 0 was saved.
		Emulator.press(Emulator.FIRE);
		assertEquals(0, Screen.progress);
		Screen.progress = 3;
		Screen.loadProgress();
		assertEquals(0, Screen.progress);

		// Re-entering scene 9 puts its cursor back at the start, so UP reaches the last item,
		// which opens scene 12.
		Screen.initialScene = 9;
		Screen.menu.armTimer();
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		assertEquals(12, Screen.menu.scene);
		// The scroll lasts more than 100 ticks but ends within 400.
		Emulator.tick(100);
		assertEquals("still scrolling", 12, Screen.menu.scene);
		Emulator.tick(300);
		assertEquals("back at the main menu at its end", 7, Screen.menu.scene);
	}

	@Test
	public void exitAsksAndNoReturns() throws Exception {
		Emulator.menuAt(13);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals("no returns", 7, Screen.menu.scene);
	}

	@Test
	public void playStartsTheCampaignOrTheLevelList() throws Exception {
		Emulator.menuAt(7);
		Screen.progress = 0;
		Screen.saveSettings();
		Emulator.press(Emulator.FIRE);
		assertEquals("the campaign starts at level 10", 10, Screen.stage());
		assertFalse(Screen.levelSelected);

		Emulator.menuAt(7);
		Screen.progress = 4;
		Screen.saveSettings();
		Emulator.press(Emulator.FIRE);
		assertEquals(14, Screen.menu.scene);
		// With progress 4 the list holds 5 entries, and the first FIRE picks the last of them.
		assertEquals(5, Screen.choiceCount());
		Emulator.press(Emulator.FIRE);
		assertEquals("the last entry is level 9, part 1", 9, Screen.stage());
		assertEquals(1, Screen.levelPart);
		assertFalse(Screen.levelSelected);

		Emulator.menuAt(14);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		assertEquals(11, Screen.stage());
		assertTrue("an earlier entry is a replay", Screen.levelSelected);
		Screen.progress = 0;
		Screen.saveSettings();
	}
}
