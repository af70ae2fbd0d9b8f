/*
 * Tests play levels 2 and 7 through Emulator's hold, tick and paint calls, and read Board's
 * private static fields by reflection to check the unclaimed area, lives and how the level ends.
 * Each level test first calls board(), which opens menu scene 7, starts the level and strips out
 * the hunters and fighters (and patrols unless kept), so only the player's routes decide the
 * outcome.
 */
package Game;

import static org.junit.Assert.*;

import org.junit.Test;

public class BoardTest {
	private static Object field(String name) throws Exception {
		java.lang.reflect.Field f = Board.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	private static void set(String name, Object value) throws Exception {
		java.lang.reflect.Field f = Board.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Level n on its board, with the hunter and the fighter taken off, and the patrol too unless kept */
	private static void board(int n, boolean keepPatrol) throws Exception {
		Emulator.menuAt(7);
		// The arrays are replaced only after startLevel, once World.begin has created and
		// initialised the Board.
		Screen.startLevel(n);
		set("hunters", new Actor[0]);
		set("hunterNodes", new SegmentNode[0]);
		set("fighters", new Actor[0]);
		if (!keepPatrol) {
			set("patrols", new Actor[0]);
			set("patrolNodes", new SegmentNode[0]);
		}
	}

	private static void move(int key, int ticks) {
		Emulator.hold(key, true);
		Emulator.tick(ticks);
		Emulator.hold(key, false);
	}

	private static Actor player() throws Exception {
		return (Actor) field("player");
	}

	private static int area() throws Exception {
		return ((Integer) field("remainingArea")).intValue();
	}

	private static int tilePixels() {
		int n = 0;
		// Masking to the low 24 bits ignores alpha, so every painted pixel of the tile colour is
		// counted.
		for (int p : Emulator.paint())
			if ((p & 0xffffff) == 0xf6cb80)
				n++;
		return n;
	}

	@Test
	public void closingARouteShrinksTheUnclaimedArea() throws Exception {
		board(2, false);
		int before = tilePixels();
		// The unclaimed area starts at 164 by 200, and one route from top to bottom leaves 82 by
		// 200.
		assertEquals(164 * 200, area());
		move(Emulator.DOWN, 3);
		Emulator.tick(200);
		assertEquals("the route from top to bottom halves the area", 82 * 200, area());
		// The painted tile pixels must fall by half, give or take 100.
		assertEquals(before / 2, tilePixels(), 100);
		assertEquals(3, World.lives);
	}

	@Test
	public void crossingTheOwnRouteCostsALifeAndTheLastEndsTheGame() throws Exception {
		board(2, false);
		move(Emulator.DOWN, 40);
		move(Emulator.RIGHT, 20);
		move(Emulator.UP, 20);
		move(Emulator.LEFT, 40);
		Emulator.tick(16);
		assertEquals(2, World.lives);
		assertEquals("the player starts again at the top", 9, player().y >> 8);
		assertFalse(World.switchPending);

		World.lives = 1;
		move(Emulator.DOWN, 40);
		move(Emulator.RIGHT, 20);
		move(Emulator.UP, 20);
		move(Emulator.LEFT, 40);
		Emulator.tick(16);
		assertTrue(World.switchPending);
		assertEquals(1, World.nextState);
		// 60 ticks outlast the 50-tick closing message, after which finishLevel sees nextState 1
		// and setMode(2) sets level 0 and initialScene 7.
		Emulator.tick(60);
		assertEquals("game over returns to the main menu", 0, Screen.stage());
		assertEquals(7, Screen.menu.scene);
	}

	@Test
	public void aPatrolsLineStopsAnOpenRoute() throws Exception {
		board(2, true);
		Actor patrol = ((Actor[]) field("patrols"))[0];
		// The patrol is set at x 120, y 150, moving down, with its line moved to its column so the
		// player's route running right must cross it.
		patrol.x = 120 << 8;
		patrol.y = 150 << 8;
		((boolean[]) field("patrolMoveUp"))[0] = false;
		SegmentNode line = ((SegmentNode[]) field("patrolNodes"))[0];
		line.x1 = line.x2 = patrol.x;
		move(Emulator.DOWN, 40);
		move(Emulator.RIGHT, 40);
		Emulator.tick(15);
		assertEquals(2, World.lives);
	}

	@Test
	public void aHunterOnTheRouteFollowsItToThePlayer() throws Exception {
		board(2, false);
		Actor hunter = new Actor(21);
		set("hunters", new Actor[] { hunter });
		set("hunterNodes", new SegmentNode[1]);
		Emulator.hold(Emulator.DOWN, true);
		Emulator.tick(20);
		hunter.x = player().x;
		hunter.y = 12 << 8;
		// Ticks one at a time, at most 200, until Board's phase leaves 0.
		for (int i = 0; i < 200 && ((Integer) field("phase")).intValue() == 0; i++)
			Emulator.tick(1);
		Emulator.hold(Emulator.DOWN, false);
		assertEquals("the hunter kills where it reaches the player", player().y >> 8, hunter.y >> 8, 1);
	}

	@Test
	public void splittingALoneLegKeepsTheRouteOpen() {
		SegmentRing ring = new SegmentRing(null, new SegmentNode(null, 0, 0, 0, 40));
		ring.splitNode(ring.head, 0, 20);
		ring.append(new SegmentNode(null, 0, 40, 30, 40));
		assertEquals(30, ring.tail.x2);
		assertEquals(20, SegmentNode.getLinks(ring.head)[1].y1);
	}

	/** Cuts the one unclaimed rectangle down its middle, from the edge the player stands on */
	private static void cutMiddle() throws Exception {
		SegmentNode rect = ((SegmentRing) field("hazardRing")).head;
		// Coordinates are 8.8 fixed point, so shifting the sum by 9 halves it and drops the
		// fraction: x1 0 and x2 176 << 8 give 88.
		int middle = (rect.x1 + rect.x2) >> 9;
		Actor player = player();
		int dx = middle - (player.x >> 8);
		move(dx > 0 ? Emulator.RIGHT : Emulator.LEFT, Math.abs(dx));
		move(player.y >> 8 < 100 ? Emulator.DOWN : Emulator.UP, 3);
		Emulator.tick(200);
	}

	@Test
	public void leavingSevenPercentWinsAndTheCampaignGoesOn() throws Exception {
		board(7, false);
		Screen.levelSelected = false;
		// Level 7 is CAMPAIGN index 7, so with progress 7 a win raises it to 8 and starts
		// CAMPAIGN[8], level 3.
		Screen.progress = 7;
		int cuts = 0;
		while (!World.switchPending && cuts++ < 6)
			cutMiddle();
		assertTrue(area() * 100 / (176 * 220) <= 7);
		assertEquals(2, World.nextState);
		assertTrue(World.showLoading);
		Emulator.tick(60);
		assertEquals("progress is saved", 8, Screen.progress);
		assertEquals("the campaign's next level starts", 3, Screen.stage());

		board(7, false);
		// As a replay, the win still reaches finishLevel, but campaignIndex 7 no longer equals
		// progress 8, so progress stays and the menu returns.
		Screen.levelSelected = true;
		while (!World.switchPending)
			cutMiddle();
		Emulator.tick(60);
		assertEquals("a replay returns to the menu", 7, Screen.menu.scene);
		assertEquals(8, Screen.progress);
		// Saving progress 0 keeps this test's progress out of the stored settings.
		Screen.progress = 0;
		Screen.saveSettings();
	}
}
