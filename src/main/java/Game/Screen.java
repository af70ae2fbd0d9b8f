package Game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The engine: ticks and paints the menu (mode 2) or the level (mode 1), turns keys into bits,
 * reads resources by number from /res, keeps the saved settings and plays the music.
 */
public final class Screen extends GameApp {
	/** Milliseconds between ticks */
	private static final int PERIOD = 50;
	/** Resource numbers of the texts and of the first music track (menu, level complete, game over) */
	private static final int TEXTS = 0;
	/**
	 * The tracks are loaded in order, starting from resource TRACKS.
	 */
	private static final int TRACKS = 1;
	private static final int TRACK_COUNT = 3;
	/** Ticks a showText message stays up */
	private static final int TEXT_TICKS = 50;
	/** The campaign in unlock order, as MenuScene's levelCodes; 91 to 93 are parts 1 to 3 of level 9 */
	private static final int[] CAMPAIGN = { 10, 4, 6, 11, 91, 1, 92, 7, 3, 12, 5, 13, 93, 8, 2 };
	private static final String STORE = "settings";

	public static int width;
	public static int height;
	public static boolean running;
	/** Key bits held now, and pressed since the last tick: 1 up, 2 left, 4 right, 8 down, 0x10 fire, 0x20 and 0x40 soft keys */
	public static int keyState;
	public static int keys;
	private static int keysLatched;
	public static int initialScene = 1;
	/** Set by MenuScene: 2 play, 3 quit */
	public static int gameState;
	public static int levelPart = 1;
	public static boolean levelSelected;
	public static boolean soundEnabled = true;
	public static int progress;
	public static World effects = new World();
	public static final int[] soundPromptTexts = { 4, 5 };
	public static final int[] yesNoTexts = { 1, 2 };

	private static final Random random = new Random();
	private static String[] texts;
	private static int mode = 2;
	private static int level;
	private static int campaignIndex;
	static MenuScene menu;
	private static Image menuBackground;
	private static int softLeft = -1;
	private static int softRight = -1;
	private static int track = -1;
	private static String[] textLines;
	private static int textTimer;
	private static String[] choiceTitle;
	private static String[] choices;
	private static int choiceIndex;
	private static int choiceFirst;
	private static int choiceY;
	private static String[] messageLines;
	private static int messageX;
	private static int messageY;
	private static int messageW;
	private static int messageH;
	private static String[] pageLines;
	private static int pageFirst;

	public Screen(MIDlet m) {
		super(m);
		canvas.setFullScreenMode(true);
		width = canvas.getWidth();
		height = canvas.getHeight();
		World.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
		loadProgress();
		SoundManager.allocate(TRACK_COUNT);
		for (int i = 0; i < TRACK_COUNT; i++)
			SoundManager.loadMidi(loadData(TRACKS + i));
		menu = new MenuScene();
		menu.armTimer();
		// Set before the timer starts, so the first tick is not skipped.
		running = true;
		canvas.start(PERIOD, 1);
	}

	public static void onStartApp() {
		running = true;
	}

	public static void onPauseApp() {
		running = false;
		stopSound();
	}

	public static void onDestroyApp() {
		running = false;
		canvas.stop();
		SoundManager.releaseAll();
	}

	public final void start() {
		running = true;
	}

	public final void stop() {
		running = false;
	}

	public final void sizeChanged(int w, int h) {
		width = w;
		height = h;
	}

	public final void tick() {
		if (!running)
			return;
		updateInput();
		if (mode == 2) {
			menu.update();
			if (gameState == 3) {
				((Asterix3) midlet).quit();
				return;
			}
		} else {
			World.tick();
			// finish set textTimer through showText, so the switch waits until the closing message
			// has counted down. Because this check comes before the decrement below, finishLevel
			// runs on the tick after the message clears.
			if (World.switchPending && textTimer == 0)
				finishLevel();
		}
		if (textTimer > 0 && --textTimer == 0)
			textLines = null;
		// A press counts for one tick only. A press that arrives between ticks waits in
		// keysLatched until the next updateInput.
		keys = 0;
	}

