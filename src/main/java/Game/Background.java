/*
 * Loads, scrolls and paints the layered backdrop behind the map, choosing what to do from the
 * stage number returned by Screen.stage(). load() picks the images for the stage, advance() moves
 * the scrolling stages by one tick, paint() draws sky and back layers, and paintFront() draws the
 * extra ground image in stages 5 and 6. Most images and every scroll offset are static, so they
 * are shared by all instances. Offsets are 8-bit fixed point: a value shifted right by 8 is a
 * pixel position.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Background {
	/** Background color */
	public static int bgColor;
	/** Image used to paint the background */
	public static Image tileImage;

	/** First alternative ground image */
	public Image imageA;
	/** Second alternative ground image */
	public Image imageB;
	/** Background layer (moves slowly) */
	public static Image backLayerImage = null;
	/** Ground layer */
	public static Image groundImage = null;
	/** Foreground moving image */
	public static Image foreImage = null;
	/** Current scrolling layer image */
	public Image currentImage;
	/** Current scrolling image offset */
	public int imageOffset;

	/** Animated obstacles layer */
	public static SpriteAnimation obstacleLayer = null;

	/** Offset for the slow moving background layer */
	public static int backOffset;
	/** Offset for the middle layer */
	public static int midOffset;
	/** Offset for the foreground layer */
	public static int foreOffset;

	public Background () { }

	public final void load() {
		// Stages not listed here, such as 0, 2 and 7, load nothing, so painting them keeps using
		// the tile image and color left by an earlier load.
		switch (Screen.stage()) {
			case 1: loadStageOne(); break;
			case 3:
			case 4:
			case 8:
			case 10:
			case 12:
			case 13: loadMenuImage(); break;
			case 5:
			case 6:
			case 11: loadStage(); break;
			case 9: loadSimpleStage(); break; // bottom scrolling background
		}
	}
	/**
	 * tileImage, bgColor and currentImage are not cleared here, and the offsets keep their values
	 * until the next loadStage().
	 */
	public final void release() {
		backLayerImage = null;
		imageB = null;
		imageA = null;
		groundImage = null;
		foreImage = null;
		obstacleLayer = null;
	}

	public final void advance() {
		switch (Screen.stage()) {
			// Only these scrolling stages move over time; every other stage paints a still
			// picture.
			case 5: case 6: case 11: scrollLayers(); break;
		}
	}
	/**
	 * Paints the background image
	 * @param g graphics
	 */
	public final void paint(Graphics g) {
		switch (Screen.stage()) {
			case 5: case 6: case 11: paintScrolling(g); break;
			case 9: paintBottomScroll(g); break;
			// Any stage without its own painter gets a flat sky whose tile row rests 50 pixels
			// above the screen bottom.
			default: paintSky(g, Screen.height - 50); break;
		}
	}
	public final void paintFront(Graphics g) {
		switch (Screen.stage()) {
     	case 5:
			case 6: paintGround(g); break;
		}
	}

	private static void setTileImage(Image image) {
		tileImage = image;
		// The whole image is read only to get its first pixel, which becomes the flat fill color
		// used by paintSky().
		int[] rgbData = new int[ tileImage.getWidth() * tileImage.getHeight() ];
		image.getRGB(rgbData, 0, image.getWidth(), 0, 0, tileImage.getWidth(), tileImage.getHeight());
		bgColor = rgbData[0]; // color of the top-left pixel
	}

	private static void paintSky(Graphics g, int bottomY) {
		// color background
		g.setColor( bgColor );
		g.fillRect(0, 0, Screen.width, Screen.height);

		// Without a tile, the sky is only the flat color fill.
		if (tileImage == null) return;

		// Repeats the tile across the screen with its bottom edge at bottomY.
		for (int x = 0; x < Screen.width; x += tileImage.getWidth()) {
			g.drawImage(tileImage, x, bottomY, Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	private void loadStageOne() {
		loadGameImage();
	}
	private static void loadMenuImage() {
		setTileImage( Screen.loadImage( 257 ) );
	}
	private static void loadGameImage() {
		setTileImage( Screen.loadImage( 258 ) );
	}

	private void loadStage() {
		loadGameImage();
		backLayerImage = Screen.loadImage(278); // background

		// Stage 6 gets an animated obstacle strip instead of the foreground, ground and
		// alternative images, so its ground line comes from the strip height.
		if ( (Screen.stage() == 5 ) || (Screen.stage() == 11) ) {
			foreImage = Screen.loadImage(280);
			groundImage = Screen.loadImage(279);
			imageA = Screen.loadImage(289);
			imageB = Screen.loadImage(290);
			pickGroundImage();
		} else {
			obstacleLayer = new SpriteAnimation( Screen.loadImage(284), SpriteAnimation.readIntArray(208) );
			obstacleLayer.setSequence(0);
		}
		// Resetting the offsets makes every layer start from its left edge on each load.
		backOffset = 0;
		midOffset = 0;
		foreOffset = 0;
		imageOffset = 0;
	}

	private void pickGroundImage() {
		currentImage = (Screen.random(0, 1) == 0) ? imageA : imageB;
		// With a 240-pixel screen, the image starts between 240 and 360 pixels, just past the
		// right edge, stored as 61440 to 92160 in fixed point.
		imageOffset = Screen.random(Screen.width, Screen.width + (Screen.width >> 1)) << 8;
	}

	private void scrollLayers() {
		// In these two world states nothing advances, including the ground image and the obstacle
		// animation.
		if ( ( World.state == 102 ) || ( World.state == 100 ) ) {
			return;
		}

		// The wrap check runs before this tick's move, so the layer may shift up to one pixel past
		// a full image width before it jumps back to 0.
		if ((backOffset >> 8) < -backLayerImage.getWidth()) {
			backOffset = 0;
		}

		// Stage 11 keeps the layers still, but ground images and obstacle animation still update.
		if (Screen.stage() != 11) {
			// Per tick the back layer moves 1 pixel, the middle 2, the foreground 4 and the ground
			// image 5, which gives the parallax.
			backOffset -= (1 << 8);
			midOffset -= (2 << 8);
			foreOffset -= (4 << 8);
			imageOffset -= (5 << 8);
		}
		if (currentImage != null) {
			// Once the right edge of the ground image has passed the left screen edge, a new image
			// is chosen and placed off the right side.
			if ((imageOffset >> 8) + currentImage.getWidth() < 0) {
				pickGroundImage();
			}
		}

		if (obstacleLayer != null) {
			obstacleLayer.updateAnimation();
		}
	}

	private static void paintScrolling(Graphics g) {
		int groundY = 0;
		// groundY is the top of the ground strip, or of the obstacle strip in stage 6, and the
		// back layer sits on it.
		if (groundImage != null) groundY = Screen.height - groundImage.getHeight();
		else if (obstacleLayer != null) {
			groundY = Screen.height - obstacleLayer.seqHeight;
		}
		if (backLayerImage != null) {
			// The sky tiles end 8 pixels below the top of the back layer, so the two overlap and
			// no gap shows between them.
			paintSky(g, groundY - backLayerImage.getHeight() + 8);
			// The loop bound includes the offset, so enough copies are drawn to fill the screen
			// after the shift to the left.
			for (int x = 0; (x + (backOffset >> 8)) < Screen.width; x += backLayerImage.getWidth()) {
				Screen.drawImage(g, backLayerImage, x + (backOffset >> 8), groundY, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		if (groundImage != null) {
			for (int x = 0; x < Screen.width; x += groundImage.getWidth()) {
				Screen.drawImage(g, groundImage, x, Screen.height, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
		if (obstacleLayer != null) {
			for (int x = 0; x < Screen.width; x += obstacleLayer.seqWidth) {
				obstacleLayer.drawFrame( g, x, Screen.height - obstacleLayer.seqHeight);
			}
		}
		if (foreImage != null) {
			// Tiling starts at the scrolled position, so copies left of the screen are skipped
			// only as far as the loop start allows.
			for (int x = foreOffset >> 8; x < Screen.width; x += foreImage.getWidth()) {
				Screen.drawImage(g, foreImage, x, Screen.height, Graphics.BOTTOM | Graphics.LEFT);
			}
		}
	}
	/**
	 * Only paintFront() calls this, and only in stages 5 and 6, so the ground image in stage 11
	 * moves but is not drawn.
	 */
	private void paintGround(Graphics g) {
		if (currentImage != null) {
			Screen.drawImage(g, currentImage, imageOffset >> 8, Screen.height, Graphics.BOTTOM | Graphics.LEFT);
		}
	}

	private void loadSimpleStage() {
		loadGameImage();
		backLayerImage = Screen.loadImage(278); // background
		groundImage = Screen.loadImage(279);
	}

	private static void paintBottomScroll(Graphics g) {
		// The background moves at one eighth of the camera speed, relative to viewX.
		int startX = - (World.cameraX >> 3) + World.viewX;

		if ((groundImage != null) && (backLayerImage != null)) {
			paintSky(g, Screen.height - groundImage.getHeight() - backLayerImage.getHeight() + 8);
			// Copies are laid across the whole level width, because the layer position follows the
			// camera rather than the screen.
			for (int x = 0; x < World.levelWidth; x += backLayerImage.getWidth()) {
				g.drawImage(backLayerImage, startX + x, Screen.height - groundImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
			}
			for (int x = 0; x < Screen.width; x += groundImage.getWidth()) {
				g.drawImage(groundImage, x, Screen.height, Graphics.LEFT | Graphics.BOTTOM);
			}
		}
	}
}
