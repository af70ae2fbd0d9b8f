/*
 * Runs the front-end screens as a state machine keyed by the scene number: splash images, a sound
 * prompt, the main and extra menus, a paged text screen, a progress message, a scrolling version
 * text and several yes/no or list choices. switchScene resets shared state and sets up each
 * scene's resources, and it may arm a timed deadline. Each tick, update either waits for that
 * deadline or any key and then jumps to nextScene, or, with no deadline, runs the scene's input
 * logic. render draws whatever the current scene set up. In menus, menuSprites holds one row
 * sprite per visible slot, indexed by cursorIndex minus firstVisible.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScene {
	public int scene;
	/**
	 * Text ids of the main menu rows, in display order; update's scene 7 switches on the chosen
	 * id: 7 leads to continue or level select, 11 to the progress message, 8 to the page text, 9
	 * to the extra menu and 10 to the quit choice.
	 */
	private static final int[] menuOptionsMain = {
		7, 9, 11, 8, 10
	};
	/**
	 * Extra menu text ids: 28 toggles sound, 26 opens the reset confirmation and 12 opens the
	 * scrolling version text.
	 */
	private static final int[] menuOptionsExtra = {
		28, 26, 12
	};
	/**
	 * Level name text ids in list order; scene 14 shows only the first unlockedLevelCount of them,
	 * and update maps the chosen id to a startLevel argument.
	 */
	private static final int[] levelCodes = {
		53, 45, 47, 54, 50, 42, 51, 48, 44, 55, 46, 56, 52, 49, 43
	};
	/**
	 * Static and reused by every scene: splash sprites in scenes 5 and 6, row highlight sprites in
	 * the menus.
	 */
	public static SpriteAnimation[] menuSprites;
	/**
	 * Header sprite drawn at top centre; its seqHeight sets where menu rows start and where
	 * scrolling text lines drop out of view.
	 */
	public static SpriteAnimation cursorSprite;
	private Image background;
	private boolean scrolling = false;
	private int bgColor;
	private int scrollX;
	private int scrollY;
	private SpriteAnimation[] overlaySprites;
	/**
	 * A value of -1 means no timer is armed, and update then runs the scene's own logic instead of
	 * waiting.
	 */
	private long deadline;
	private int nextScene;
	private String[] items;
	private int listTop;
	private int cursorIndex = 0;
	private int firstVisible = 0;
	private int visibleCount = 0;
	/**
	 * Bit 1 is set while rows are hidden above the window, and bit 2 is set while rows are hidden
	 * below it.
	 */
	private int scrollFlags = 0;
	private String[] lines;
	/**
	 * Y position of the scrolling text in fixed point with 8 fractional bits.
	 */
	private int linesScroll;
	/**
	 * topLine is the first line still drawn, and bottomLine is one past the last line that has
	 * entered the screen.
	 */
	private int topLine;
	private int bottomLine;

	/**
	 * Restarts at Screen.initialScene, dropping all scene resources.
	 */
	public final void armTimer() {
		enterScene(Screen.initialScene);
	}

	public static void clearSprites() {
		menuSprites = null;
		cursorSprite = null;
	}

	/**
	 * Once Screen.now() reaches the deadline, or any key is down, update calls
	 * enterScene(targetScene).
	 */
	private void setDeadline(long delay, int targetScene) {
		deadline = Screen.now() + delay;
		nextScene = targetScene;
	}

	private void setBackground(Image image, int color) {
		background = image;
		bgColor = color;
	}

	/**
	 * Builds the two sprites used by scene 6, which draws sprite 0 at the bottom centre and sprite
	 * 1 at the top centre.
	 */
	private static void createMenuSprites() {
		menuSprites = new SpriteAnimation[2];
		menuSprites[0] = new SpriteAnimation(Screen.loadImage(239), SpriteAnimation.readIntArray(184));
		menuSprites[1] = new SpriteAnimation(Screen.loadImage(240), SpriteAnimation.readIntArray(183));
		menuSprites[0].setSequence(0);
		menuSprites[1].setSequence(0);
		menuSprites[1].setFrame(0);
	}

	public static void createCursorSprite() {
		cursorSprite = new SpriteAnimation(Screen.loadImage(240), SpriteAnimation.readIntArray(183));
		cursorSprite.setSequence(1);
		cursorSprite.setFrame(0);
	}

	private void enterScene(int scene) {
		switchScene(scene, true);
	}

	/**
	 * Every switch clears the deadline, background colour, scroll offset and cursor; only clearAll
	 * also drops the overlays, background image and menu sprites, so dialogs entered with false
	 * keep those.
	 */
	private void switchScene(int newScene, boolean clearAll) {
		scene = newScene;
		deadline = -1L;
		bgColor = -1;
		if(clearAll) {
			overlaySprites = null;
			background = null;
			menuSprites = null;
		}

		scrolling = false;
		scrollX = 0;
		scrollY = 0;
		cursorIndex = 0;
		switch(scene) {
			// Scenes 1, 2 and 3 form a chain of splash images shown for 2 seconds each (1 to 2 to
			// 3); scene 3 then goes straight to 5.
			case 1:
				setBackground(Screen.loadImage(233), 0xffffff);
				setDeadline(2000L, 2);
				break;
			case 2:
				setBackground(Screen.loadImage(234), 0xffffff);
				setDeadline(2000L, 3);
				break;
			case 3:
				setBackground(Screen.loadImage(235), 0xffffff);
				setDeadline(2000L, 5);
				break;
			case 4:
			// Both scenes tile the background; scene 5 also centres the sound choice in the space
			// below the header: with header 40, height 320 and box 100, the top is 40 + (180 >> 1)
			// = 130.
			case 5:
				scrolling = true;
				setBackground(Screen.loadImage(237), 0xffffff);
				menuSprites = new SpriteAnimation[1];
				menuSprites[0] = new SpriteAnimation(Screen.loadImage(240), SpriteAnimation.readIntArray(183));
				menuSprites[0].setSequence(0);
				menuSprites[0].setFrame(0);
				int headerHeight = menuSprites[0].seqHeight;
				if(scene == 5) {
					Screen.showChoiceAt(Screen.getText(16), Screen.getTexts(Screen.soundPromptTexts), headerHeight + ((Screen.height - headerHeight - Screen.boxHeight()) >> 1), Graphics.TOP);
				}

				Screen.setSoftKeys(0, -1);
				break;
			case 6:
				// Black screen with the two splash sprites for 3 seconds, then the main menu.
				bgColor = 0x000000;
				createMenuSprites();
				setDeadline(3000L, 7);
				Screen.setSoftKeys(-1, -1);
				break;
			case 7:
				createCursorSprite();
				Screen.prepareMainMenu();
				Screen.setMode(2);
				initMenu(menuOptionsMain);
				Screen.playSound(0);
				Screen.setSoftKeys(0, -1);
				break;
			case 8:
				Screen.setPageText(Screen.getText(33));
				Screen.setSoftKeys(-1, 3);
				break;
			case 9:
				initMenu(menuOptionsExtra);
				Screen.setSoftKeys(0, 3);
				break;
			case 10:
				// Percentage uses integer division by 19: progress 5 gives 500 / 19 = 26, shown as
				// "26%".
				Screen.showMessage(new StringBuffer()
					.append(Screen.getText(25)).append(Screen.progress * 100 / 19).append("%").toString(),
					Screen.width >> 1, Screen.height >> 1, Screen.boxWidth(),
					Screen.boxHeight(), Graphics.HCENTER | Graphics.VCENTER);
				Screen.setSoftKeys(-1, 3);
				break;
			case 11:
			default:
				break;
			case 12:
				// Prefixes text 23 with "v", the MIDlet-Version property and a blank line, then
				// wraps the result to the screen width minus 5.
				String title = new StringBuffer().append("v")
					.append(GameApp.midlet.getAppProperty("MIDlet-Version")).append("\n\n").toString();
				lines = Screen.wrapText(new StringBuffer().append(title).append(Screen.getText(23)).toString(), Screen.width - 5);
				// Height << 7 equals height / 2 in 8.8 fixed point, so the text starts halfway
				// down: height 320 gives 40960, drawn at y 160.
				linesScroll = Screen.height << 7;
				bottomLine = 0;
				topLine = 0;
				Screen.setSoftKeys(-1, 3);
				break;
			case 13:
				Screen.showChoice(Screen.getText(13), Screen.getTexts(Screen.yesNoTexts));
				Screen.setSoftKeys(0, 3);
				break;
			case 14:
				// The arraycopy requires the unlocked count to be no larger than the 15 names in
				// levelCodes.
				String levelNames[] = new String[Screen.unlockedLevelCount()];
				System.arraycopy(Screen.getTexts(levelCodes), 0, levelNames, 0, levelNames.length);
				Screen.showChoice(null, levelNames);
				Screen.setSoftKeys(0, 3);
				// Preselects the last entry, which update treats as a play with levelSelected
				// false.
				Screen.setChoiceIndex(Screen.choiceCount() - 1);
				break;
			case 15:
				Screen.showChoice(Screen.getText(27), Screen.getTexts(Screen.yesNoTexts));
				Screen.setSoftKeys(0, 3);
				break;
		}
	}

	public final void update() {
		// Overlay animations advance every tick, whether or not a timer is running.
		if(overlaySprites != null)
			for(int j = 0; j < overlaySprites.length; j++)
				overlaySprites[j].updateAnimation();

		if(deadline == -1L) {
			switch(scene) {
				case 5:
					// getChoice gives -1 while undecided, so settings are saved and scene 6
					// entered only once a choice exists.
					int selection = Screen.getChoice();
					if(selection == 0) {
						Screen.soundEnabled = true;
					} else if(selection == 1) {
						Screen.soundEnabled = false;
					}

					if(selection != -1) {
						Screen.saveSettings();
						enterScene(6);
					}
					break;
				case 6:
				case 11:
				default:
					break;
				case 7:
					// Input is read before clampScroll and handleKeys, so the cursor moves on this
					// tick's keys before the 0x30 test picks a row.
					Screen.updateInput();
					clampScroll();
					handleKeys();
					if((Screen.keys & 0x30) != 0) {
						switch(menuOptionsMain[cursorIndex]) {
							case 7:
								// With no unlocked levels the level list would be empty, so the
								// game continues directly.
								if(Screen.unlockedLevelCount() == 0) {
									continueGame();
									break;
								}

								enterScene(14);
								break;
							case 11:
								enterScene(10);
								break;
							case 8:
								enterScene(8);
								break;
							case 9:
								enterScene(9);
								break;
							case 10:
								enterScene(13);
								break;
						}
					}
					break;
				case 8:
					if((Screen.keys & 0x40) != 0)
						enterScene(7);
					Screen.updatePage();
					break;
				case 9:
					// Same input order as the main menu; key bit 0x40 returns to it.
					Screen.updateInput();
					clampScroll();
					handleKeys();
					if((Screen.keys & 0x40) != 0)
						enterScene(7);
					if((Screen.keys & 0x30) != 0)
						switch(menuOptionsExtra[cursorIndex]) {
							case 28:
								// Flips sound, stops or restarts sound 0 to match, saves, and
								// re-reads the row texts from the same ids.
								Screen.soundEnabled = !Screen.soundEnabled;
								if(!Screen.soundEnabled) {
									Screen.stopSound();
								} else {
									Screen.playSound(0);
								}
								Screen.saveSettings();
								items = Screen.getTexts(menuOptionsExtra);
								break;
							case 26:
								enterScene(15);
								break;
							case 12:
								enterScene(12);
								break;
						}
					break;
				case 10:
					Screen.updateInput();
					if((Screen.keys & 0x40) != 0)
						enterScene(7);
					break;
				case 12:
					if((Screen.keys & 0x40) != 0)
						enterScene(7);
					// scroll the text up and track the first and last visible lines
					linesScroll -= 256;
					// Drops lines whose top has passed above the header; once every line has gone,
					// the main menu is entered.
					while((linesScroll >> 8) + topLine * 8 < cursorSprite.seqHeight) {
						topLine++;
						if(topLine >= lines.length)
							enterScene(7);
					}
					// Adds lines whose top is above the screen bottom: at y 160, height 320,
					// bottomLine stops at 20 because 160 + 20 * 8 equals 320.
					while((linesScroll >> 8) + bottomLine * 8 < Screen.height && bottomLine < lines.length)
						bottomLine++;
					if((Screen.keys & 0x40) != 0)
						enterScene(7);
					Screen.updatePage();
					break;
				case 13:
					Screen.updateInput();
					// Choice 0 saves and sets gameState 3; choice 1 or the 0x40 key returns to the
					// menu without clearing its background.
					int quitChoice = Screen.getChoice();
					if(quitChoice == 0) {
						Screen.saveSettings();
						Screen.gameState = 3;
					}
					if(quitChoice == 1 || (Screen.keys & 0x40) != 0)
						switchScene(7, false);
					break;
				case 14:
					Screen.updateInput();
					if((Screen.keys & 0x40) != 0)
						switchScene(7, false);

					int levelChoice = Screen.getChoice();
					if(levelChoice != -1) {
						Screen.gameState = 2;
						Screen.levelSelected = true;
						// The last list entry clears levelSelected again after it was set above.
						if(levelChoice == Screen.choiceCount() - 1)
							Screen.levelSelected = false;

						switch(levelCodes[levelChoice]) {
							case 42:
								Screen.startLevel(1);
								break;
							case 43:
								Screen.startLevel(2);
								break;
							case 44:
								Screen.startLevel(3);
								break;
							case 45:
								Screen.startLevel(4);
								break;
							case 46:
								Screen.startLevel(5);
								break;
							case 47:
								Screen.startLevel(6);
								break;
							case 48:
								Screen.startLevel(7);
								break;
							case 49:
								Screen.startLevel(8);
								break;
							// Ids 50, 51 and 52 all start level 9 and differ only in levelPart: 1,
							// 2 and 3.
							case 51:
								Screen.levelPart = 2;
								Screen.startLevel(9);
								break;
							case 50:
								Screen.levelPart = 1;
								Screen.startLevel(9);
								break;
							case 52:
								Screen.levelPart = 3;
								Screen.startLevel(9);
								break;
							case 53:
								Screen.startLevel(10);
								break;
							case 54:
								Screen.startLevel(11);
								break;
							case 55:
								Screen.startLevel(12);
								break;
							case 56:
								Screen.startLevel(13);
								break;
						}
					}
					break;
				case 15:
					Screen.updateInput();
					int resetChoice = Screen.getChoice();
					// Yes wipes progress and records, saves, and goes to the main menu; no or the
					// 0x40 key goes back to the extra menu.
					if(resetChoice == 0) {
						Screen.resetProgress();
						Screen.clearRecords();
						Screen.saveSettings();
						switchScene(7, false);
					} else if(resetChoice == 1 || (Screen.keys & 0x40) != 0) {
						switchScene(9, false);
					}
					break;
			}
		} else {
			// Any held key skips the rest of the timed wait.
			if(Screen.now() >= deadline || Screen.keys != 0) {
				enterScene(nextScene);
			}
		}
	}

	private static void drawCursorSprite(Graphics graphics) {
		if(cursorSprite != null)
			cursorSprite.drawFrame(graphics, Screen.width >> 1, 0);
	}

	/**
	 * Layers are drawn in a fixed order: fill colour, background (tiled or centred), overlays,
	 * then the scene's own parts on top.
	 */
	public final void render(Graphics graphics) {
		graphics.setClip(0, 0, Screen.width, Screen.height);
		if(bgColor != -1) {
			graphics.setColor(bgColor);
			graphics.fillRect(0, 0, Screen.width, Screen.height);
		}
		// Tiled only when the scene set scrolling; otherwise the image is centred on screen.
		if(background != null)
			if(scrolling)
				tileImage(graphics, background, -scrollX, -scrollY);
			else
				graphics.drawImage(background, Screen.width >> 1, Screen.height >> 1, Graphics.HCENTER | Graphics.VCENTER);

		if(overlaySprites != null)
			for(int i = 0; i < overlaySprites.length; i++)
				overlaySprites[i].drawFrame(graphics, 0, 0);

		switch(scene) {
			case 5:
				menuSprites[0].drawFrame(graphics, Screen.width >> 1, 0);
				Screen.drawChoice(graphics);
				break;
			case 6:
				menuSprites[0].drawFrame(graphics, Screen.width >> 1, Screen.height);
				menuSprites[1].drawFrame(graphics, Screen.width >> 1, 0);
				break;
			case 7:
			case 9:
			case 16:
				Screen.drawBackground(graphics);
				drawCursorSprite(graphics);
				drawMenuItems(graphics);
				break;
			case 8:
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, Screen.width, Screen.height);
				Screen.drawPage(graphics, false);
				break;
			case 10:
				Screen.drawBackground(graphics);
				drawCursorSprite(graphics);
				Screen.drawMessage(graphics);
				break;
			case 12:
				graphics.setColor(0xffffff);
				graphics.fillRect(0, 0, Screen.width, Screen.height);
				// The y position drops the 8 fractional bits.
				Screen.drawLines(graphics, lines, topLine, bottomLine, Screen.width >> 1, linesScroll >> 8, 0, Graphics.TOP | Graphics.HCENTER);
				drawCursorSprite(graphics);
				break;
			case 13:
			case 15:
				Screen.drawBackground(graphics);
				drawCursorSprite(graphics);
				Screen.drawChoice(graphics);
				break;
			case 14:
				Screen.drawBackground(graphics);
				drawCursorSprite(graphics);
				Screen.drawChoiceList(graphics, true);
				break;
			case 11:
			default:
				break;
		}
	}

	/**
	 * Loads saved progress, then starts a new game if progress is 0 and resumes otherwise.
	 */
	private static void continueGame() {
		Screen.levelSelected = false;
		Screen.loadProgress();
		if(Screen.progress == 0) {
			Screen.newGame();
		} else {
			Screen.resumeGame();
		}
	}

	/**
	 * Tests exact equality, so a key value of 1 or 8 combined with any other bit moves nothing.
	 */
	private void handleKeys() {
		if(Screen.keys == 1)
			moveUp();
		if(Screen.keys == 8)
			moveDown();
	}

	private void moveUp() {
		// The row being left is set back to sequence 1 before the index changes.
		menuSprites[cursorIndex - firstVisible].setSequence(1);
		cursorIndex--;
		// Wrapping from the top shows the last item in the bottom slot: with 5 items and 3 slots,
		// cursor 4 and firstVisible 2.
		if(cursorIndex < 0) {
			cursorIndex = items.length - 1;
			firstVisible = cursorIndex - visibleCount + 1;
			if(firstVisible < 0)
				firstVisible = 0;
		}
		if(cursorIndex < firstVisible)
			firstVisible--;
	}

	private void moveDown() {
		menuSprites[cursorIndex - firstVisible].setSequence(1);
		cursorIndex++;
		// Wrapping from the bottom resets the window to the first item.
		if(cursorIndex >= items.length) {
			cursorIndex = 0;
			firstVisible = 0;
		}
		if(firstVisible + visibleCount <= cursorIndex)
			firstVisible++;
	}

	/**
	 * Rows are 22 pixels apart from listTop; each label is centred on its row sprite and drawn 15
	 * pixels below the row top.
	 */
	private void drawMenuItems(Graphics graphics) {
		int stringYPos = listTop;

		for(int i = 0; i < menuSprites.length; i++) {
			// Stops when the items run out, even if sprite slots remain.
			if(firstVisible + i >= items.length)
				break;
			// The highlight is reassigned every frame; setSequence returns early for an unchanged
			// index, so this does not restart animations.
			if(i == cursorIndex - firstVisible) {
				menuSprites[i].setSequence(0);
			} else {
				menuSprites[i].setSequence(1);
			}
			menuSprites[i].drawFrame(graphics, 0, stringYPos);
			Screen.drawText(graphics, items[firstVisible + i],
				menuSprites[i].pointX + (menuSprites[i].seqWidth >> 1) - (Screen.stringWidth(items[firstVisible + i]) >> 1),
				(stringYPos + 21) - 6);
			stringYPos += 22;
		}
	}

	private void initMenu(int[] menuItemIds) {
		cursorIndex = 0;
		firstVisible = 0;
		items = Screen.getTexts(menuItemIds);

		listTop = 0;
		if(cursorSprite != null) {
			listTop = cursorSprite.seqHeight + 1;
		}
		// One sprite slot per 10 pixels below the header: height 320 with listTop 41 gives 279 /
		// 10 = 27 slots.
		visibleCount = (Screen.height - listTop) / 10;
		menuSprites = new SpriteAnimation[visibleCount];
		Image menuImage = Screen.loadImage(242);
		int[] frameData = SpriteAnimation.readIntArray(186);
		for(int i = 0; i < menuSprites.length; i++) {
			menuSprites[i] = new SpriteAnimation(menuImage, frameData);
			if(i != cursorIndex) {
				menuSprites[i].setSequence(1);
			} else {
				menuSprites[i].setSequence(0);
				// The first row starts on the last frame of sequence 0, so it shows as fully
				// highlighted at once.
				menuSprites[i].setFrame(menuSprites[i].frameCount - 1);
			}
		}
	}

	/**
	 * Plays the current row's sequence forward one frame per call and holds it on its last frame,
	 * then updates the two scroll flags.
	 */
	private void clampScroll() {
		if(menuSprites[cursorIndex - firstVisible].frameIndex + 1 < menuSprites[cursorIndex - firstVisible].frameCount) {
			menuSprites[cursorIndex - firstVisible].advanceFrame();
		}
		if(firstVisible > 0) {
			scrollFlags |= 1;
		} else {
			scrollFlags &= ~1;
		}
		if(firstVisible + visibleCount < items.length) {
			scrollFlags |= 2;
		} else {
			scrollFlags &= ~2;
		}
	}

	/**
	 * Each row restarts at x; the image is drawn with anchor 0 at every step of its width and
	 * height.
	 */
	private static void tileImage(Graphics graphics, Image image, int x, int y) {
		// Tiling starts at (x, y) and continues right and down until it covers the screen.
		int imgX = x;
		for(int imgY = y; imgY < Screen.height; imgY += image.getHeight()) {
			for(; imgX < Screen.width; imgX += image.getWidth())
				graphics.drawImage(image, imgX, imgY, 0);

			imgX = x;
		}
	}
}
