/*
 * Static table of image and frame-data resource id pairs, looked up by position, where null slots
 * have no entry. load reads both resources only while image is null, so repeated calls reuse them,
 * and unload drops both so the next load reads them again. createSprite wraps the loaded pair in a
 * new SpriteAnimation that shares the same image and array.
 */
package Game;

import javax.microedition.lcdui.Image;

public final class SpriteEntry {
	public final int imageId;
	public final int dataId;
	public Image image;
	public int[] frameData;

	public static final SpriteEntry[] entries = {
		null,
		null,
		null,
		null,
		new SpriteEntry(252, 193),
		new SpriteEntry(253, 194),
		null,
		null,
		null,
		null,
		null,
		null,
		null,
		new SpriteEntry(273, 203),
		new SpriteEntry(270, 201),
		new SpriteEntry(268, 200),
		new SpriteEntry(256, 188),
		new SpriteEntry(287, 212),
		new SpriteEntry(286, 213),
		new SpriteEntry(296, 220),
		new SpriteEntry(298, 222),
		new SpriteEntry(299, 223),
		new SpriteEntry(297, 221),
		new SpriteEntry(294, 217),
		new SpriteEntry(295, 219),
		new SpriteEntry(249, 182),
		new SpriteEntry(304, 224),
		new SpriteEntry(308, 228),
		new SpriteEntry(271, 197),
		new SpriteEntry(282, 209),
		new SpriteEntry(283, 207),
		new SpriteEntry(259, 215),
		new SpriteEntry(281, 216),
		new SpriteEntry(285, 210),
		new SpriteEntry(288, 211),
		new SpriteEntry(307, 227),
		null,
		new SpriteEntry(291, 214),
		new SpriteEntry(249, 182),
		new SpriteEntry(249, 182)
	};

	private SpriteEntry(int imageId, int dataId) {
		this.imageId = imageId;
		this.dataId = dataId;
	}

	public final void load() {
		if(image == null) {
			image = Screen.loadImage(imageId);
			frameData = SpriteAnimation.readIntArray(dataId);
		}
	}

	public final void unload() {
		image = null;
		frameData = null;
	}

	/**
	 * Must follow load; otherwise the sprite gets a null image and null frame data.
	 */
	public final SpriteAnimation createSprite() {
		return new SpriteAnimation(image, frameData);
	}
}