	/** Sets the game's one font, which all drawing below uses */
	public final void paint(Graphics g) {
		g.setClip(0, 0, width, height);
		g.setFont(World.font);
		if (mode == 2)
			menu.render(g);
		else
			World.paint(g);
		if (textLines != null) {
			// The box holds the lines plus 4 pixels above and below, and is centred on the screen.
			// Its text is wrapped 4 pixels inside each side.
			int h = textLines.length * lineHeight() + 8;
			drawBox(g, 8, (height - h) >> 1, width - 16, h);
			drawLines(g, textLines, 0, textLines.length, width >> 1, ((height - h) >> 1) + 4, 0, Graphics.TOP | Graphics.HCENTER);
		}
		// The soft key labels are drawn last, above any message box.
		g.setColor(0x000000);
		if (softLeft >= 0)
			g.drawString(getText(softLeft), 2, height, Graphics.BOTTOM | Graphics.LEFT);
		if (softRight >= 0)
			g.drawString(getText(softRight), width - 2, height, Graphics.BOTTOM | Graphics.RIGHT);
	}

	// input

	private static int keyBit(int keyCode) {
		// -6 and -7 are taken as the left and right soft keys (0x20 and 0x40) before any game
		// action is looked up.
		if (keyCode == -6)
			return 0x20;
		if (keyCode == -7)
			return 0x40;
		// getGameAction throws IllegalArgumentException for a code that is not a key. That case,
		// and a key with no game action, both give 0.
		try {
			switch (canvas.getGameAction(keyCode)) {
				case Canvas.UP: return 1;
				case Canvas.LEFT: return 2;
				case Canvas.RIGHT: return 4;
				case Canvas.DOWN: return 8;
				case Canvas.FIRE: return 0x10;
			}
		} catch (IllegalArgumentException e) {
		}
		return 0;
	}

	public final void keyPressed(int key) {
		int bit = keyBit(key);
		keyState |= bit;
		// The latch keeps a press that is released again before the next tick.
		keysLatched |= bit;
	}

	public final void keyReleased(int key) {
		// Only the held bit is cleared, so a latched press still counts in the next tick.
		keyState &= ~keyBit(key);
	}

	public final void pointerPressed(int x, int y) {
	}

	/** Adds the keys pressed since the last call to keys, which tick clears once the tick is done. */
	public static void updateInput() {
		keys |= keysLatched;
		keysLatched = 0;
	}

	// basics

