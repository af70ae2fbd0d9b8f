/*
 * Runs one board of a territory-claiming game in 8.8 fixed-point coordinates, where a value
 * shifted left by 8 is one whole unit. Each tick, update moves the player, patrols, hunters and
 * fighters. While the player is inside the unclaimed area it records a route of straight legs; on
 * leaving that area the route is spliced into boundaryRing, the boundary is re-split into edges,
 * and buildHazards rebuilds the unclaimed area as rectangles. A patrol, fighter or hunter that
 * meets the route or the player starts a short death countdown that costs a life. All state is
 * static and shared with render and reset, and initLevel must run before update or render.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Board {
	
	/**
	 * Board size in whole units, set by the constructor; fixed-point coordinates come from
	 * shifting these left by 8.
	 */
	public static int width;
	public static int height;
	/**
	 * Death countdown in ticks, 15 after a hit, which phase 1 counts down; it is set to 75 when
	 * the board is cleared.
	 */
	public static int timer;
	private static Image titleImage;
	private static Image loadingImage;
	public static Image iconImage;
	public static Image tile;
	
	/**
	 * Summed area of the hazard rectangles in whole square units, rebuilt by buildHazards. mapArea
	 * is width * height with the margins included, so remainingArea * 100 / mapArea stays below
	 * 100.
	 */
	private static int remainingArea;
	private static int mapArea;
	
	/**
	 * Direction bit taken from keyState: 1 up, 8 down, 2 left, 4 right, as movePlayer applies
	 * them. lastMoveDir is the direction of the current route leg, and syncRoute starts a new leg
	 * when the two differ.
	 */
	private static int moveDir;
	private static int lastMoveDir;
	/**
	 * Fixed-point distance moved since the last accepted turn; inside the unclaimed area a new
	 * direction is read only once it reaches 4096, which is sixteen one-unit steps.
	 */
	private static int moveTimer;
	
	/**
	 * 0 runs play, 1 runs the death countdown.
	 */
	private static int phase;

	/**
	 * Cause of the current death: bit 1 means a patrol hit the route, bit 2 means a fighter
	 * touched the player while a route existed, bit 4 means a hunter reached the route's end.
	 * Phase 1 clears them.
	 */
	private static int flags;

	/**
	 * Scratch lists built from boundaryRing: horizontal edges sorted by y1, and vertical edges
	 * sorted by x1 for one band at a time. Both are open lists, walked until a null link.
	 */
	private static SegmentRing horizontalEdges;
	private static SegmentRing verticalEdges;
	/**
	 * Closed loop of the claimed area's border. routeRing is the open chain of legs being drawn,
	 * and hazardRing is the open list of unclaimed rectangles.
	 */
	private static SegmentRing boundaryRing;
	private static SegmentRing routeRing;
	private static SegmentRing hazardRing;
	/**
	 * Last hazard rectangle that inHazardZone found the player in. It keeps its value after the
	 * player leaves, which updateRouteEnd relies on.
	 */
	private static SegmentNode hazardSegment;
	/**
	 * For each patrol, a vertical segment from y 0 to the patrol's y, tested against the route;
	 * patrolMoveUp holds its direction.
	 */
	private static SegmentNode[] patrolNodes;
	private static boolean[] patrolMoveUp;
	/**
	 * The route leg each hunter is following, or null while it wanders.
	 */
	private static SegmentNode[] hunterNodes;
	private static Actor player;
	private static Actor[] fighters; private static Actor[] patrols; private static Actor[] hunters;
	/**
	 * True while a route is being drawn, from entering the unclaimed area until leaving it.
	 */
	private static boolean isMoving;
	
	public Board(int width, int height) {
		Board.width = width;
		Board.height = height;
	}


	/**
	 * Advances the current phase by one tick.
	 */
	public final void update() {
		switch (phase) {
		case 0: // Main Game
			
			movePlayer();
			player.tick();
			movePatrols();
			moveHunters();
			moveFighters();
			// Tested after the moves, so it reflects the player's new position.
			boolean isInHazard = inHazardZone();
			
			// Outside the unclaimed area there is nothing to do unless a route was open. In that
			// case the player has just reached the border and the route is closed.
			if (!isInHazard) {
				if(!isMoving) {
					break;
				}
				try {
					isMoving = false;
					// A route whose newest leg overlaps an earlier one is not spliced, because
					// checkRouteCollision has already started the death phase.
					if(!checkRouteCollision()) {
						// The edge lists are cleared so splitEdges and buildHazards rebuild them
						// from the new boundary instead of adding to the old ones.
						horizontalEdges = null;
						verticalEdges = null;
						// The order matters: syncRoute adds a leg if the last step turned,
						// syncRouteEnd moves the end to the player, and updateRouteEnd snaps it
						// onto the exit edge before spliceRoute joins the route to the boundary.
						syncRoute();
						syncRouteEnd();
						updateRouteEnd();
						spliceRoute();
						splitEdges();
						buildHazards();
						clearRoutes();
						routeRing = null;

						// remaining area in percent of the whole board
						if(((remainingArea * 100) / mapArea) <= 7) {
							// Board cleared. For example, with width 100 and height 120 the
							// starting area is 88 * 100 = 8800 of mapArea 12000, which is 73
							// percent; claiming must bring it to 7 or less.
							boundaryRing = null;
							hazardRing = null;
							World.showLoading = true;
							World.switchPending = true;
							Screen.setTrack(1, false);
							Screen.showText(Screen.getText(40) + Screen.getText(141));
							timer = 75;
							World.nextState = 2;
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				
				return;
			}
			// Inside the unclaimed area, the first tick starts a route as a single point at the
			// player; later ticks extend and test it.
			if(!isMoving) {
				routeRing = new SegmentRing(this, new SegmentNode(this, player.x, player.y));
				lastMoveDir = moveDir;
				// lastMoveDir is matched before the route starts, so the next syncRoute does not
				// add an extra leg.
				startRoute();
				isMoving = true;
			} else {
				// On each tick, a turn starts a new leg and the newest leg is stretched to the
				// player. It is then tested against earlier legs and the patrols' lines, and free
				// hunters latch on.
				syncRoute();
				syncRouteEnd();
				checkRouteCollision();
				checkPatrolHit();
				updateHunterRoutes();
			}
			break; // Main Game
			
			// Other actors keep animating while timer counts down 15 ticks. Then the route colour
			// set by a patrol hit is reset, the hunters drop the route, and resetStage puts the
			// player back.
			case 1: // death
				animateAll();
				timer--;
				if (timer <= 0) {
					if ((flags & 1) != 0) {
						routeRing.color = 0;
						
						flags &= ~1;
					}
					if ((flags & 2) != 0) {
						
						flags &= ~2;
					}
					if ((flags & 4) != 0) {
						flags &= ~4;
					}
					
					clearRoutes();
					resetStage();
					phase = 0;
				}
				
		}
		
		
	}


	/**
	 * Plays each actor's animation without moving it, skipping null slots.
	 */
	private static void animateAll() {
		
		for (int i = 0; i < patrols.length; i++) {
			
			if (patrols[i] == null) continue;
			
			patrols[i].tick();
			
		}
		
		for (int i = 0; i < fighters.length; i++) {
			
			if (fighters[i] == null) continue;
			
			fighters[i].tick();
			
		}
		
		for (int i = 0; i < hunters.length; i++) {
			
			if (hunters[i] == null) continue;
			
			hunters[i].tick();
			
		}
		
	}


	/**
	 * Kills the player when any patrol's line meets the route according to findIntersecting; the
	 * route turns red and only the first hit is acted on.
	 */
	private static void checkPatrolHit() {
		SegmentNode node = null;
		
		if(routeRing == null) {
			return;
		} else {
			for(int i = 0; i < patrolNodes.length; i++) {
				node = routeRing.findIntersecting(patrolNodes[i]);
				
				if(node != null) {
					timer = 15;
					phase = 1;
					flags |= 1;
					routeRing.color = 0xFF0000;
					break;
				}
			}
		}
		
	}


	/**
	 * A wandering hunter standing on a route point reported by findNodeAt latches onto that leg
	 * and heads for its end. It gets dx 2 << 8, which moveHunters reads as two steps per tick.
	 */
	private static void updateHunterRoutes() {
		SegmentNode currentNode = null;
		if(routeRing != null) {
			for(int i = 0; i < hunters.length; i++) {
				if(hunterNodes[i] == null) {
					currentNode = routeRing.findNodeAt(hunters[i].x, hunters[i].y, false, false);
					
					if(currentNode != null) {
						hunterNodes[i] = currentNode;
						hunters[i].targetX = hunterNodes[i].x2;
						hunters[i].targetY = hunterNodes[i].y2;
						hunters[i].dx = hunters[i].dy = (2 << 8);
					}
				}
			}
		}
		
	}


	/**
	 * Puts the player back at the board's horizontal centre (width << 7 is half of width << 8) at
	 * y 2304, which is 9 << 8, and spends a life.
	 */
	private static void resetStage() {
		player.x = width << 7;
		player.y = 2304;
		
		routeRing = null;
		isMoving = false;
		Screen.showText(Screen.getText(39) + Screen.getText(140));

		World.nextState = 0;
		World.lives--;
		
		// At zero lives, state 1 is queued in place of the 0 set above.
		if (World.lives == 0) {
			World.switchPending = true;
			Screen.setTrack(2, false);
			Screen.showText(Screen.getText(142));
			World.nextState = 1;
			return;
		}
	}

	/**
	 * Joins the finished route into boundaryRing. The boundary nodes under the route's start and
	 * end are split there by splitNode, giving corners[0] and corners[1]. Of the two boundary arcs
	 * between the corners, the one for which pathLength returns less is unlinked and the route
	 * takes its place. The route is reversed first when the arc starting after corners[1] is the
	 * one replaced, so the links still run one way round.
	 */
	private static void spliceRoute() {
		SegmentNode[] corners = new SegmentNode[2];
		SegmentNode cornerNode = null;

		boolean isVert = routeRing.head.x1 == routeRing.head.x2;

		// A point leg, whose start equals its end, passes both findNodeAt flags as false;
		// otherwise the flags follow the leg's axis.
		if (routeRing.head.x1 == routeRing.head.x2 && routeRing.head.y1 == routeRing.head.y2) {
			cornerNode = boundaryRing.findNodeAt(routeRing.head.x1, routeRing.head.y1, false, false);
		} else {
			cornerNode = boundaryRing.findNodeAt(routeRing.head.x1, routeRing.head.y1, isVert, (!isVert));
		}

		if (cornerNode != null) {
			corners[0] = boundaryRing.splitNode(cornerNode, routeRing.head.x1, routeRing.head.y1);
		}

		isVert = routeRing.tail.x1 == routeRing.tail.x2;

		if (routeRing.tail.x1 == routeRing.tail.x2 && routeRing.tail.y1 == routeRing.tail.y2) {
			cornerNode = boundaryRing.findNodeAt(routeRing.tail.x2, routeRing.tail.y2, false, false);
		} else {
			cornerNode = boundaryRing.findNodeAt(routeRing.tail.x2, routeRing.tail.y2, isVert, (!isVert));
		}

		if (cornerNode != null) {
			corners[1] = boundaryRing.splitNode(cornerNode, routeRing.tail.x2, routeRing.tail.y2);
		}

		
		// In this case corners[0] leads into the route head, and the route tail leads into the old
		// successor of corners[1]. This cuts out everything from corners[0]'s old successor
		// through corners[1].
		if (boundaryRing.pathLength(SegmentNode.getLinks(corners[0])[1], corners[1], 1) < boundaryRing
				.pathLength(SegmentNode.getLinks(corners[1])[1], corners[0], 1)) {
			SegmentNode.getLinks(corners[0])[1] = routeRing.head;
			SegmentNode.getLinks(routeRing.head)[0] = corners[0];
			SegmentNode.getLinks(SegmentNode.getLinks(corners[1])[1])[0] = routeRing.tail;
			SegmentNode.getLinks(routeRing.tail)[1] = SegmentNode.getLinks(corners[1])[1];
		} else {
			// The route is reversed so its head lies at corners[1], then spliced between
			// corners[1] and the old successor of corners[0].
			routeRing.reverse();
			
			SegmentNode.getLinks(corners[1])[1] = routeRing.head;
			SegmentNode.getLinks(routeRing.head)[0] = corners[1];
			SegmentNode.getLinks(SegmentNode.getLinks(corners[0])[1])[0] = routeRing.tail;
			SegmentNode.getLinks(routeRing.tail)[1] = SegmentNode.getLinks(corners[0])[1];
		}
		
		// head and tail are set to the same node so the walk below, like the other ring walks
		// here, makes one full lap.
		boundaryRing.head = boundaryRing.tail = routeRing.head;
		
		SegmentNode curr = boundaryRing.head;
		int count = 0;
		
		// drop zero-length segments, merging their neighbours
		while(curr != boundaryRing.tail || count == 0) {
			
			// Example: prev runs to (5, 9), curr is the point (5, 9), and next is horizontal,
			// running to (8, 9). prev is stretched to x 8, and both curr and next are unlinked.
			// head and tail move to prev so the lap ends on a node still in the ring.
			if(curr.x1 == curr.x2 && curr.y1 == curr.y2) {
				if(SegmentNode.getLinks(curr)[1].x1 == SegmentNode.getLinks(curr)[1].x2) {
					SegmentNode.getLinks(curr)[0].y2 = SegmentNode.getLinks(curr)[1].y2;
				} else {
					SegmentNode.getLinks(curr)[0].x2 = SegmentNode.getLinks(curr)[1].x2;
				}
				
				SegmentNode.getLinks(SegmentNode.getLinks(SegmentNode.getLinks(curr)[1])[1])[0] = SegmentNode.getLinks(curr)[0];
				SegmentNode.getLinks(SegmentNode.getLinks(curr)[0])[1] = SegmentNode.getLinks(SegmentNode.getLinks(curr)[1])[1];
				
				boundaryRing.head = boundaryRing.tail = SegmentNode.getLinks(curr)[0];
			} 
			
			
			curr = SegmentNode.getLinks(curr)[1];
			count++;
		}

	}


	/**
	 * Stretches the newest leg to end at the player's current position, so the route follows the
	 * player each tick.
	 */
	private static void syncRouteEnd() {
		
		if (routeRing != null) {
			routeRing.tail.x2 = player.x;
			routeRing.tail.y2 = player.y;
		}
		
	}


	/**
	 * Draws back to front: background, hazard tiles, route, then patrols, hunters and fighters
	 * unless the loading image is showing, and the player last, on top.
	 */
	public static void render(Graphics g) {
		renderBackground(g);
		
		if (hazardRing != null) hazardRing.drawTiles(g);
		if (routeRing != null) routeRing.drawNodes(g);
		if(!World.showLoading)  {
			renderPatrols(g);
			renderHunters(g);
			renderFighters(g);
		}
		renderPlayer(g);
		
	}


	/**
	 * Resets play state and builds the starting border as four edges running clockwise around a
	 * rectangle inset 6 units left and right and 10 units top and bottom. It then loads images and
	 * sprites, places one player, patrol, hunter and fighter, and computes the first hazard
	 * rectangles.
	 */
	public final void initLevel() {
		lastMoveDir = 0;
		moveDir = 0;
		timer = 0;
		phase = 0;
		
		isMoving = false;
		
		int fixedX = width << 8;
		int fixedY = height << 8;
		
		int boardTop = 10 << 8;
		int boardLeft = 6 << 8;
		
		boundaryRing = new SegmentRing(this, new SegmentNode(this, boardLeft, boardTop, fixedX - boardLeft, boardTop));
		boundaryRing.color = 0xFF0000;
		boundaryRing.append(new SegmentNode(this, fixedX - boardLeft, boardTop, fixedX - boardLeft, fixedY - boardTop));
		boundaryRing.append(new SegmentNode(this, fixedX - boardLeft, fixedY - boardTop, boardLeft, fixedY - boardTop));
		boundaryRing.append(new SegmentNode(this, boardLeft, fixedY - boardTop, boardLeft, boardTop));
		
		
		boundaryRing.closeLoop();
		
		// Fills horizontalEdges with the horizontal boundary edges that buildHazards reads.
		splitEdges();
		
		titleImage = Screen.loadImage(300);
		tile = Screen.loadImage(301);
		iconImage = Screen.loadImage(302);
		loadingImage = Screen.loadImage(303);
		
		SpriteEntry.entries[19].load();
		player = new Actor(19);
		// The player starts centred horizontally at y 2304, the same spot resetStage uses.
		player.x = fixedX >> 1;
		player.y= 2304;
		hunters = new Actor[1];
		patrols = new Actor[1];
		fighters = new Actor[1];
		patrolNodes = new SegmentNode[patrols.length];
		patrolMoveUp = new boolean[patrols.length];
		SpriteEntry.entries[22].load();
		for (int i = 0; i < patrols.length; i++) {
			
			patrols[i] = new Actor(22);
			resetPatroller(i, true);
			
		}
		hunterNodes = new SegmentNode[hunters.length];
		SpriteEntry.entries[21].load();
		for (int i = 0; i < hunters.length; i++) {

			hunters[i] = new Actor(21);
			hunterNodes[i] = null;
			resetHunter(i);

			
		}
		SpriteEntry.entries[20].load();
		for (int i = 0; i < fighters.length; i++) {
			fighters[i] = new Actor(20);
			turnFighter(i);
			// A speed of 384 is 1.5 units, but moveFighters takes dx >> 8 steps, so one step per
			// tick. Each fighter is placed at the target its first turnFighter left.
			fighters[i].dx = fighters[i].dy = 384;
			fighters[i].x = fighters[i].targetX;
			fighters[i].y = fighters[i].targetY;
			
		}
		
		mapArea = width * height;
		buildHazards();
		
		// Starting at the 4096 threshold lets the first turn inside the unclaimed area be read at
		// once.
		moveTimer = 4096;
	}
	
	
	/**
	 * Places a patrol at a random x inside the 6-unit margins with a random animation frame. With
	 * randomY it starts anywhere and heads either way; otherwise it starts on the top or bottom
	 * row and heads into the board, with y 0 going down. Its segment is rebuilt from y 0 to the
	 * new y.
	 */
	private void resetPatroller(int ind, boolean randomY) {
		
		patrols[ind].x = Screen.random(6, width - 6) << 8;
		patrols[ind].sprite.setSequence(0);
		patrols[ind].sprite.setFrame(Screen.random(0, patrols[ind].sprite.frameCount - 1));
		
		if (randomY) {
			patrols[ind].y = Screen.random(0, (height - 1) << 8);
			patrolMoveUp[ind] = Screen.random(0, 1) == 0;
			
		} else {
			patrols[ind].y = (Screen.random(0, 1) == 0) ? (height - 1) << 8 : 0;
			patrolMoveUp[ind] = patrols[ind].y != 0;
		}
		
		patrolNodes[ind] = new SegmentNode(this, patrols[ind].x, 0, patrols[ind].x, patrols[ind].y);
		
	}


	/**
	 * Moves each patrol half a unit (1 << 7) per tick and drags the end of its segment along, so
	 * the segment always spans from the top to the patrol. A patrol whose whole-unit y leaves
	 * 0..height-1 is respawned at an edge.
	 */
	private void movePatrols() {
		
		if(patrols == null || patrolNodes == null) {
			return;
		} else {
			for(int i = 0; i < patrols.length; i++) {
				
				if (patrols[i] != null) {
				
					patrols[i].tick();
					if(patrolMoveUp[i]) {
						patrols[i].y -= (1 << 7);
					} else {
						patrols[i].y += (1 << 7);
					}
					
					patrolNodes[i].y2 = patrols[i].y;
				}
				
				if((patrols[i].y >> 8)>= height || (patrols[i].y >> 8) < 0 ) {
					resetPatroller(i, false);
				}
			}
		}
		
		
	}


	/**
	 * Each patrol is drawn together with its grey segment.
	 */
	private static void renderPatrols(Graphics g) {
		
		if(patrols == null || patrolNodes == null) {
			return;
		} else {
			
			for(int i = 0; i < patrols.length; i++) {
				
				patrols[i].render(g);
				patrolNodes[i].drawWithColor(g, 0xAAAAAA);
				
			}
			
		}
		
	}


	/**
	 * Gives the hunter a random start inside the x margins and above height - 10, one step per
	 * tick, and a target equal to its own position.
	 */
	private static void resetHunter(int ind) {
		
		if (hunters == null) return;
		if (ind >= hunters.length) return;

		
		hunters[ind].x = Screen.random(6, width - 6) << 8;
		hunters[ind].dx = hunters[ind].dy = (1 << 8);
		hunters[ind].y = Screen.random(0, (height - 10) << 8);
		hunters[ind].targetX = hunters[ind].x;
		hunters[ind].targetY = hunters[ind].y;

		
		
	}


	/**
	 * Each tick a hunter takes dx >> 8 one-unit steps toward its target: one while wandering, two
	 * while latched. On arrival, a wandering hunter picks a new random x or y, while a latched one
	 * walks the route's legs. A null slot ends the whole loop, not just that slot.
	 */
	private static void moveHunters() {
		for (int i = 0; i < hunters.length; i++) {
			
			if (hunters[i] == null) return;
			
			hunters[i].tick();

			for (int step = 0; step < (hunters[i].dx >> 8); step++) {

				hunters[i].moveToward((1 << 8), false, false);

				if (hunters[i].isAtTarget()) {
					
					if (hunterNodes[i] == null) {
						
						
						// Only one coordinate changes, so wandering paths stay horizontal or
						// vertical.
						if(Screen.random(0, 1) == 0) {
							hunters[i].targetY = Screen.random(10, height - 10) << 8;
						} else hunters[i].targetX = Screen.random(6, width - 6) << 8;
						
						
					} else if (hunters[i].targetX != hunterNodes[i].x2 || hunters[i].targetY != hunterNodes[i].y2) {

						// the player drew this leg on since its end was taken: go on to its new end
						hunters[i].targetX = hunterNodes[i].x2;
						hunters[i].targetY = hunterNodes[i].y2;
					} else {

						// follow the route segment by segment; reaching its end kills the player
						hunterNodes[i] = SegmentNode.getLinks(hunterNodes[i])[1];

						if (hunterNodes[i] == null) {
							timer = 15;
							phase = 1;
							flags |= 4;
						} else {
							hunters[i].targetX = hunterNodes[i].x2;
							hunters[i].targetY = hunterNodes[i].y2;
							
						}
					}

				}

			}

		}

	}


	/**
	 * Unlatches every hunter and returns it to one step per tick; this runs after each splice and
	 * each death.
	 */
	private static void clearRoutes() {
		
		for(int i = 0; i < hunterNodes.length; i++) {
			clearRoute(i);
		}
		
	}
	
	private static void clearRoute(int ind) {

		hunterNodes[ind] = null;
		hunters[ind].dx = hunters[ind].dy = (1 << 8);

	}


	private static void renderHunters(Graphics g) {

		if (hunters == null) return;

		for (int i = 0; i < hunters.length; i++) {
			hunters[i].render(g);
		}

	}


	/**
	 * Hands the fighter's turn to Actor.update; moveFighters calls this whenever the fighter is at
	 * its target.
	 */
	private static void turnFighter(int ind) {
		
		fighters[ind].update();
		
	}


	/**
	 * A fighter that reaches its target mid-tick turns in place, using up that step. Touching the
	 * player kills only while a route exists, that is, while the player is drawing in the
	 * unclaimed area.
	 */
	private static void moveFighters() {
		
		for (int i = 0; i < fighters.length; i++) {
			
			fighters[i].tick();
			
			for (int step = 0; step < (fighters[i].dx >> 8); step++) {
				
				if (fighters[i].isAtTarget()) {
					turnFighter(i);
					continue;
				}
				
				fighters[i].moveToward((1 << 8), true, false);
				
			}
			
			if (fighters[i].collidesWith(player) && routeRing != null) {
				flags |= 2;
				phase = 1;
				timer = 15;
			}
			
		}
		
	}


	private static void renderFighters(Graphics g) {
		for (int i = 0; i < fighters.length; i++) {
			fighters[i].render(g);
		}
		
	}
	
	/**
	 * Fills the screen black, then draws the title image clipped to the board's inner area (6
	 * pixels each side, 10 top and bottom) during play, or the loading image unclipped. The clip
	 * is restored afterwards so later drawing covers the full screen.
	 */
	private static void renderBackground(Graphics g) {
		
		g.setColor(0x000000);
		g.fillRect(0, 0, Screen.width, Screen.height);
		
		if (!World.showLoading) g.setClip(6, 10, Screen.width - 6 - 6, Screen.height - 10 - 10);
		if (titleImage != null) g.drawImage(titleImage, Screen.width >> 1, Screen.height >> 1, Graphics.VCENTER | Graphics.HCENTER);
		if (World.showLoading) Screen.drawImage(g, loadingImage, Screen.width >> 1, Screen.height >> 1, Graphics.VCENTER | Graphics.HCENTER);
		
		g.setClip(0, 0, Screen.width, Screen.height);
		
	}

	private static void renderPlayer(Graphics g) {
		player.render(g);
	}


	// inside the unclaimed area, turning back into the opposite direction is ignored
	private static void updateInput(boolean inHazard) {
		// Keys are checked in the order up, down, left, right, and only the first one pressed is
		// considered. An accepted key sets moveDir and restarts moveTimer.
		if ((Screen.keyState & 1) != 0) {
			if((moveDir & 8) != 0 && inHazard) return;
			moveDir = 1;
			moveTimer = 0;
		} else if ((Screen.keyState & 8) != 0) {
			if((moveDir & 1) != 0 && inHazard) return;
			moveDir = 8;
			moveTimer = 0;
		} else if ((Screen.keyState & 2) != 0) {
			if((moveDir & 4) != 0 && inHazard) return;
			moveDir = 2;
			moveTimer = 0;
		} else if ((Screen.keyState & 4) != 0) {
			if((moveDir & 2) != 0 && inHazard) return;
			moveDir = 4;
			moveTimer = 0;
		}
		
	}


	/**
	 * Inside the unclaimed area the player keeps moving in moveDir every tick, and turns are read
	 * only after 16 steps. Outside it, a step is taken only while keyState equals exactly one
	 * direction bit. Each step is one unit, clamped to x 1280..(width - 6) << 8 and y
	 * 2304..(height - 10) << 8.
	 */
	private void movePlayer() {

		boolean inHazard;
		
		if (!(inHazard = inHazardZone()) || (moveTimer >= 4096)) {
			updateInput(inHazard);
		}

		if ((!inHazard && Screen.keyState == 1) || (inHazard && moveDir == 1)) {
			if (player.y - (1 << 8) > 2304) {
				player.y -= (1 << 8);
				moveTimer += (1 << 8);
				player.sprite.setSequence(2);
				player.flags &= ~1;
			} else player.y = 2304;
		} else if ((!inHazard && Screen.keyState == 8) || (inHazard && moveDir == 8)) {
			if (player.y + (1 << 8) < ((height - 10) << 8)) {
				player.y += (1 << 8);
				moveTimer += (1 << 8);
				player.sprite.setSequence(3);
				player.flags &= ~1;
			} else player.y = (height - 10) << 8;
			
		} else if ((!inHazard && Screen.keyState == 2) || (inHazard && moveDir == 2)) {
			if (player.x - (1 << 8) > 1280) {
				player.x -= (1 << 8);
				moveTimer += (1 << 8);
				player.sprite.setSequence(1);
				// Bit 1 of player.flags is set only for leftward steps.
				player.flags |= 1;
			} else player.x = 1280;
		} else if ((!inHazard && Screen.keyState == 4) || (inHazard && moveDir == 4)) {
			if (player.x + (1 << 8) < ((width - 6) << 8)) {
				player.x += (1 << 8);
				moveTimer += (1 << 8);
				player.sprite.setSequence(1);
				player.flags &= ~1;
			} else player.x = (width - 6) << 8;
		} else {
			player.sprite.setSequence(0);
		}
		
	}
	
	/**
	 * Tests the player against each hazard rectangle, with left and top edges inclusive and right
	 * and bottom exclusive, and records the match in hazardSegment. It returns false when there
	 * are no rectangles or the walk throws.
	 */
	private static boolean inHazardZone() {
		SegmentNode curr;
		
		try {
			
			if (hazardRing == null) return false;
			curr = hazardRing.head;
			
			while (curr != null) {
				
				if (player.x >= curr.x1 && player.x < curr.x2 && player.y >= curr.y1 && player.y < curr.y2) {
					hazardSegment = curr;
					return true;
				}
				
				curr = SegmentNode.getLinks(curr)[1];
				
			}
			
			return false;
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Moves the route's starting point back onto the edge of the rectangle now holding the player,
	 * along the axis of travel. Example: moving up (1) inside a rectangle spanning y 2560..25600
	 * starts the route at y 25600, its bottom edge, with the player's x.
	 */
	private static void startRoute() {
		
		int[] scratch = new int[2];
		
		try {
			
			SegmentNode n = findSegmentUnderPlayer();
			
			if (n != null) {
				if ((moveDir & 2) != 0) scratch[0] = n.x2; // start at right side
				if ((moveDir & 4) != 0) scratch[0] = n.x1; // start at left side
				if ((moveDir & (8 | 1)) != 0) scratch[0] = player.x; // moving vertically, use player X
				
				if ((moveDir & 1) != 0) scratch[1] = n.y2; // start at bottom
				if ((moveDir & 8) != 0) scratch[1] = n.y1; // start at top
				if ((moveDir & (2 | 4)) != 0) scratch[1] = player.y; // moving horizontally, use player Y
				
				routeRing.head.x1 = scratch[0];
				routeRing.head.y1 = scratch[1];
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
	}
	
	/**
	 * Uses the same half-open test as inHazardZone without recording the result; returns null when
	 * no rectangle matches.
	 */
	private static SegmentNode findSegmentUnderPlayer() {
		
		if (hazardRing == null) return null;
		
		SegmentNode n = hazardRing.head;
		
		while (n != null) {
			if (player.x >= n.x1 && player.x < n.x2 && player.y >= n.y1 && player.y < n.y2) return n;
			n = SegmentNode.getLinks(n)[1];
		}
		
		return n;
		
	}
	
	/**
	 * Snaps the route's end onto the far edge of the rectangle the player has just left. Moving
	 * left (2) ends on x1, right on x2, up on y1 and down on y2, while the other coordinate stays
	 * at the player's.
	 */
	private static void updateRouteEnd() {
		
		int[] pos = new int[2];
		
		try {

			if (hazardSegment != null) {

				if ((moveDir & 2) != 0) pos[0] = hazardSegment.x1;
				if ((moveDir & 4) != 0) pos[0] = hazardSegment.x2;
				if ((moveDir & (8 | 1)) != 0) pos[0] = player.x;

				if ((moveDir & 1) != 0) pos[1] = hazardSegment.y1;
				if ((moveDir & 8) != 0) pos[1] = hazardSegment.y2;
				if ((moveDir & (2 | 4)) != 0) pos[1] = player.y;
				
				routeRing.tail.x2 = pos[0];
				routeRing.tail.y2 = pos[1];
				
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Copies the boundary's horizontal edges into horizontalEdges, sorted by y1.
	 */
	private void splitEdges() {
		
		SegmentNode curr = boundaryRing.head;
		int count = 0;
		
		while(curr != boundaryRing.tail || count == 0) {
			
			if(curr.y1 == curr.y2) {
				addSegment(curr);
			}
			
			curr = SegmentNode.getLinks(curr)[1];
			count++;
		}
		
	}

	/**
	 * Vertical segments (x1 == x2) go to verticalEdges, ordered by x. Horizontal ones go to
	 * horizontalEdges, ordered by y.
	 */
	private void addSegment(SegmentNode nodeTemplate) {

		// A copy is inserted because the lists relink their nodes, which would otherwise rewire
		// boundaryRing.
		SegmentNode nn = new SegmentNode(this, nodeTemplate.x1, nodeTemplate.y1, nodeTemplate.x2, nodeTemplate.y2);

		if (nodeTemplate.x1 == nodeTemplate.x2) {
			addVerticalEdge(nn);

		} else {

			addHorizontalEdge(nn);
		}

	}
	
	private void addHorizontalEdge(SegmentNode newLine) {

	    if (horizontalEdges == null) {
	    	horizontalEdges = new SegmentRing(this, newLine);
	    	horizontalEdges.color = 0xFFFF00;
	        return;
	    }

	    insertSorted(newLine, horizontalEdges, true);
	    
	}

	private void addVerticalEdge(SegmentNode newLine) {
		
		if (verticalEdges == null) {
			verticalEdges = new SegmentRing(this, newLine);
			verticalEdges.color = 0x00FFFF;
			return;
		}

		insertSorted(newLine, verticalEdges, false);
	}

	// keeps the ring ordered by y1 (byY set) or by x1
	private static void insertSorted(SegmentNode newLine, SegmentRing ring, boolean byY) {
		// Walks to the first node whose key is not less than the new one and inserts before it, so
		// equal keys go ahead of existing ones; if none is found the line is appended. Example:
		// with keys 2560 and 25600, a new key of 9000 stops at 25600 and is inserted between them.
		SegmentNode current = ring.head;
	    
	    int currentPos;
	    int newPos;
	    
	    if(byY) {
	    	currentPos = current.y1;
	    	newPos = newLine.y1;
	    } else {
	    	currentPos = current.x1;
	    	newPos = newLine.x1;
	    }

	    while (current != null && newPos > currentPos) {
	        current = SegmentNode.getLinks(current)[1];
	        
	        if(byY) {
		    	if(current != null) {
		    		currentPos = current.y1;
		    	} else break;
		    	
		    	
		    } else {
		    	if(current != null) {
		    		currentPos = current.x1;
		    	} else break;
		    	
		    }
	    }

	    // Inserts at the head by hand, so the new node gets no predecessor.
	    if (current == ring.head) {
	    	SegmentNode.getLinks(ring.head)[0] = newLine;
	    	SegmentNode.getLinks(newLine)[1] = ring.head;
	    	SegmentNode.getLinks(newLine)[0] = null;
	    	ring.head = newLine;
	        
	    } else if (current == null) {
	        ring.append(newLine);
	    } else {
	        ring.insertBetween(newLine, SegmentNode.getLinks(current)[0], current);
	    }
	    
	}

	/**
	 * Rebuilds the unclaimed area as rectangles. Each pair of consecutive rows in horizontalEdges
	 * with different y1 forms a band. Boundary edges spanning the band are sorted by x into
	 * verticalEdges and paired off left/right. remainingArea sums the areas in whole units:
	 * 256..2560 by 2560..5120 gives 9 * 10 = 90.
	 */
	private void buildHazards() {
		
		try {
			
			remainingArea = 0;
			hazardRing = null;
			
			SegmentNode curr = horizontalEdges.head;
			
			// horizontalEdges is walked as pairs of neighbours; rows with the same y1 make no
			// band.
			while(SegmentNode.getLinks(curr)[1] != null) {
		
				if(curr.y1 != SegmentNode.getLinks(curr)[1].y1) {
					
					SegmentNode outerCurr = boundaryRing.head;
					int counter = 0;
					
					while(outerCurr != boundaryRing.tail || counter == 0) {
						
						// A vertical boundary edge is kept when its span, in either direction,
						// covers both the band's top y and the next row's y.
						if(outerCurr.x1 == outerCurr.x2 &&
								((outerCurr.y1 <= curr.y1 && outerCurr.y2 >= curr.y1) ||
								(outerCurr.y1 >= curr.y1 && outerCurr.y2 <= curr.y1)) && 
								((outerCurr.y1 <= SegmentNode.getLinks(curr)[1].y1 && outerCurr.y2 >= SegmentNode.getLinks(curr)[1].y1) ||
								(outerCurr.y1 >= SegmentNode.getLinks(curr)[1].y1 && outerCurr.y2 <= SegmentNode.getLinks(curr)[1].y1))) {
							addSegment(outerCurr);
							
						}
						
						outerCurr = SegmentNode.getLinks(outerCurr)[1];
						counter++;
					}
					
					
				    outerCurr = verticalEdges.head;
					
					while(outerCurr != null) {
						
						int left, top, right, bottom;
						
						// Sorted vertical edges are taken two at a time, left then right, stepping
						// by two links.
						left = outerCurr.x1;
						right = SegmentNode.getLinks(outerCurr)[1].x1;
						top = curr.y1;
						// bottom uses the next row's y2, which equals its y1 for a horizontal
						// edge.
						bottom = SegmentNode.getLinks(curr)[1].y2;
						SegmentNode nSeg = new SegmentNode(this, left, top, right, bottom);
						
						if(hazardRing == null) {
							hazardRing = new SegmentRing(this, nSeg);
							hazardRing.color = 0xF6CB80;
						} else hazardRing.append(nSeg);
						
						// Whole-unit area: each coordinate is shifted down by 8 before subtracting
						// and multiplying.
						remainingArea += (((right >> 8) - (left >> 8)) * ((bottom >> 8) - (top >> 8)));
						
						
						outerCurr = SegmentNode.getLinks(SegmentNode.getLinks(outerCurr)[1])[1];
					}
					
					
					// Cleared so the next band gathers only its own vertical edges.
					verticalEdges = null;
					
				}
			
			curr = SegmentNode.getLinks(curr)[1];
			}		
			
		} catch(Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * On a turn, appends a new point leg at the current end so every leg stays straight; the next
	 * syncRouteEnd stretches it.
	 */
	private void syncRoute() {
		
		if (lastMoveDir == moveDir) return;
		if (routeRing != null) routeRing.append(new SegmentNode(this, routeRing.tail.x2, routeRing.tail.y2));
		lastMoveDir = moveDir;
		
	}

	/**
	 * Tests the newest leg against each earlier leg using overlaps. A leg is skipped when it is
	 * the newest one, or when its end x or end y equals the newest leg's start x or y, which
	 * includes the leg joined at the corner. A hit starts a 15-tick death, turns the route red and
	 * returns true.
	 */
	private static boolean checkRouteCollision() {
		
		SegmentNode currentNode = null;
		SegmentNode newestLeg = null;
		
		try {
			
			if (routeRing == null) return false;
			
			if ((newestLeg = routeRing.tail) != null) {
				
				currentNode = routeRing.head;
				
				
				
				while (currentNode != null) {
					
					if (currentNode == newestLeg || currentNode.x2 == newestLeg.x1 || currentNode.y2 == newestLeg.y1) {
						currentNode = SegmentNode.getLinks(currentNode)[1];
						continue;
					}
					
					if (currentNode.overlaps(newestLeg)) {
						
						timer = 15;
						phase = 1;
						
						routeRing.color = 0xFF0000;
						
						return true;
					}
					
					currentNode = SegmentNode.getLinks(currentNode)[1];
					
				}
				
				
				return false;
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
		
	}
	
	/**
	 * Drops every image, ring, list and actor, so initLevel must run again before update or
	 * render.
	 */
	public static void reset() {
		iconImage = null;
		tile = null;
		titleImage = null;
		loadingImage = null;
		
		horizontalEdges = null;
		verticalEdges = null;
		boundaryRing = null;
		routeRing = null;
		hazardRing = null;
		hazardSegment = null;
		
		patrolNodes = null;
		patrolMoveUp = null;
		hunterNodes = null;
		
		player = null;
		fighters = null;
		patrols = null;
		hunters = null;
		
	}
}
