/*
 * Builds a tiled map from a data resource laid out as a 2-byte big-endian width, a 2-byte height,
 * then run-length encoded cell bytes. The cells fill a TiledLayer, and for most stages a
 * Background is created and loaded. Afterwards the class passes updating and painting on to the
 * background, and positions the tile layer from the world view and its own scroll. Any failure
 * while loading is rethrown as a RuntimeException.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.TiledLayer;

public final class MapLayer {
	private Layer layer;
	private Background background;
	private int scrollX;
	private int scrollY;

	/**
	 * Bytes other than the escape are copied as they are; an escape is followed by a count. With
	 * escape 0xFF, the input FF 05 07 gives five bytes of 7, and FF 01 gives one 0xFF byte.
	 */
	private static byte[] decodeRle (byte[] data, int start, int decompressedSize, byte escapeByte) {
		byte[] dst = new byte[decompressedSize];
		int dataI;
		int dstI = 0;
		byte b;
		for (dataI = start; dataI < data.length;) {
			if ((b = data[dataI++]) != escapeByte) {
				dst[dstI++] = b;
				continue;
			}
			int count = data[dataI++] & 0xFF;
			// Counts of 2 or less carry no value byte and repeat the escape byte itself.
			if (count > 2) {
				b = data[dataI++];
			}
			else {
				b = escapeByte;
			}
			for (int i = 0; i < count; ++i) {
				dst[dstI++] = b;
			}
		}
		return dst;
	}

	public MapLayer (int dataResource, int imageId, int cellWidth, int cellHeight) {
		try {
			byte[] data = Screen.loadData(dataResource);
			// Extract header
			int dataI = 0;
			// Width and height are unsigned big-endian 16-bit values; for example, the bytes 00 1E
			// give 30.
			int mapWidth  = ((data[dataI++] & 0xFF) << 8) + (data[dataI++] & 0xFF);
			int mapHeight = ((data[dataI++] & 0xFF) << 8) + (data[dataI++] & 0xFF);
			int mapSize = mapWidth * mapHeight;
			// Expand map to cells matrix
			byte[] cells = decodeRle(data, dataI, mapSize, (byte)0xFF);
		    // Set data
			TiledLayer tiledLayer = new TiledLayer(mapWidth, mapHeight, Screen.loadImage(imageId), cellWidth, cellHeight);
			this.layer = tiledLayer;

		    // Background layer
			switch (Screen.stage()) {
				case 0:
				case 1:
				case 3:
				case 4:
				case 5:
				case 6:
				case 8:
				case 10:
				case 11:
				case 12:
				case 13:
					this.background = new Background();
					this.background.load();
			}
			// Set main data
			for (int x = 0; x < mapWidth; ++x) {
				for (int y = 0; y < mapHeight; ++y) {
					// Cells are stored row by row, so (x, y) is at x + y * mapWidth; masking gives
					// tile numbers 0 to 255, and 0 leaves the cell empty in a TiledLayer.
					tiledLayer.setCell(x, y, cells[x + y * mapWidth] & 0xFF);
				}
			}
		}
		catch (Exception e) {
			throw new RuntimeException("Unable to load: " + e);
		}
	}
	public final void dispose() {
		if (this.background != null) this.background.release();
		this.background = null;
		this.layer = null;
	}
	public final int getWidth() {
		return this.layer.getWidth();
	}
	public final int getHeight() {
		return this.layer.getHeight();
	}
	public final void setScroll (int x, int y) {
		this.scrollX = x;
		this.scrollY = y;
	}
	public final void updateBackground() {
		if (this.background != null) this.background.advance();
	}
	public final void paintBackground (Graphics g) {
		if (this.background != null) this.background.paint(g);
	}
	public final void paintLayer(Graphics g) {
		// With viewX 0 and scrollX 100, the layer is drawn at -100, so the map moves left as
		// scrollX grows.
		this.layer.setPosition(World.viewX - this.scrollX, World.viewY - this.scrollY);
		this.layer.paint(g);
	}
	public final void paintForeground(Graphics g) {
		if (this.background != null) this.background.paintFront(g);
	}
}