	public static int stage() {
		return level;
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	/** A number from a to b, both included */
	public static int random(int a, int b) {
		// The >>> 1 makes the number non-negative, so the remainder runs from 0 to b - a. For
		// example, random(6, 8) gives 6, 7 or 8. This needs b >= a.
		return a + (random.nextInt() >>> 1) % (b - a + 1);
	}

	// resources

	private static InputStream stream(int id) {
		InputStream in = Screen.class.getResourceAsStream("/res/" + id);
		// A missing resource throws here, so callers never get null.
		if (in == null)
			throw new RuntimeException("No resource " + id);
		return in;
	}

	public static Image loadImage(int id) {
		try {
			return Image.createImage(stream(id));
		} catch (java.io.IOException e) {
			throw new RuntimeException("Unable to load image " + id + ": " + e);
		}
	}

	public static DataInputStream openResource(int id) {
		return new DataInputStream(stream(id));
	}

	public static byte[] loadData(int id) {
		try {
			InputStream in = stream(id);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (java.io.IOException e) {
			throw new RuntimeException("Unable to load " + id + ": " + e);
		}
	}

	/** Text number id: line id of the text resource, with \n standing for a line break. Text 28 is followed by its sound-off form. */
	public static String getText(int id) {
		// The text file is parsed once, on the first call. Every later call only reads the array.
		if (texts == null) {
			try {
				String all = new String(loadData(TEXTS), "UTF-8");
				Vector list = new Vector();
				// Lines are split at '\n'. A final '\n' adds no empty entry, but an empty line
				// between two others does, which keeps the numbering.
				for (int start = 0, end; start < all.length(); start = end + 1) {
					end = all.indexOf('\n', start);
					if (end < 0)
						end = all.length();
					StringBuffer line = new StringBuffer(all.substring(start, end));
					// This scans from the end, so deleting a character never shifts a position
					// still to be checked. A typed backslash followed by n becomes a real line
					// break.
					for (int i = line.length() - 2; i >= 0; i--)
						if (line.charAt(i) == '\\' && line.charAt(i + 1) == 'n') {
							line.deleteCharAt(i + 1);
							line.setCharAt(i, '\n');
						}
					list.addElement(line.toString());
				}
				texts = new String[list.size()];
				list.copyInto(texts);
			} catch (java.io.UnsupportedEncodingException e) {
				throw new RuntimeException(e.toString());
			}
		}
		// So text 29 must hold the sound-off form of text 28.
		if (id == 28 && !soundEnabled)
			id++;
		// An id past the last line throws ArrayIndexOutOfBoundsException.
		return texts[id];
	}

	public static String[] getTexts(int[] ids) {
		String[] result = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			result[i] = getText(ids[i]);
		return result;
	}

	// drawing

	public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
		if (image != null)
			g.drawImage(image, x, y, anchor);
	}

	public static void drawImageRegion(Graphics g, Image image, int x, int y, int w, int h, int transform, int dx, int dy, int anchor) {
		if (image != null)
			g.drawRegion(image, x, y, w, h, transform, dx, dy, anchor);
	}

	public static void drawTile(Graphics g, Image image, int x, int y, int anchor) {
		// TOP and LEFT are always added to the anchor.
		drawImage(g, image, x, y, anchor | Graphics.TOP | Graphics.LEFT);
	}

	public static void drawText(Graphics g, String text, int x, int y) {
		g.setColor(0x000000);
		g.drawString(text, x, y, Graphics.BASELINE | Graphics.LEFT);
	}

	public static int stringWidth(String text) {
		return World.font.stringWidth(text);
	}

	private static int lineHeight() {
		return World.font.getHeight();
	}

	/** Breaks text into lines no wider than maxWidth, at spaces and at line breaks */
	public static String[] wrapText(String text, int maxWidth) {
		Vector lines = new Vector();
		int start = 0;
		// The <= lets an empty text, or one ending in '\n', yield a final empty line.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			int lineEnd = end;
			// The line shrinks to the last space after start. With no such space it drops one
			// character at a time, so a word wider than maxWidth is cut mid-word.
			while (lineEnd > start && stringWidth(text.substring(start, lineEnd)) > maxWidth) {
				int space = text.lastIndexOf(' ', lineEnd - 1);
				lineEnd = space > start ? space : lineEnd - 1;
			}
			lines.addElement(text.substring(start, lineEnd));
			// The space at a break is skipped, and so is the '\n' once the whole segment fits. For
			// example, "ab cd" where only "ab" fits gives "ab", then starts again at "cd".
			start = lineEnd < end ? lineEnd + (text.charAt(lineEnd) == ' ' ? 1 : 0) : end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/** Draws lines from up to (not included), one line height apart from y */
	public static void drawLines(Graphics g, String[] lines, int from, int to, int x, int y, int color, int anchor) {
		g.setColor(color);
		// Each line is placed by its own index, not counted from `from`. drawPage offsets y to
		// make up for this.
		for (int i = from; i < to; i++)
			g.drawString(lines[i], x, y + i * lineHeight(), anchor);
	}

	private static void drawBox(Graphics g, int x, int y, int w, int h) {
		g.setColor(0xffffff);
		g.fillRect(x, y, w, h);
		g.setColor(0x000000);
		// One less, so the outline stays inside w by h.
		g.drawRect(x, y, w - 1, h - 1);
	}

	public static void prepareMainMenu() {
		menuBackground = loadImage(237);
	}

	public static void drawBackground(Graphics g) {
		// While no menu background is loaded, only this white fill shows.
		g.setColor(0xffffff);
		g.fillRect(0, 0, width, height);
		if (menuBackground != null)
			for (int y = 0; y < height; y += menuBackground.getHeight())
				for (int x = 0; x < width; x += menuBackground.getWidth())
					g.drawImage(menuBackground, x, y, Graphics.TOP | Graphics.LEFT);
	}

	/** Soft key labels by text number, -1 for none */
	public static void setSoftKeys(int left, int right) {
		softLeft = left;
		softRight = right;
	}

	/** Shows a message over the game for a while */
	public static void showText(String text) {
		textLines = wrapText(text, width - 24);
		textTimer = TEXT_TICKS;
	}

	// menu widgets

	public static int boxWidth() {
		return width - 16;
	}

	public static int boxHeight() {
		// Five lines, plus 4 pixels above and below.
		return lineHeight() * 5 + 8;
	}

	public static void showChoice(String title, String[] options) {
		showChoiceAt(title, options, (height - boxHeight()) >> 1, Graphics.TOP);
	}

	/** A box of options under an optional title, its top at y */
	public static void showChoiceAt(String title, String[] options, int y, int anchor) {
		choiceTitle = title == null ? null : wrapText(title, boxWidth() - 8);
		choices = options;
		// Each new choice starts with the first option highlighted and the list scrolled to the
		// top.
		choiceIndex = 0;
		choiceFirst = 0;
		choiceY = y;
	}

	/** Moves the highlight on up and down; the highlighted index once fire or the left soft key is pressed, else -1 */
	public static int getChoice() {
		// Up from the first option wraps to the last, and down from the last wraps to the first.
		// Both read keys, so each press moves one step.
		if ((keys & 1) != 0)
			setChoiceIndex(choiceIndex == 0 ? choices.length - 1 : choiceIndex - 1);
		if ((keys & 8) != 0)
			setChoiceIndex(choiceIndex == choices.length - 1 ? 0 : choiceIndex + 1);
		// 0x30 is fire or the left soft key.
		return (keys & 0x30) != 0 ? choiceIndex : -1;
	}

	public static int choiceCount() {
		return choices.length;
	}

	public static void setChoiceIndex(int index) {
		choiceIndex = index;
		int rows = listRows();
		// Keeps the highlight within the listRows rows shown from choiceFirst. With 4 rows, index
		// 6 makes choiceFirst 3.
		if (choiceIndex < choiceFirst)
			choiceFirst = choiceIndex;
		if (choiceIndex >= choiceFirst + rows)
			choiceFirst = choiceIndex - rows + 1;
	}

	private static int listTop() {
		// The list starts below the cursor sprite, when one is loaded.
		return MenuScene.cursorSprite != null ? MenuScene.cursorSprite.seqHeight + 2 : 2;
	}

	private static int listRows() {
		// Each row takes lineHeight + 2, and one line height is left free at the bottom. For
		// example, height 208, listTop 2 and lineHeight 14 give (208 - 2 - 14) / 16 = 12 rows.
		return (height - listTop() - lineHeight()) / (lineHeight() + 2);
	}

	private static void drawOption(Graphics g, int i, int x, int y, int w) {
		if (i == choiceIndex) {
			g.setColor(0x000080);
			g.fillRect(x, y, w, lineHeight() + 2);
		}
		g.setColor(i == choiceIndex ? 0xffffff : 0x000000);
		g.drawString(choices[i], x + (w >> 1), y + 1, Graphics.TOP | Graphics.HCENTER);
	}

	public static void drawChoice(Graphics g) {
		int x = (width - boxWidth()) >> 1;
		drawBox(g, x, choiceY, boxWidth(), boxHeight());
		int y = choiceY + 4;
		if (choiceTitle != null) {
			drawLines(g, choiceTitle, 0, choiceTitle.length, width >> 1, y, 0x000000, Graphics.TOP | Graphics.HCENTER);
			y += choiceTitle.length * lineHeight() + 2;
		}
		for (int i = 0; i < choices.length; i++, y += lineHeight() + 2)
			drawOption(g, i, x + 4, y, boxWidth() - 8);
	}

	/** The options as a list under the menu header, scrolled to keep the highlight in view; boxed draws a box behind it */
	public static void drawChoiceList(Graphics g, boolean boxed) {
		// There are fewer rows when fewer options exist than would fit.
		int rows = Math.min(listRows(), choices.length);
		int y = listTop();
		if (boxed)
			drawBox(g, 4, y - 2, width - 8, rows * (lineHeight() + 2) + 4);
		for (int i = choiceFirst; i < choiceFirst + rows; i++, y += lineHeight() + 2)
			drawOption(g, i, 8, y, width - 16);
	}

	/** A message box of w by h around x, y */
	public static void showMessage(String text, int x, int y, int w, int h, int anchor) {
		messageLines = wrapText(text, w - 8);
		messageW = w;
		messageH = h;
		// x and y give the centre of the box.
		messageX = x - (w >> 1);
		messageY = y - (h >> 1);
	}

	public static void drawMessage(Graphics g) {
		drawBox(g, messageX, messageY, messageW, messageH);
		// The lines are centred vertically inside the box.
		drawLines(g, messageLines, 0, messageLines.length, messageX + (messageW >> 1),
			messageY + ((messageH - messageLines.length * lineHeight()) >> 1), 0x000000, Graphics.TOP | Graphics.HCENTER);
	}

	public static void setPageText(String text) {
		pageLines = wrapText(text, width - 8);
		pageFirst = 0;
	}

	private static int pageRows() {
		// One row less than fits, so the bottom line, where the soft key labels go, stays free.
		return (height - 4) / lineHeight() - 1;
	}

	/** Down, right or fire turns to the next page, up or left to the one before */
	public static void updatePage() {
		if (pageLines == null)
			return;
		// 0x1c is right, down or fire. The page turns only while lines remain beyond the current
		// page.
		if ((keys & 0x1c) != 0 && pageFirst + pageRows() < pageLines.length)
			pageFirst += pageRows();
		// 3 is up or left. Paging back stops at the first page.
		if ((keys & 3) != 0)
			pageFirst = Math.max(0, pageFirst - pageRows());
	}

	public static void drawPage(Graphics g, boolean centered) {
		// pageLines must be set by setPageText first.
		int end = Math.min(pageLines.length, pageFirst + pageRows());
		// Shifts up by pageFirst lines, because drawLines places each line by its index. The first
		// line shown lands at y 2.
		int y = 2 - pageFirst * lineHeight();
		if (centered)
			drawLines(g, pageLines, pageFirst, end, width >> 1, y, 0x000000, Graphics.TOP | Graphics.HCENTER);
		else
			drawLines(g, pageLines, pageFirst, end, 4, y, 0x000000, Graphics.TOP | Graphics.LEFT);
	}

	// flow

	public static void setMode(int m) {
		setMode(m, true);
	}

	/**
	 * Mode 2 is the menu, 1 a level. Leaving a level for the menu enters the main menu. Unless now
	 * is set, the level is left only after its game-over message.
	 */
	public static void setMode(int m, boolean now) {
		// When not now, the level is lost and m is ignored. finishLevel makes the change to the
		// menu after the message.
		if (!now) {
			World.finish(1);
			return;
		}
		// The same mode again resets nothing.
		if (mode == m)
			return;
		mode = m;
		if (m == 2) {
			World.end();
			// stage() reads 0 in the menu, and the menu opens at scene 7.
			level = 0;
			initialScene = 7;
			menu.armTimer();
		}
	}

	public static void startLevel(int n) {
		level = n;
		campaignIndex = -1;
		// Level 9 is found by its part, 91 to 93, so levelPart must be set before the call. A
		// level not in CAMPAIGN keeps -1 and never advances progress.
		for (int i = 0; i < CAMPAIGN.length; i++)
			if (CAMPAIGN[i] == (n == 9 ? 90 + levelPart : n))
				campaignIndex = i;
		mode = 1;
		stopSound();
		setSoftKeys(-1, -1);
		// Clears any message left over from the level before.
		textLines = null;
		textTimer = 0;
		MenuScene.clearSprites();
		World.begin(n);
	}

	private static void startCampaign(int index) {
		int code = CAMPAIGN[index];
		// For example, 92 starts level 9, part 2.
		if (code > 90) {
			levelPart = code - 90;
			code = 9;
		}
		startLevel(code);
	}

	public static void newGame() {
		startCampaign(0);
	}

	public static void resumeGame() {
		// Once all 15 levels are won, progress is 15 and the last level is played again.
		startCampaign(Math.min(progress, CAMPAIGN.length - 1));
	}

	/** Entries of the level list: none before the first level is won, then the won ones and the next */
	public static int unlockedLevelCount() {
		// For example, progress 3 lists 4 entries. There are never more than 15.
		return progress == 0 ? 0 : Math.min(progress + 1, CAMPAIGN.length);
	}

	/**
	 * After the closing message: a won level that was the campaign's next one is saved as progress,
	 * and the campaign goes on unless the level was replayed from the list or was the last.
	 */
	private static void finishLevel() {
		if (World.nextState == 2) {
			// Only the first unbeaten level advances progress. Replaying an earlier level, or one
			// outside the campaign, does not.
			if (campaignIndex == progress) {
				progress++;
				saveSettings();
			}
			if (!levelSelected && campaignIndex >= 0 && campaignIndex + 1 < CAMPAIGN.length) {
				startCampaign(campaignIndex + 1);
				return;
			}
		}
		// A loss, a replay from the list, or the last level leads back to the menu.
		setMode(2);
	}

	// saved state

	public static void saveSettings() {
		// Errors are ignored, and the settings then stay only in memory.
		try {
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// Progress fits in one byte, since it is at most 15.
			byte[] data = { (byte) (soundEnabled ? 1 : 0), (byte) progress };
			// The first record added gets id 1, which is the one rewritten later.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/** Reads the saved sound choice and progress, if any */
	public static void loadProgress() {
		try {
			// A missing store is created empty, which leaves the defaults: sound on, progress 0.
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				soundEnabled = data[0] != 0;
				progress = data[1];
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void resetProgress() {
		// This stays in memory only until saveSettings.
		progress = 0;
	}

	public static void clearRecords() {
		try {
			// The whole store is removed. The next load creates an empty one and keeps the
			// defaults.
			RecordStore.deleteRecordStore(STORE);
		} catch (Exception e) {
		}
	}

	// sound

	/** Loops track id, unless it is playing already */
	public static void playSound(int id) {
		// The same track keeps playing without restarting.
		if (track != id)
			setTrack(id, true);
	}

	public static void setTrack(int id, boolean loop) {
		stopSound();
		// track is set only when playback starts. With sound off or a failed start it stays -1, so
		// a later playSound tries again.
		if (soundEnabled && SoundManager.playLoadedSound(id, loop) == 1)
			track = id;
	}

	public static void stopSound() {
		if (track >= 0)
			SoundManager.stopLoadedSound(track);
		// Reset even when nothing was playing.
		track = -1;
	}
}
