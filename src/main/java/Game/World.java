package Game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The level being played: its state, actors, ground, camera and how it ends. Levels 2 and 7 run a
 * Board; the others run actors on a stage: the runner (5, 6), the catch (10, 11), the duel (3, 8,
 * 12) or the launch-and-catch (1, 4, 9, 13). An instance is Screen.effects, the short-lived marks.
 */
public final class World {
	/** Height of the ground strip at the bottom of the screen */
	private static final int GROUND = 20;
	private static final int RUNNER = 1, CATCH = 2, DUEL = 3, LAUNCH = 4;
	/** Hits the duel's opponent takes before it is beaten */
	private static final int OPPONENT_HITS = 4;

	/** 0 playing, 102 while a catch plays out, 100 while the closing message shows */
	public static int state;
	/** How the level ends once switchPending: 2 won, 1 lost */
	public static int nextState;
	public static boolean switchPending;
	public static boolean showLoading;
	public static int lives;
	public static int score;
	public static int remaining;
	public static int phase;
	public static int catchTimer;
	public static int ropeY;
	public static boolean levelOver;
	public static int levelWidth;
	public static int cameraX;
	public static int cameraY;
	public static int viewX;
	public static int viewY;
	public static int viewWidth;
	public static int viewHeight;
	public static Actor player;
	public static Actor opponent;
	public static Actor partner;
	public static Font font;
	public static final String warnAttack = "!";
	public static final String warnLeft = "<<";
	public static final String warnRight = ">>";

	private static String warning;
	private static int warningX;
	private static int warningY;
	private static Actor[] actors;
	private static int actorCount;
	private static int kind;
	private static int opponentState;
	private static Board board;
	private static MapLayer map;
	private static Background backdrop;
	private static Scroller scroller;

	/** Marks alive now */
	public int count;
	private final int[] markX = new int[4];
	private final int[] markY = new int[4];
	private final int[] markTicks = new int[4];

	public static int groundY() {
		return Screen.height - GROUND;
	}

	public static void begin(int level) {
		// Drops whatever the previous level left before anything new is loaded.
		end();
		state = nextState = score = phase = catchTimer = 0;
		lives = 3;
		levelOver = switchPending = showLoading = false;
		viewX = viewY = 0;
		viewWidth = levelWidth = Screen.width;
		viewHeight = Screen.height;
		actors = new Actor[16];
		actorCount = 0;
		Screen.effects = new World();
		scroller = new Scroller();
		scroller.updateGroundLevel();
		// This is 8.8 fixed point: width << 7 is half the width << 8, so cameraX starts at 0. For
		// example, width 176 gives 22528, which is 88 pixels.
		scroller.positionX = Screen.width << 7;
		// With the position on the ground line, cameraY starts at 0.
		scroller.positionY = groundY() << 8;
		switch (level) {
			// Board levels return here with no actors, and with kind, remaining and the spawn
			// limit left unset. tick and paint hand everything to the board.
			case 2:
			case 7:
				board = new Board(Screen.width, Screen.height);
				board.initLevel();
				return;
			case 9:
				backdrop = new Background();
				backdrop.load();
				break;
			default:
				map = new MapLayer(100 + level, 120 + level, 16, GROUND);
		}
		Actor.setSpawnLimit(15);
		remaining = 10;
		switch (level) {
			case 5:
			case 6:
				kind = RUNNER;
				add(4);
				add(5);
				add(32);
				add(31);
				// In level 5 this first 16 is in state 1, which approaches() leaves out, so it is
				// not counted as it passes. The delayed one is counted.
				add(16).state = level == 5 ? 1 : 0;
				add(29);
				if (level == 5) {
					partner = add(23);
					partner.setPosition(-64, Screen.height - 5);
					add(16).respawnDelayed();
					add(17).respawnDelayed();
					add(34).respawnDelayed();
				} else {
					add(37);
					add(30).respawnDelayed();
					add(33).respawnDelayed();
				}
				Actor.setSpawnLimit(80);
				player = add(18);
				break;
			case 10:
			case 11:
				kind = CATCH;
				if (level == 11) {
					add(31);
					add(16);
				}
				add(26);
				player = add(38);
				break;
			case 3:
			case 8:
			case 12:
				kind = DUEL;
				if (level == 12)
					add(16);
				player = add(39);
				SpriteEntry.entries[28].load();
				// The opponent is built here directly with OPPONENT_HITS, not through add.
				opponent = actors[actorCount++] = new Actor(28, OPPONENT_HITS);
				// -1 matches no state, so rules records the opponent's first state on its first
				// call.
				opponentState = -1;
				break;
			default:
				kind = LAUNCH;
				// This gives 8, 12 or 16 for parts 1 to 3.
				if (level == 9)
					remaining = 4 + 4 * Screen.levelPart;
				add(35);
				player = add(27);
		}
		// Places every actor once before the first tick.
		for (int i = 0; i < actorCount; i++)
			actors[i].update();
	}

