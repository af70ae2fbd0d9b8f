/*
 * Checks what the map layers draw: a tiny map decoded cell by cell into an 8 by 2 image, the sky
 * and ground colours of four levels, an obstacle strip, and scrolling that stops once a level is
 * finished. Each check first resets through Emulator.menuAt(7), so the random seed and held keys
 * are the same on every run.
 */
package Game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapTest {
	/** Map 900 is 8 by 2 cells: 01 FF0507 FF01 02, then FF02 03; tile k of image 901 is colour k << 16 | 0x80 */
	@Test
	public void theEscapeRepeatsAValueOrItselfAndUnwrittenCellsStayEmpty() throws Exception {
		Emulator.menuAt(7);
		MapLayer map = new MapLayer(900, 901, 1, 1);
		Image image = Image.createImage(8, 2);
		Graphics g = image.getGraphics();
		g.setColor(0x123456);
		g.fillRect(0, 0, 8, 2);
		map.paintLayer(g);
		int[] rgb = new int[16];
		image.getRGB(rgb, 0, 8, 0, 0, 8, 2);
		// Read from the bytes in the comment above: FF 05 07 gives five 7s, FF 01 and FF 02 give
		// one and two 255s, and the last five cells are never written, so they keep the 0x123456
		// fill.
		int[] cells = { 1, 7, 7, 7, 7, 7, 255, 2, 255, 255, 3, 0, 0, 0, 0, 0 };
		for (int i = 0; i < cells.length; i++)
			assertEquals("cell " + i, cells[i] == 0 ? 0x123456 : cells[i] << 16 | 0x80, rgb[i] & 0xffffff);
	}

	private static int pixel(int[] rgb, int x, int y) {
		return rgb[y * Screen.width + x] & 0xffffff;
	}

	@Test
	public void eachLevelDrawsItsBackdropAndGround() throws Exception {
		int[][] levels = { // level, sky colour at the top, colour on the ground line
			{ 1, 0x9ad7f0, 0x8b5a2b }, { 3, 0x87ceeb, 0x996633 }, { 10, 0x87ceeb, 0xa0522d }, { 9, 0x9ad7f0, 0x806040 } };
		for (int[] level : levels) {
			Emulator.menuAt(7);
			Screen.startLevel(level[0]);
			int[] rgb = Emulator.paint();
			assertEquals("sky of " + level[0], level[1], pixel(rgb, 100, 20));
			assertEquals("ground of " + level[0], level[2], pixel(rgb, 170, World.groundY() + 2));
		}

		Emulator.menuAt(7);
		Screen.startLevel(6);
		assertEquals("the obstacle strip", 0x607020, pixel(Emulator.paint(), 170, 185));

		Emulator.menuAt(7);
		Screen.startLevel(5);
		int[] before = Emulator.paint();
		Emulator.tick(30);
		assertFalse("the layers of level 5 scroll", java.util.Arrays.equals(before, Emulator.paint()));
		// One tick after finish lets the closing state take hold before the baseline frame is
		// painted.
		World.finish(2);
		Emulator.tick(1);
		before = Emulator.paint();
		Emulator.tick(30);
		assertArrayEquals("and stand still while the closing message shows", before, Emulator.paint());
	}
}
