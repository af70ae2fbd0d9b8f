package Game;

import javax.microedition.lcdui.Graphics;

/** A line segment of a board, doubly linked to its neighbours inside a SegmentRing. Coordinates are fixed point (8 fractional bits). */
public final class SegmentNode {

	/**
	 * Slot 0 links to the previous node and slot 1 to the next; SegmentRing reads and writes these
	 * slots directly through getLinks.
	 */
	private SegmentNode[] links = new SegmentNode[2];
	public  int x1, y1, x2, y2;

	/** SegmentNodes are used to keep track of lines on the Board
	 * @param board Board this node belongs to
	 * @param x1 x position of the first endpoint
	 * @param y1 y position of the first endpoint
	 * @param x2 x position of the second endpoint
	 * @param y2 y position of the second endpoint
	 */
	public SegmentNode(Board board, int x1, int y1, int x2, int y2) {
		this.x1 = x1;
		this.y1 = y1;
		this.x2 = x2;
		this.y2 = y2;
	}

	/** SegmentNodes are used to keep track of lines on the Board
	 * @param board Board this node belongs to
	 * @param x x position of both endpoints
	 * @param y y position of both endpoints
	 */
	public SegmentNode(Board board, int x, int y) {
		this.x1 = x;
		this.y1 = y;
		// A zero-length node whose endpoints can be moved apart later; its length() is 0.
		x2 = x1;
		y2 = y1;
	}

	/** Method used to draw this node as a line on the screen.
	 * @param g Graphics for this window
	 * @param color Color of the ring this node belongs to
	 */
	public final void drawWithColor(Graphics g, int color) {
		g.setColor(color);
		// Shifting by 8 drops the fractional bits, so 0x0A80 (10.5) is drawn at pixel 10.
		g.drawLine(x1 >> 8, y1 >> 8, x2 >> 8, y2 >> 8);
		// The second line one pixel to the left or above makes every segment two pixels thick; a
		// vertical segment is widened in x, a horizontal one in y.
		if (this.y1 != this.y2) {
			g.drawLine((x1 >> 8) - 1, y1 >> 8, (x2 >> 8) - 1, y2 >> 8);
		}
		else {
			g.drawLine(x1 >> 8, (y1 >> 8) - 1, x2 >> 8, (y2 >> 8) - 1);
		}
	}


	/** Fills the area spanned by this node with the board tile.
	 * @param g Graphics for this window
	 */
	public final void drawTiled(Graphics g) {
		// The clip width and height are only positive when x2 >= x1 and y2 >= y1, so the node must
		// be ordered top-left to bottom-right for anything to appear.
		g.setClip(x1 >> 8, y1 >> 8, x2 - x1 >> 8, y2 - y1 >> 8);
		// Tiles cover the whole play area inside a 6 px side and 10 px top and bottom margin, and
		// the clip limits the drawing to this node's rectangle.
		for (int i = 10; i < Screen.height - 10; i += Board.tile.getHeight()) {
			for (int j = 6; j < Screen.width - 6; j += Board.tile.getWidth()) {
				Screen.drawTile(g, Board.tile, j, i, 0);
			}
		}
		g.setClip(0, 0, Screen.width, Screen.height);
	}

	public static SegmentNode[] getLinks(SegmentNode segmentNode) {
		return segmentNode.links;
	}


	/** Length of this node
	 * @return Length of this node
	 */
	public final int length() {
		// Segments are axis-aligned, so one of the two terms is zero and the sum is the length in
		// fixed point units.
		return (Math.abs(x1 - x2) + Math.abs(y1 - y2));
	}

	/** Checks if two SegmentNodes have an intersection
	 * @param r2 A node to compare this one with
	 * @return true if the nodes intersect
	 */
	public final boolean overlaps(SegmentNode r2) {
		// The test only works between a vertical and a horizontal segment; two parallel segments
		// never count as overlapping. Both endpoint orders are accepted on each axis.
		if (((r2.x1 >> 8) == (r2.x2 >> 8))) { //Vertical segment
			if (((y1 >> 8) == (y2 >> 8)) && //Horizontal segment
					((((r2.x1 >> 8) >= (x1 >> 8)) && ((r2.x1 >> 8) <= (x2 >> 8))) || (((r2.x1 >> 8) <= (x1 >> 8)) && ((r2.x1 >> 8) >= (x2 >> 8)))) && //X intersection
						((((r2.y1 >> 8) >= (y1 >> 8)) && ((r2.y2 >> 8) <= (y1 >> 8))) || (((r2.y1 >> 8) <= (y1 >> 8)) && ((r2.y2 >> 8) >= (y1 >> 8)))) ) {    // Y intersection
					return true;
			}
		}
		else {
			if (((x1 >> 8) == (x2 >> 8)) &&
					((((r2.y1 >> 8) >= (y1 >> 8)) && ((r2.y1 >> 8) <= (y2 >> 8))) || (((r2.y1 >> 8) <= (y1 >> 8)) && ((r2.y1 >> 8) >= (y2 >> 8)))) &&
					((((r2.x1 >> 8) >= (x1 >> 8)) && ((r2.x2 >> 8) <= (x1 >> 8))) || (((r2.x1 >> 8) <= (x1 >> 8)) && ((r2.x2 >> 8) >= (x1 >> 8)))) ) {
					return true;
			}
		}
		return false;
	}

	/** Checks if a point is inside the area of this node
	 * @param x x position to check
	 * @param y y position to check
	 * @return true if the point is inside of this node
	 */
	public final boolean containsPoint(int x, int y) {
		// The point is inside when it lies between the endpoints on both axes, in either order,
		// compared at whole-pixel precision.
		if ( (((x1 >> 8) >= (x >> 8)) && ((x2 >> 8) <= (x >> 8)) || (((x1 >> 8) <= (x >> 8)) && ((x2 >> 8) >= (x >> 8)))) && 
				(((y1 >> 8) >= (y >> 8)) && ((y2 >> 8) <= (y >> 8)) || (((y1 >> 8) <= (y >> 8)) && ((y2 >> 8) >= (y >> 8))))){
			return true;
		}
		return false;
	}

	public final String toString() {
		return "Node: x1:" + (x1 >> 8) + " y1:" + (y1 >> 8) + " x2:" + (x2 >> 8) + " y2:" + (y2 >> 8);
	}
}
