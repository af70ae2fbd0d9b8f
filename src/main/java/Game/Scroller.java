/*
 * Camera that eases its position toward a target actor, or toward a fixed point, using 8-bit fixed
 * point.
 */
package Game;

public final class Scroller {
	/** Position in world space */
	public int positionX, positionY;
	/** Velocity in world space */
	public int velocityX, velocityY;
	/** Scrolling target, if it's an actor */
	public Actor target;

	private int targetX = 0, targetY = 0;

	public Scroller () {
		positionY = positionX = velocityY = velocityX = 0;
		target = null;
		// Shifting by 7 gives half the screen size in fixed point.
		targetX = Screen.width << 7;
		targetY = Screen.height << 7;
	}

	public final void updateGroundLevel() {
		targetY = World.groundY() << 8;
	}

	public final void updateX() {
		int targetPosX;
		if (target != null) {
			// Bit 1 of the flags: facing left
			if ((target.flags & 1) != 0) {
				// The camera leads 20 pixels ahead of the actor in the direction it faces.
				targetPosX = target.x - (20 << 8);
			}
			else {
				targetPosX = target.x + (20 << 8);
			}
		}
		else {
			targetPosX = targetX;
		}
		// Each update covers a quarter of the remaining distance: from 0 toward 4096, velocity is
		// 1024.
		velocityX = (targetPosX - positionX) / 4;
		positionX += velocityX;
	}
	public final void updateY() {
		int targetPosY;
		if (target != null) {
			targetPosY = target.y;
			// A falling actor is led by four times its downward speed; upward motion adds no lead.
			if (target.dy > 0) targetPosY += target.dy * 4;
		}
		else {
			targetPosY = targetY;
		}
		velocityY = (targetPosY - positionY) / 4;
		positionY += velocityY;
	}
}
