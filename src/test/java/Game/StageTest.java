/*
 * Plays whole levels by ticking, with a bot that may press or hold keys before each tick, and
 * checks how each one ends: won with the bot, lost with no input. Actors come from World's private
 * array through reflection, and any actor in state 5 is ignored. Positions are fixed point with 8
 * fraction bits, so >> 8 gives pixels.
 */
package Game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StageTest {
	private static Actor[] actors() throws Exception {
		java.lang.reflect.Field f = World.class.getDeclaredField("actors");
		f.setAccessible(true);
		return (Actor[]) f.get(null);
	}

	private static Actor first(int type) throws Exception {
		for (Actor a : actors())
			if (a != null && a.type == type && a.state != 5)
				return a;
		return null;
	}

	private static void start(int level) throws Exception {
		Emulator.menuAt(7);
		Screen.levelSelected = true;
		Screen.startLevel(level);
	}

	/** Ticks until the level ends, or at most max ticks; a bot plays each tick */
	private static void play(int max, Runnable bot) {
		// Stops as soon as a switch is pending, so won and lost see the ending state rather than
		// what follows it.
		for (int i = 0; i < max && !World.switchPending; i++) {
			bot.run();
			Emulator.tick(1);
		}
	}

	private static void lost() {
		assertTrue(World.switchPending);
		assertEquals(1, World.nextState);
		assertEquals(0, World.lives);
	}

	private static void won() {
		assertTrue(World.switchPending);
		assertEquals(2, World.nextState);
		Emulator.tick(60);
		// start sets levelSelected, so a won level counts as a replay and goes back to scene 7.
		assertEquals("a replay returns to the menu", 7, Screen.menu.scene);
	}

	@Test
	public void theRunnerJumpsAndDucksPastWhatComesAndIsCaughtOtherwise() throws Exception {
		start(5);
		play(2000, () -> {
			for (Actor a : actorsOrNone()) {
				if (a == null)
					continue;
				int gap = (a.x >> 8) - (World.player.x >> 8);
				// Acts when something is 24 to 58 px ahead and the player is in state 0: type 17
				// is ducked with DOWN, and types 34 and 16 (unless 16 is in state 1) are jumped
				// with UP.
				if (a.state != 5 && gap > 24 && gap < 58 && World.player.state == 0 && (a.type == 17 || a.type == 34 || a.type == 16 && a.state != 1))
					Emulator.press(a.type == 17 ? Emulator.DOWN : Emulator.UP);
			}
		});
		assertEquals("no catch", 3, World.lives);
		won();

		start(5);
		// 150 ticks with no input are enough for one catch, so lives go from 3 to 2.
		play(150, () -> {});
		assertEquals("a catch costs a life", 2, World.lives);
		play(2000, () -> {});
		lost();
	}

	/** Walks the player under the lowest of what falls or rises (type) */
	private static void follow(int type) {
		Actor target = null;
		for (Actor a : actorsOrNone())
			if (a != null && a.type == type && a.state != 5 && (target == null || a.y > target.y))
				target = a;
		int gap = target == null ? 0 : (target.x - World.player.x) >> 8;
		// A catch needs the player standing: it stops once under what comes down
		int slack = target != null && target.y > World.player.y - (80 << 8) ? 10 : 2;
		// gap cannot be both below -slack and above slack, so at most one arrow is held and the
		// other is released.
		Emulator.hold(Emulator.LEFT, gap < -slack);
		Emulator.hold(Emulator.RIGHT, gap > slack);
	}

	@Test
	public void theCatcherCatchesWhatIsThrownAndMissesCostLives() throws Exception {
		for (int level = 10; level <= 11; level++) {
			start(level);
			play(3000, () -> follow(26));
			won();
			start(level);
			play(3000, () -> {});
			lost();
		}
	}

	@Test
	public void theLauncherCatchesWhatRisesLateInItsFlight() throws Exception {
		start(1);
		play(3000, () -> follow(35));
		won();
		start(1);
		play(3000, () -> {});
		lost();
	}

	/** Drops the player onto the opponent's head, as a jump lands on it */
	private static void stomp() {
		Actor player = World.player;
		player.setState(2);
		player.cooldown = 0;
		// Screen.width << 7 is half the width in fixed point: 176 << 7 is 88 << 8, the centre.
		World.opponent.x = player.x = Screen.width << 7;
		if (World.opponent.state != 4)
			World.opponent.setState(6);
		player.y = World.opponent.y - (60 << 8);
		player.dy = 512;
		int hits = World.opponent.extra;
		// Waits up to 20 ticks for the opponent's hit count to change.
		for (int i = 0; i < 20 && World.opponent.extra == hits; i++)
			Emulator.tick(1);
	}

	@Test
	public void theDuelIsWonWhenTheOpponentsHitsRunOut() throws Exception {
		start(12);
		assertNotNull("kind 16 stands at the centre", first(16));
		stomp();
		assertEquals(8, World.score);
		assertEquals(4, World.opponent.state);
		assertEquals(3, World.opponent.extra);
		// With one hit left, the next stomp beats it.
		World.opponent.extra = 1;
		World.opponent.setState(6);
		stomp();
		assertEquals("beaten", 1, World.opponent.state);
		// Bouncing on it while it falls, with up and the arrow toward it held, leaves it beaten
		int score = World.score;
		play(300, () -> {
			Emulator.hold(Emulator.UP, true);
			Emulator.hold(Emulator.RIGHT, World.opponent.x > World.player.x);
			Emulator.hold(Emulator.LEFT, World.opponent.x < World.player.x);
		});
		Emulator.hold(Emulator.UP, false);
		assertTrue("stomped while falling", World.score > score);
		assertEquals(3, World.lives);
		won();

		start(3);
		play(6000, () -> {});
		lost();
	}

	@Test
	public void aSequencesLengthIsReadWithoutTouchingTheSprite() {
		SpriteAnimation sprite = new SpriteAnimation(null, SpriteAnimation.readIntArray(183));
		int frames = sprite.getSequenceFrameCount(0);
		// Reading the count leaves the sprite with no sequence (-1) and frame table 0.
		assertEquals(-1, sprite.sequenceIndex);
		assertEquals(0, sprite.frameTable);
		sprite.setSequence(0);
		assertEquals(frames, sprite.frameCount);
	}

	private static Actor[] actorsOrNone() {
		try {
			return actors();
		} catch (Exception e) {
			// A failed reflection gives the bots no actors instead of an exception.
			return new Actor[0];
		}
	}
}