	private static Actor add(int type) {
		SpriteEntry.entries[type].load();
		// The array holds at most 16 actors; the runner's level 5 adds 11.
		return actors[actorCount++] = new Actor(type);
	}

	/** Drops the level's board, map, backdrop and actors */
	public static void end() {
		if (board != null)
			Board.reset();
		if (map != null)
			map.dispose();
		if (backdrop != null)
			backdrop.release();
		board = null;
		map = null;
		backdrop = null;
		actors = null;
		actorCount = 0;
		player = opponent = partner = null;
		warning = null;
	}

	/** Ends the level with nextState next (2 won, 1 lost) once its message has been shown */
	public static void finish(int next) {
		// Only the first call counts, so a later win or loss cannot change the outcome.
		if (switchPending)
			return;
		switchPending = true;
		nextState = next;
		state = 100;
		// Played once, not looped.
		Screen.setTrack(next == 2 ? 1 : 2, false);
		Screen.showText(next == 2 ? Screen.getText(40) + Screen.getText(141) : Screen.getText(142));
	}

	public static void tick() {
		if (board != null) {
			// The board keeps running until the level ends, then freezes while the message shows.
			if (!switchPending)
				board.update();
			return;
		}
		// Actors and rules stop once the level is ending. Marks, camera and backdrop keep moving
		// while the message shows.
		if (!switchPending) {
			steer();
			Actor.incrementSpawned();
			for (int i = 0; i < actorCount; i++) {
				actors[i].tick();
				// Once its hits have run out, the opponent's fall plays out whatever the player does:
				// a stomp neither sets it back nor counts toward the bounce that calls its attack.
				if (kind == DUEL && opponent.extra <= 0) {
					opponent.state = 1;
					player.swingAngle = 0;
				}
			}
			rules();
		}
		Screen.effects.tickMarks();
		scroller.updateX();
		scroller.updateY();
		// The scroller position is held at the screen's centre horizontally and at groundY
		// vertically.
		cameraX = (scroller.positionX >> 8) - (Screen.width >> 1);
		cameraY = (scroller.positionY >> 8) - groundY();
		if (map != null) {
			map.setScroll(cameraX, cameraY);
			map.updateBackground();
		}
		if (backdrop != null)
			backdrop.advance();
	}

	/** The player input that the actors read but do not set themselves */
	private static void steer() {
		int held = Screen.keyState;
		if (kind == RUNNER) {
			// The runner acts only from standing (state 0) and not during a catch. It reads
			// presses, so there is one action per press.
			if (phase == 1 || player.state != 0)
				return;
			// 0x11 is up or fire.
			if ((Screen.keys & 0x11) != 0) {
				player.setState(2);
			} else if ((Screen.keys & 8) != 0) {
				player.setState(3);
				player.swingAngle = 20;
			}
		} else if ((kind == CATCH || kind == LAUNCH) && (player.state == 0 || player.state == 6)) {
			// 6 means left or right is held, and left wins when both are. 768 is 3 pixels a tick
			// in 8.8.
			if ((held & 6) != 0) {
				player.dx = (held & 2) != 0 ? -768 : 768;
				player.setState(6);
			} else {
				// Releasing the key stops a walk. Other states are left to the actor.
				player.setState(0);
			}
		}
	}

