package Game;

import javax.microedition.lcdui.Graphics;

/**Linked list of SegmentNodes */
public final class SegmentRing {

	public SegmentNode head;
	public SegmentNode tail;
	public int color;

	private final Board owner;

	/**Creates a new list with given Board and given Node
	 * @param board Parent Board that will own the list
	 * @param node First node of the new list
	 */
	public SegmentRing(Board board, SegmentNode node) {
		this.owner = board;
		this.head = this.tail = node;
		// A lone node with both links null marks the ring as holding a single, open node.
		SegmentNode.getLinks(node)[0] = SegmentNode.getLinks(node)[1] = null;
	}

	/** Inserts a node between two other nodes. If the given nodes are not inside this list, nothing will happen.
	 * @param m Node to insert
	 * @param from Node to insert m afterwards
	 * @param to Node to insert m before
	 */
	public final void insertBetween(SegmentNode m, SegmentNode from, SegmentNode to) {
		// Both nodes must be reachable from head through forward links, so an unclosed ring whose
		// head is still alone rejects every insert.
		if(!isInList(from) || !isInList(to))
			return;
		int slot;
		// Either link slot of from may point at to, so m is inserted whatever the direction of
		// from relative to to.
		if(SegmentNode.getLinks(from)[0] == to) {
			slot = 0;
		} else if(SegmentNode.getLinks(from)[1] == to) {
			slot = 1;
		}
		else { // ERROR to does not follow from
			return;
		}
		SegmentNode.getLinks(from)[slot] = m;
		SegmentNode.getLinks(m)[0] = from;
		SegmentNode.getLinks(m)[1] = to;
		if(SegmentNode.getLinks(to)[0] == from) {
			SegmentNode.getLinks(to)[0] = m;
		} else {
			SegmentNode.getLinks(to)[1] = m;
		}
	}

	/** Adds a node to end of the list
	 * @param m Node to add
	 */
	public final void append(SegmentNode m) {
		SegmentNode.getLinks(m)[1] = null;
		// A single node whose next link already points somewhere is treated as closed, and no node
		// is added.
		if ((this.head == this.tail) && (SegmentNode.getLinks(head)[1] != null)){ //If there is only this node, and it is closed
			return;
		}
		else if(this.head == this.tail) { //If the list contains only 1 node, link the head
			SegmentNode.getLinks(head)[1] = m;
			SegmentNode.getLinks(m)[0] = head;
		}
		else { //List contains more than one node, attach to end
			SegmentNode.getLinks(m)[0] = this.tail;
			SegmentNode.getLinks(this.tail)[1] = m;
			this.tail = m;
		}
		// In every branch that does not return, tail ends at the new node.
		this.tail = m;
	}

	/** Closes the loop by setting the tail to the head */
	public final void closeLoop() {
		if(this.head != this.tail) {
			// After closing, head and tail are the same node; the other methods read head == tail
			// with non-null links as "closed loop".
			SegmentNode.getLinks(head)[0] = tail;
			SegmentNode.getLinks(tail)[1] = head;
			this.tail = this.head;
		}

	}

	/** Check if a node is in the list
	 * @param m Node to check
	 * @return true if the Node m is in the list
	 */
	private boolean isInList(SegmentNode m) {
		SegmentNode n = head;
		// A single unlinked head makes every node count as absent, including head itself.
		if(SegmentNode.getLinks(head)[0] == null && SegmentNode.getLinks(head)[1] == null) {
			return false;
		}
		if (n == m) return true;
		for (n = SegmentNode.getLinks(n)[1]; n != m; n = SegmentNode.getLinks(n)[1]) {
			// The walk follows next links and stops at tail or at the end of an open list, so in a
			// closed loop only head is checked before returning false.
			if(n == tail || n == null) return false;
		}
		return true;
	}

	/** Check if this list intersects the given node
	 * @param r Node to check
	 * @return Return the node that it is intersecting
	 */
	public final SegmentNode findIntersecting(SegmentNode r) {
		SegmentNode m = this.head;
		int counter = 0;
		while ((m != null)) {
			// counter > 0 stops the walk when a closed loop comes back round to head, which would
			// otherwise loop forever.
			if(this.tail == this.head && m == this.tail && counter > 0) return null; //Closed loop: stop once we are back at the head
			if (m.overlaps(r)) {
				return m;
			}
			m = SegmentNode.getLinks(m)[1];
			counter++;
		}
		return null;
	}

	/** Find a node at a given point on the board
	 * @param x x position to check
	 * @param y y position to check
	 * @param skipVertical true if vertical nodes should be ignored
	 * @param skipHorizontal true if horizontal nodes should be ignored
	 * @return Node at the given point with given parameters. Will return null if the point doesn't contain a node
	 */
	public final SegmentNode findNodeAt(int x, int y, boolean skipVertical, boolean skipHorizontal) {
		SegmentNode m = this.head;
		int counter = 0;
		// The loop stops before tail, except on the first pass, so tail itself is never tested.
		while ((m != null) && (m != this.tail || counter == 0)) {
			if((m.x1 == m.x2 && skipVertical) || (m.x1 != m.x2 && skipHorizontal)) {
				m = SegmentNode.getLinks(m)[1];
				counter++;
				continue;
			}
			if (m.containsPoint(x, y)) return m;
			m = SegmentNode.getLinks(m)[1];
			counter++;
		}
		return null;
	}

	/** Travel the list forward or backwards, and calculate the length.
	 * @param from Node to start calculating
	 * @param to Node to stop calculating
	 * @param dir Direction of the search. 0 for backwards, 1 for forward
	 * @return -1 if a node is not in the list, the direction is invalid or the path ends, else the length of the path
	 */
	public final int pathLength(SegmentNode from, SegmentNode to, int dir) {
		int length = 0;
		if(!isInList(from) || !isInList(to) || (dir != 1 && dir != 0)) {
			return -1;
		}
		else {
			SegmentNode n = from;
			for(; n != to; ) {
				length += n.length();
				// dir is used directly as the link slot, 0 previous and 1 next; both from and to
				// are included in the sum.
				n = SegmentNode.getLinks(n)[dir];
				if(n == null) return -1;
			}
			length += n.length();
			return length;
		}
	}

	/** Splits the given node into two given a line intersect
	 * @param node Node to split
	 * @param fixedX Fixed x position of the intersection, used for horizontal nodes
	 * @param fixedY Fixed y position of the intersection, used for vertical nodes
	 * @return First node of the split
	 */
	public final SegmentNode splitNode(SegmentNode node, int fixedX, int fixedY) {
		SegmentNode n1;
		SegmentNode n2;
		if (node == null) {
			System.out.println("WARNING: splitNode --> Node in is null");
			return null;
		}
		if (node.x1 == node.x2) { //If a node is a vertical
			// For a vertical node only fixedY is used, and for a horizontal one only fixedX; the
			// other coordinate is kept from the original node.
			n2 = new SegmentNode(this.owner, node.x1, fixedY, node.x2, node.y2); //Creates a new node from the second portion of the one being split
			n1 = new SegmentNode(this.owner, node.x1, node.y1, node.x2, fixedY); //Creates a new node from the first portion
		}
		else
		{
			n2 = new SegmentNode(this.owner, fixedX, node.y1, node.x2, node.y2);
			n1 = new SegmentNode(this.owner, node.x1, node.y1, fixedX, node.y2);
		}
		// n1 takes over the previous link and n2 the next link, so the neighbours point at the new
		// pair and the old node drops out of the chain.
		if (SegmentNode.getLinks(node)[0] != null) //If the node in question is linked to a previous node, link the first to that one
			SegmentNode.getLinks(SegmentNode.getLinks(node)[0])[1] = n1;
		SegmentNode.getLinks(n1)[0] = SegmentNode.getLinks(node)[0];
		SegmentNode.getLinks(n1)[1] = n2;
		SegmentNode.getLinks(n2)[0] = n1;
		SegmentNode.getLinks(n2)[1] = SegmentNode.getLinks(node)[1]; //The second part takes over the next link of the split node
		if (SegmentNode.getLinks(node)[1] != null) //If there is a next node, link it back to n2
			SegmentNode.getLinks(SegmentNode.getLinks(node)[1])[0] = n2;
		// A lone open node becomes head n1 and tail n2; the head of a closed ring stays head and tail.
		if ((node == this.head) && (node == this.tail)) { //Only one node in the list
			this.tail = (SegmentNode.getLinks(n2)[1] == null) ? n2 : n1;
			this.head = n1;
		}
		else {
			if (node == this.head) this.head = n1;
			if (node == this.tail) this.tail = n2; //If the split node was the head or tail, it has to be replaced
		}
		return n1;
	}

	/** Draws every node of the ring as a line in the ring's color */
	public final void drawNodes(Graphics g) {
		SegmentNode m = this.head;
		m.drawWithColor(g, this.color);
		m = SegmentNode.getLinks(this.head)[1];
		// A lone open node has no next link, so drawing stops after head.
		if (m == null) return;
		// In a closed ring tail equals head, so this loop goes all the way round before the final
		// call redraws head once more.
		for ( ; m != this.tail; m = SegmentNode.getLinks(m)[1])
			m.drawWithColor(g, this.color);
		this.tail.drawWithColor(g, this.color);
	}

	/** Fills the area of every node of the ring with the board tile */
	public final void drawTiles(Graphics g) {
		SegmentNode m = this.head;
		m.drawTiled(g);
		m = SegmentNode.getLinks(this.head)[1];
		if (m == null)
			return;
		for ( ; m != this.tail; m = SegmentNode.getLinks(m)[1])
			m.drawTiled(g);
		this.tail.drawTiled(g);
	}

	/** Flip the way that the ring is connecting */
	public final void reverse() {
		// A single closed node is left unchanged.
		if(this.head == this.tail && (SegmentNode.getLinks(head)[0] != null || SegmentNode.getLinks(tail)[1] != null)) return;

		SegmentNode m = this.head;
		this.head = this.tail;
		this.tail = m;

		m = this.head;
		// A closed loop has no null link, so this walk only ends on an open list.
		for( ; m != null ; ){

			SegmentNode temp = SegmentNode.getLinks(m)[0];
			SegmentNode.getLinks(m)[0] = SegmentNode.getLinks(m)[1];
			SegmentNode.getLinks(m)[1] = temp;

			// Endpoints are swapped as well, so that x1,y1 remains the end nearer the previous
			// node in the new direction.
			int tempX = m.x1;
			int tempY = m.y1;
			m.x1 = m.x2;
			m.y1 = m.y2;
			m.x2 = tempX;
			m.y2 = tempY;

			m = SegmentNode.getLinks(m)[1];
		}
	}

}