	private static void rules() {
		if (kind == RUNNER) {
			if (phase == 1) {
				// The player blinks and cannot be caught again while a catch plays out, and for a
				// while after.
				if (state != 102)
					player.cooldown = 60;
				state = 102;
				// The catch ends once catchTimer goes below 0.
				if (--catchTimer < 0) {
					lives--;
					phase = state = 0;
					player.flags &= ~4;
					// All are placed again; the approachers wait off screen and come back one by one
					// through the spawn timer.
					for (int i = 0; i < actorCount; i++) {
						actors[i].update();
						if (approaches(actors[i]))
							actors[i].respawnDelayed();
					}
				}
			}
			for (int i = 0; i < actorCount; i++) {
				Actor a = actors[i];
				// An approacher counts once it is wholly past the left edge. It is not counted
				// during a catch or while it waits to return, and remaining stops at 0.
				if (phase == 0 && approaches(a) && a.state != 5 && (a.x >> 8) + a.sprite.seqWidth < 0) {
					if (remaining > 0)
						remaining--;
					a.respawnDelayed();
				}
			}
		} else if (kind == DUEL && opponent.state != opponentState) {
			if (opponent.state == 4 && --opponent.extra <= 0)
				opponent.setState(1);
			opponentState = opponent.state;
		}
		// Losing the last life wins over a level finish on the same tick.
		if (lives <= 0)
			finish(1);
		else if (kind == DUEL ? levelOver : remaining <= 0)
			finish(2);
	}

	/** The runner's actors that come from the right and are counted as they pass */
	private static boolean approaches(Actor a) {
		switch (a.type) {
			case 16:
				// Only in level 5, and never the first 16, which was put in state 1.
				return Screen.stage() == 5 && a.state != 1;
			case 17:
			case 30:
			case 33:
			case 34:
				return true;
		}
		return false;
	}

	/** Whether actor touches any other actor that is not waiting to return */
	public static boolean overlapsOthers(Actor actor) {
		for (int i = 0; i < actorCount; i++)
			if (actors[i] != actor && actors[i].state != 5 && actors[i].collidesWith(actor))
				return true;
		return false;
	}

	public static void showWarning(String text, int x, int y) {
		warning = text;
		warningX = x;
		warningY = y;
	}

	public static void clearWarning() {
		warning = null;
	}

	public static void paint(Graphics g) {
		if (board != null) {
			Board.render(g);
			for (int i = 0; i < lives; i++)
				Screen.drawImage(g, Board.iconImage, 2 + i * (Board.iconImage.getWidth() + 2), 0, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (map != null) {
			map.paintBackground(g);
			map.paintLayer(g);
		}
		if (backdrop != null)
			backdrop.paint(g);
		// Actors are drawn between the map layer and its foreground, so the foreground covers
		// them.
		for (int i = 0; i < actorCount; i++)
			actors[i].render(g);
		if (map != null)
			map.paintForeground(g);
		if (backdrop != null)
			backdrop.paintFront(g);
		Screen.effects.paintMarks(g);
		g.setColor(0xff0000);
		if (warning != null)
			g.drawString(warning, warningX, warningY, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0x000000);
		g.drawString("x" + lives + "  " + score, 2, 0, Graphics.TOP | Graphics.LEFT);
		// The duel shows no remaining count.
		if (kind != DUEL)
			g.drawString(String.valueOf(remaining), Screen.width - 2, 0, Graphics.TOP | Graphics.RIGHT);
	}

	// marks

	/** Shows a mark at x, y (8.8 fixed point) for ticks ticks */
	public final void spawn(int x, int y, int ticks) {
		// At most four marks exist; any more are dropped.
		if (count == markX.length)
			return;
		markX[count] = x;
		markY[count] = y;
		markTicks[count++] = ticks;
	}

	/** The duel opponent's next state: walk (6), or attack from above (7) or below (8) */
	public final int pickState() {
		// Each of 6, 7 and 8 comes up with about equal chance.
		return Screen.random(6, 8);
	}

	private void tickMarks() {
		// This runs from the end, because the mark moved into a freed slot comes from above i and
		// has already been ticked this pass. A mark spawned with 1 tick is gone after the next
		// tick.
		for (int i = count - 1; i >= 0; i--)
			if (--markTicks[i] <= 0) {
				count--;
				markX[i] = markX[count];
				markY[i] = markY[count];
				markTicks[i] = markTicks[count];
			}
	}

	private void paintMarks(Graphics g) {
		g.setColor(0xffff00);
		// Converts 8.8 to pixels, then to screen position by the camera and the view offset.
		for (int i = 0; i < count; i++)
			g.drawString("*", (markX[i] >> 8) - cameraX + viewX, (markY[i] >> 8) - cameraY + viewY, Graphics.BASELINE | Graphics.HCENTER);
	}
}
