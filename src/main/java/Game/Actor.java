/*
 * Models one game object: a fixed-point position and velocity, a SpriteAnimation, a type code and
 * a state code. update() places or resets an actor according to its type, tick() runs its
 * per-frame behaviour and render() draws it, each switching on type. tick is skipped while flag
 * bit 16 is set; render is not. Behaviours read and write the shared World and Screen globals
 * (player, opponent, partner, lives, remaining, phase, camera) and the static spawnCount and
 * spawnLimit shared by all actors. State 5 is a countdown wait: startTimer enters it, and
 * updateSpawnTimer leaves it.
 */
package Game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Actor {

   /**
    * Both constructors reject kinds outside 0 to KIND_COUNT - 1, which leaves type at 0 and sprite
    * null.
    */
   public static final int KIND_COUNT = SpriteEntry.entries.length;

   /**
    * Cosine scaled by 100 at 0, 10, ..., 90 degrees. Lookups use angle / 10, so all angles inside
    * one 10-degree step share a value; for example, 45 uses index 4 and gives 77.
    */
   public static final int cosTable[] = { 100, 98, 94, 87, 77, 64, 50, 34,
         17, 0 };
   /**
    * Sine in the same scale; sinTable[i] equals cosTable[9 - i].
    */
   public static final int sinTable[] = { 0, 17, 34, 50, 64, 77, 87, 94, 98,
         100 };
   public byte type;
   /**
    * The second constructor stores this truncated to a byte. updateTimed uses it as a frame index
    * and mirrors the sprite when it is above 15.
    */
   public int extra;
   /**
    * Link this actor into a doubly linked chain that swapWith rewires.
    */
   public Actor prev = null;
   public Actor next = null;
   /**
    * State 5 means waiting on timer: render draws nothing, and the approach, arc and thrower
    * behaviours stop moving. setState also clears counter on entry to 7 or 8.
    */
   public int state;
   public SpriteAnimation sprite;
   // positions and speeds are fixed point with 8 fractional bits
   public int x;
   public int y;
   /**
    * Target point in the same fixed-point units, read by moveToward, isAtTarget and updateFacing,
    * and chosen by updateDiagonal.
    */
   public int targetX;
   public int targetY;
   /**
    * Amplitude passed to offsetX and offsetY for the arc in updateEnemyStates. initSwing draws it
    * from 512 to 1408; a landing sets it to 2304.
    */
   public int arcRange;
   public int dx;
   public int dy;
   /**
    * Launch angle in degrees for offsetX and offsetY. It must not be negative, because a negative
    * remainder would give a negative table index.
    */
   public int arcAngle;
   /**
    * Graphics anchor bits read by renderSprite. The second constructor leaves this at 0, which has
    * no HCENTER, RIGHT, VCENTER or BOTTOM bit and so draws like TOP | LEFT.
    */
   public int anchor;
   /**
    * Counted down by updateSpawnTimer while state is 5.
    */
   public int timer;
   /**
    * Shared by every actor. updateSpawnTimer lets a waiting actor back into play only once
    * spawnCount reaches spawnLimit, then zeroes spawnCount.
    */
   private static int spawnCount;
   private static int spawnLimit = 15;
   /**
    * Bit 1 mirrors the sprite, bit 4 hides it in render, bit 8 is set by initSwing and spawnReset,
    * and bit 16 makes tick return at once.
    */
   public byte flags;
   /**
    * Decremented once per render call. Odd values skip drawing, so the sprite blinks while it runs
    * down from 80, and several damage checks wait until it is zero.
    */
   public byte cooldown;

   public int startX;
   public int startY;
   /**
    * Reused for three things: as arc time for updateEnemyStates (8 fractional bits, advanced 128
    * per tick), as a countdown in updateWalker state 3, and as a bounce count in updateControlled.
    */
   public int swingAngle;
   /**
    * Counts finished attack loops in updateBoss states 7 and 8, and ticks left in boss state 4.
    */
   public int counter;
   public int offset = 0;
   /**
    * Builds this kind's sprite from its SpriteEntry and starts sequence 0, facing unmirrored with
    * a top-left anchor.
    */
   public Actor(int kind) {
      if (kind < 0 || kind >= Actor.KIND_COUNT) {
         return;
      } else {
         type = (byte) kind;
         sprite = SpriteEntry.entries[type].createSprite();
         sprite.setSequence(0);
         cooldown = 0;
         anchor = Graphics.TOP | Graphics.LEFT;
         return;
      }
   }

   /**
    * Same as the first constructor, but also stores extra as a byte; for example, 300 becomes 44.
    * anchor stays 0.
    */
   public Actor(int kind, int extra) {
      if (kind < 0 || kind >= Actor.KIND_COUNT) {
         return;
      } else {
         type = (byte) kind;
         this.extra = (byte) extra;
         sprite = SpriteEntry.entries[type].createSprite();
         sprite.setSequence(0);
         cooldown = 0;
         return;
      }
   }

   /**
    * Puts other into this actor's place between prev and next, so both must be non-null. This
    * actor's own prev and next fields keep their values.
    */
   public final void swapWith(Actor other) {
      Actor oldPrev = prev;
      next.prev = other;
      oldPrev.next = other;
      other.prev = prev;
      other.next = next;
   }

   /**
    * Clearing counter on entry to 7 or 8 lets updateBoss count attack loops from zero.
    */
   public final void setState(int newState) {
      state = newState;
      switch (state) {
      case 7:
      case 8:
         counter = 0;
         break;
      }
   }

   /**
    * Takes whole pixels; for example, 10 is stored as 2560.
    */
   public final void setPosition(int newX, int newY) {
      x = newX << 8;
      y = newY << 8;
   }

   /**
    * Only tick checks bit 16; render and update still run.
    */
   public final void deactivate() {
      flags |= 16;
   }

   public final void activate() {
      flags &= ~16;
   }

   /**
    * Moves each axis by step toward the target. When x must fall, the mirror bit follows leftFlag;
    * when x must rise, it follows rightFlag. The y checks never touch the flags.
    */
   public final void moveToward(int step, boolean leftFlag, boolean rightFlag) {
      if (x > targetX) {
         if (leftFlag)
            flags |= 1;
         else
            flags &= ~1;
         x -= step;
      }
      if (x < targetX) {
         if (rightFlag)
            flags |= 1;
         else
            flags &= ~1;
         x += step;
      }
      if (y > targetY)
         y -= step;
      if (y < targetY)
         y += step;
   }

   /**
    * Compares whole pixels only, so x = 2560 and targetX = 2815 both give pixel 10 and count as
    * arrived.
    */
   public final boolean isAtTarget() {
      if (y >> 8 == targetY >> 8 && x >> 8 == targetX >> 8)
         return true;
      return false;
   }

   /**
    * Moves value toward zero by step without crossing it; for example, 100 with step 64 gives 36
    * and then 0, and -30 gives 0.
    */
   private static int approachZero(int value, int step) {
      if (value > 0) {
         value -= step;
         if (value < 0)
            value = 0;
      } else if (value < 0) {
         value += step;
         if (value > 0)
            value = 0;
      }
      return value;
   }

   /**
    * Horizontal arc position: base + amplitude * cos(angle) * radius / 100, with radius as the arc
    * time. For example, radius 2, amplitude 1000 and angle 75 use cosTable[7] = 34 and give base +
    * 680.
    */
   private static int offsetX(int radius, int amplitude, int angle, int base) {
      int cos;
      int normAngle;
      if ((normAngle = angle % 360) <= 90)
         cos = cosTable[normAngle / 10];
      else if (normAngle <= 180)
         cos = -cosTable[(180 - normAngle) / 10];
      else if (normAngle <= 270)
         cos = -cosTable[(normAngle - 180) / 10];
      else
         cos = cosTable[(360 - normAngle) / 10];
      return ((amplitude * cos * radius) / 100) + base;
   }

   /**
    * Vertical arc position. Screen y grows downward, so the sine term is subtracted to rise, and
    * accel * radius² / 2 pulls back down. With radius 2, amplitude 1000, angle 75 (sinTable[7] =
    * 94) and accel 200, the result is base - 1880 + 400 = base - 1480.
    */
   private static int offsetY(int radius, int amplitude, int angle, int accel, int base) {
      int sin;
      int normAngle;
      if ((normAngle = angle % 360) <= 90)
         sin = sinTable[normAngle / 10];
      else if (normAngle <= 180)
         sin = sinTable[(180 - normAngle) / 10];
      else if (normAngle <= 270)
         sin = -sinTable[(normAngle - 180) / 10];
      else
         sin = -sinTable[(360 - normAngle) / 10];
      return -((amplitude * sin * radius) / 100) + ((accel * radius * radius) >> 1) + base;
   }

   /**
    * Box test built from the sprite's screen offsets around each pixel x and y; edges are
    * inclusive, so touching boxes collide. A mirrored box is reflected about x: with pixel x 50,
    * getScreenX 2 and getScreenRight 20, the box spans 52..70 normally and 31..49 mirrored. A null
    * own sprite or a null other returns false, but other.sprite must be non-null.
    */
   public final boolean collidesWith(Actor other) {
      if (sprite == null || other == null)
         return false;
      int left;
      int right;
      if ((flags & 1) != 0) {
         left = (x >> 8) - sprite.getScreenRight() + 1;
         right = (x >> 8) - sprite.getScreenX() + 1;
      } else {
         left = (x >> 8) + sprite.getScreenX();
         right = (x >> 8) + sprite.getScreenRight();
      }
      int top = (y >> 8) + sprite.getScreenY();
      int bottom = (y >> 8) + sprite.getScreenBottom();
      int otherLeft;
      int otherRight;
      if ((other.flags & 1) != 0) {
         otherLeft = (other.x >> 8) - other.sprite.getScreenRight() + 1;
         otherRight = (other.x >> 8) - other.sprite.getScreenX() + 1;
      } else {
         otherLeft = (other.x >> 8) + other.sprite.getScreenX();
         otherRight = (other.x >> 8) + other.sprite.getScreenRight();
      }
      int otherTop = (other.y >> 8) + other.sprite.getScreenY();
      int otherBottom = (other.y >> 8) + other.sprite.getScreenBottom();
      return left <= otherRight && right >= otherLeft && top <= otherBottom
            && bottom >= otherTop;
   }

   /**
    * Converts the current sequence box to screen coordinates through the camera and view origin,
    * then tests overlap with the viewport, edges inclusive.
    */
   public final boolean isInView() {
      int left;
      int right;
      if ((flags & 1) != 0) {
         // In mirrored view, sprite.seqLeft is measured leftward from x, so the box extends left from
         // the computed right edge.
         right = (x >> 8) - sprite.seqLeft - World.cameraX + World.viewX;
         left = right - sprite.seqWidth + 1;
      } else {
         left = ((x >> 8) + sprite.seqLeft - World.cameraX) + World.viewX;
         right = left + sprite.seqWidth - 1;
      }
      int top = ((y >> 8) + sprite.seqTop - World.cameraY) + World.viewY;
      int bottom = top + sprite.seqHeight - 1;
      return right >= World.viewX && left <= World.viewX + World.viewWidth - 1 && bottom >= World.viewY
            && top <= World.viewY + World.viewHeight - 1;
   }

   /**
    * Changes the sequence only when the index differs and applies the flip at once, so calling
    * this every tick with the same arguments leaves the animation running.
    */
   public final void setSpriteState(int animState, boolean mirrored, boolean reversed) {
      if (animState != sprite.sequenceIndex)
         sprite.setSequence(animState);
      if (mirrored) {
         if ((flags & 1) == 0)
            flags |= 1;
      } else if ((flags & 1) != 0)
         flags &= ~1;
      sprite.flipMode = (flags & 1) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
      if (reversed) {
         // A reversed sprite plays from its last frame; clearing it restarts from frame 0. Both
         // happen only on a change, so repeated calls do not reset the frame.
         if (!sprite.reverse) {
            sprite.reverse = true;
            sprite.setFrame(sprite.frameCount - 1);
         }
      } else if (sprite.reverse) {
         sprite.reverse = false;
         sprite.setFrame(0);
      }
   }

   /**
    * A hidden actor (bit 4) returns before cooldown is decremented, so its blink timer pauses. A
    * waiting actor (state 5) still counts cooldown down, then draws nothing.
    */
   public final void render(Graphics graphics) {
      if ((flags & 4) != 0)
         return;
      if (cooldown > 0)
         cooldown--;
      if (state == 5)
         return;
      switch (type) {
      case 31:
         renderLink(graphics);
         return;
      default:
         renderSprite(graphics);
         return;
      }
   }

   /**
    * Draws the sprite, then a two-colour line one pixel thick in each colour from offset (14, 15)
    * on this sprite. In stage 5 it ends at the player's x plus 19 at World.ropeY; in stage 6 it
    * ends at the player's position. Nothing extra is drawn while World.phase is 1.
    */
   private void renderLink(Graphics graphics) {
      renderSprite(graphics);
      if (World.phase == 1)
         return;
      if (Screen.stage() == 5) {
         graphics.setColor(160, 111, 6);
         graphics.drawLine((x >> 8) + 14, (y >> 8) + 15, (World.player.x >> 8) + 19, World.ropeY);
         graphics.setColor(223, 168, 1);
         graphics.drawLine((x >> 8) + 14, (y >> 8) + 15 - 1, (World.player.x >> 8) + 19, World.ropeY - 1);
      } else if (Screen.stage() == 6) {
         graphics.setColor(160, 111, 6);
         graphics.drawLine((x >> 8) + 14, (y >> 8) + 15, World.player.x >> 8, World.player.y >> 8);
         graphics.setColor(223, 168, 1);
         graphics.drawLine((x >> 8) + 14, (y >> 8) + 15 - 1, World.player.x >> 8, (World.player.y >> 8) - 1);
      }
   }

   /**
    * Screen position is world pixel minus camera plus view origin. HCENTER moves it left by half
    * the sequence width and RIGHT by the full width, and VCENTER and BOTTOM do the same
    * vertically.
    */
   private void renderSprite(Graphics graphics) {
      if ((cooldown & 1) != 0)
         return;
      sprite.flipMode = (flags & 1) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
      int screenX;
      // The default anchor, TOP | LEFT, draws the sprite from its top-left corner.
      if ((anchor & Graphics.HCENTER) != 0)
         screenX = (x >> 8) - (sprite.seqWidth >> 1) - World.cameraX + World.viewX;
      else if ((anchor & Graphics.RIGHT) != 0)
         screenX = (x >> 8) - sprite.seqWidth - World.cameraX + World.viewX;
      else
         screenX = (x >> 8) - World.cameraX + World.viewX;
      int screenY;
      if ((anchor & Graphics.VCENTER) != 0)
         screenY = (y >> 8) - (sprite.seqHeight >> 1) - World.cameraY + World.viewY;
      else if ((anchor & Graphics.BOTTOM) != 0)
         screenY = (y >> 8) - sprite.seqHeight - World.cameraY + World.viewY;
      else
         screenY = (y >> 8) - World.cameraY + World.viewY;
      sprite.drawFrame(graphics, screenX, screenY);
   }

   /**
    * Type-specific placement or reset, called from outside and also by the respawn paths in
    * updateEnemyStates and updateSpawnTimer. Unlike tick, it ignores bit 16. Types with no case
    * are left unchanged.
    */
   public final void update() {
      switch (type) {
      case 4:
      case 5:
      case 32:
         respawnAtTop();
         return;
      case 16:
         updateAction();
         return;
      case 17:
         updateDropIn();
         return;
      case 18:
         initSlide();
         return;
      case 19:
         updateShooter();
         break;
      case 20:
         updateDiagonal();
         return;
      case 24:
         updateTimed();
         return;
      case 26:
         initSwing();
         return;
      case 27:
         updateRaise();
         return;
      case 28:
         updateDrop();
         return;
      case 29:
         updateHover();
         return;
      case 30:
      case 33:
         updateWait();
         return;
      case 31:
         updatePosition();
         return;
      case 34:
         updateLowered();
         return;
      case 35:
         updateLaunch();
         return;
      case 37:
         updateDescend();
         return;
      case 38:
         initFloating();
         return;
      case 39:
         updateRise();
         return;
      }
   }

   /**
    * For every type but 32, adds a random amount to holdReload each time, so it grows over
    * repeated respawns, and outside stage 0 faces a random way. In stages 5 and 6, it picks an x
    * up to two screen widths in and pushes right one sprite width at a time until
    * World.overlapsOthers is false.
    */
   private void respawnAtTop() {
      if (type != 32) {
         sprite.holdReload += Screen.random(0, 5);
         sprite.holdCounter = sprite.holdReload;
         if (Screen.stage() != 0 && Screen.random(0, 1) == 0)
            flags |= 1;
      }
      if (Screen.stage() == 5
            || Screen.stage() == 6) {
         x = Screen.random(0, Screen.width << 1) << 8;
         while (World.overlapsOthers(this))
            x += sprite.seqWidth << 8;
         if (type == 32)
            y = Screen.height - 86 << 8;
         else
            y = Screen.height - 70 << 8;
      }
   }

   /**
    * Picks one of four board edges and a random point on it as the target, kept so the sequence
    * box stays on the board. Case 0 is the top, 1 the right, 2 the bottom and 3 the left. For
    * example, with board width 100, seqLeft 4 and seqWidth 20, x ranges over 4..84.
    */
   private void updateDiagonal() {
      sprite.setSequence(1);
      switch (Screen.random(0, 3)) {
      case 0:
         targetX = Screen.random(sprite.seqLeft, Board.width - (sprite.seqWidth - sprite.seqLeft)) << 8;
         targetY = sprite.seqTop << 8;
         return;

      case 1:
         targetY = Screen.random(sprite.seqTop, Board.height - (sprite.seqHeight - sprite.seqTop)) << 8;
         targetX = (Board.width - (sprite.seqWidth - sprite.seqLeft)) << 8;
         return;

      case 2:
         targetX = Screen.random(sprite.seqLeft, Board.width - (sprite.seqWidth - sprite.seqLeft)) << 8;
         targetY = (Board.height - (sprite.seqHeight - sprite.seqTop)) << 8;
         return;

      case 3:
         targetY = Screen.random(sprite.seqTop, Board.height - (sprite.seqHeight - sprite.seqTop)) << 8;
         targetX = sprite.seqLeft << 8;
         return;
      }
   }

   /**
    * extra selects the frame directly; values above 15 also mirror the sprite.
    */
   private void updateTimed() {
      if (extra > 15)
         flags |= 1;
      sprite.setSequence(0);
      sprite.setFrame(extra);
   }

   /**
    * Starts one sprite width left of the screen with arc time 0 and a random arc range, so
    * updateEnemyStates replays the arc from startX and startY. In stages other than 10 and 11,
    * startY keeps its previous value.
    */
   private void initSwing() {
      sprite.setSequence(1);
      startX = -sprite.seqWidth << 8;
      if (Screen.stage() == 10)
         startY = (World.groundY() - Screen.height + 20) << 8;
      else if (Screen.stage() == 11)
         startY = 0x1400;
      x = startX;
      y = startY;
      setState(0);
      swingAngle = 0;
      arcAngle = 0;
      arcRange = Screen.random(512, 1408);
      flags |= 8;
   }

   /**
    * Centres x on the screen (width << 7 is half the width in fixed point) and sets ground height
    * by stage.
    */
   private void initFloating() {
      sprite.setSequence(11);
      x = Screen.width << 7;
      y = Screen.stage() == 10 ? (World.groundY() - 5) << 8
            : (Screen.height - 5) << 8;
   }

   /**
    * spawnReset places this past the right edge; the partner's sequence is set to 1 here and back
    * to 0 by updateLowered.
    */
   private void updateDropIn() {
      sprite.setSequence(0);
      spawnReset();
      y = Screen.height - 72 << 8;
      World.partner.sprite.setSequence(1);
   }

   private void updateDescend() {
      sprite.setSequence(0);
      y = Screen.height - 7 << 8;
   }

   private void updateLowered() {
      sprite.setSequence(0);
      spawnReset();
      y = Screen.height - 24 << 8;
      World.partner.sprite.setSequence(0);
   }

   /**
    * Fixed x of 22 pixels and a rightward dx of 4 pixels per tick. updateWalker re-pins x to 5632
    * whenever phase is not 1.
    */
   private void initSlide() {
      sprite.setSequence(0);
      setState(0);
      x = 5632;
      y = Screen.height - 5 << 8;
      dx = 1024;
   }

   /**
    * Placement by stage. In stage 5, only state 1 goes to the left edge with sequence 4; any other
    * state is sent past the right edge by spawnReset.
    */
   private void updateAction() {
      switch (Screen.stage()) {
      case 5:
         sprite.setSequence(1);
         if (state != 1) {
            spawnReset();
            y = Screen.height - 17 << 8;
            World.partner.sprite.setSequence(0);
            break;
         }
         sprite.setSequence(4);
         x = 0;
         y = Screen.height - 55 << 8;
         break;

      case 6:
         sprite.setSequence(4);
         x = 0;
         y = Screen.height - 45 << 8;
         break;

      case 11:
         sprite.setSequence(4);
         x = 0;
         y = Screen.height - 50 << 8;
         break;

      case 12:
         sprite.setSequence(3);
         x = Screen.width << 7;
         y = World.groundY() - 22 << 8;
         break;
      }
   }

   /**
    * Clearing bit 4 makes render draw this actor again.
    */
   private void updateHover() {
      sprite.setSequence(0);
      flags &= ~4;
      x = 12800;
      y = Screen.height - 25 << 8;
      dy = 512;
   }

   /**
    * Both bounds are already fixed point, so the random y lands between 25 and 5 pixels above the
    * bottom.
    */
   private void updateWait() {
      sprite.setSequence(0);
      spawnReset();
      y = Screen.random(Screen.height - 25 << 8, Screen.height - 5 << 8);
   }

   private void updatePosition() {
      if (Screen.stage() == 11) {
         sprite.setSequence(1);
         y = Screen.height - 50 << 8;
      } else {
         sprite.setSequence(0);
         y = Screen.stage() == 6 ? Screen.height - 45 << 8 : Screen.height - 55 << 8;
      }
      x = 0;
   }

   /**
    * Starts just past the right edge and moves left 2 pixels per tick once updateBoss runs state
    * 6; the starting state comes from Screen.effects.pickState.
    */
   private void updateDrop() {
      setState(Screen.effects.pickState());
      y = World.groundY() - 5 << 8;
      dx = -512;
      x = Screen.width + sprite.seqLeft << 8;
   }

   private void updateRise() {
      sprite.setSequence(10);
      setState(0);
      x = Screen.width << 7;
      y = World.groundY() - 5 << 8;
   }

   private void updateRaise() {
      sprite.setSequence(0);
      x = Screen.width << 7;
      y = World.groundY() - 5 << 8;
   }

   /**
    * Measures the box on the last frame, so the random x keeps that final frame inside the screen.
    * It then rewinds to frame 0 and turns on autoplay and looping.
    */
   private void updateLaunch() {
      sprite.setSequence(0);
      sprite.setFrame(sprite.frameCount - 1);
      x = Screen.random(-sprite.getScreenX(), Screen.width - sprite.getScreenRight()) << 8;
      sprite.setFrame(0);
      y = World.groundY() - 10 << 8;
      sprite.reverse = false;
      sprite.autoPlay = sprite.autoLoop = 1;
   }

   /**
    * Acts only while Screen.running. It starts one sprite width left of the screen at half height,
    * moving right 1 pixel per tick, unmirrored.
    */
   private void updateShooter() {
      if (Screen.running) {
         x = -(sprite.seqWidth << 8);
         y = Screen.height << 7;
         dx = 256;
         flags &= ~1;
         sprite.setSequence(1);
      }
   }

   /**
    * In stage 5 this goes 70 pixels (0x4600) past the right edge and the partner goes to the edge
    * itself; updateApproach keeps that same gap each tick. x is then pushed right by sprite widths
    * until clear of others.
    */
   private void spawnReset() {
      flags |= 8;
      if (Screen.stage() == 5) {
         x = (Screen.width << 8) + 0x4600;
         World.partner.x = x - 0x4600;
      } else {
         x = Screen.width << 8;
      }
      for (; World.overlapsOthers(this); x += sprite.seqWidth << 8)
         ;
   }

   /**
    * Per-frame behaviour. Type 24 does nothing, and types without a case only advance their
    * animation.
    */
   public final void tick() {
      if ((flags & 0x10) != 0)
         return;
      switch (type) {
      case 4:
      case 5:
      case 32:
         updateWander();
         return;
      case 16:
         updateTurn();
         return;
      case 17:
         updateWatch();
         return;
      case 18:
         updateWalker();
         return;
      case 19:
         updateBounce();
         return;
      case 21:
         updateFacing();
         return;
      case 24:
         return;
      case 26:
         updateEnemyStates();
         return;
      case 27:
      case 38:
         updateFlyer();
         return;
      case 28:
         updateBoss();
         return;
      case 29:
         updateRun();
         return;
      case 30:
         updateChase();
         return;
      case 31:
         updateMove();
         return;
      case 33:
         updateSlowChase();
         return;
      case 34:
         updateHold();
         return;
      case 35:
         updateThrower();
         return;
      case 39:
         updateControlled();
         return;
      }
      sprite.updateAnimation();
   }

   /**
    * Moves along a thrown arc. On contact with the player it first rolls arc time back half a unit
    * to check the previous point. Only if that point still collides and the player is in state 0
    * does the actor land: it sits on the player's head and starts a new, steeper arc.
    */
   private void updateEnemyStates() {
      sprite.updateAnimation();
      updateSpawnTimer();
      if (collidesWith(World.player)) {
         int savedX = x;
         int savedY = y;
         // When the earlier point is clear the actor stays there; the advance below then returns
         // swingAngle to its old value, so it makes no progress this tick.
         swingAngle -= 128;
         x = offsetX(swingAngle >> 8, arcRange, arcAngle, startX);
         y = offsetY(swingAngle >> 8, arcRange, arcAngle, 200, startY);
         if (collidesWith(World.player)) {
            x = savedX;
            y = savedY;
            if (World.player.state == 0) {
               World.player.setState(4);
               // Places the bottom of this box on top of the player's sequence box.
               y = World.player.y - (World.player.sprite.seqHeight << 8) - (sprite.getScreenBottom() << 8);
               // Only one effect is spawned at a time.
               if (Screen.effects.count <= 0)
                  Screen.effects.spawn(World.player.x, (World.player.y - (World.player.sprite.seqHeight << 8))
                        - (World.font.getHeight() << 7), World.player.sprite.getSequenceFrameCount(12));
               // A fresh arc from the landing point: time 0, range 2304, angle from 70 to 80
               // degrees.
               swingAngle = 0;
               arcRange = 2304;
               arcAngle = Screen.random(70, 80);
               sprite.setSequence(1);
               startX = x;
               startY = y;
            } else {
               x = savedX;
               y = savedY;
               swingAngle += 128;
            }
         }
      }
      if (state != 5) {
         x = offsetX(swingAngle >> 8, arcRange, arcAngle, startX);
         y = offsetY(swingAngle >> 8, arcRange, arcAngle, 200, startY);
         swingAngle += 128;
      }
      // Falling below the player's y while still left of the right edge counts as a miss:
      // remaining drops and a life is lost if any remain. In either case the actor resets and
      // waits 15 to 30 ticks.
      if (y > World.player.y) {
         if ((x >> 8) + sprite.getScreenRight() < Screen.width && World.remaining > 0) {
            World.remaining--;
            if (World.lives > 0)
               World.lives--;
         }
         update();
         respawnDelayed();
      }
      // Leaving past the right edge uses up one remaining count without costing a life.
      if ((x >> 8) - sprite.getScreenRight() > Screen.width && World.remaining > 0) {
         update();
         World.remaining--;
         respawnDelayed();
      }
   }

   /**
    * The rope anchor scrolls left only in phase 1, at 4 pixels per tick in stage 5 and 2
    * elsewhere; otherwise it is pinned at x = 0. It then sets World.ropeY from the player's state
    * for renderLink.
    */
   private void updateMove() {
      sprite.updateAnimation();
      if (Screen.stage() == 5)
         dx = World.phase != 1 ? 0 : -1024;
      else
         dx = World.phase != 1 ? 0 : -512;
      x += dx;
      if (World.phase != 1)
         x = 0;
      if (World.player.state == 3) {
         World.ropeY = (World.player.y >> 8) - 9;
         return;
      }
      if (World.player.state == 2) {
         // State 2 ties the rope 13 pixels above the bottom of the player's box; state 3 uses 9
         // above the player's y and other states 21.
         World.ropeY = ((World.player.y >> 8) + World.player.sprite.getScreenBottom()) - 13;
         return;
      } else {
         World.ropeY = (World.player.y >> 8) - 21;
         return;
      }
   }

   /**
    * Moves by the old dx before stage 5 recomputes it, so a change of phase affects speed one tick
    * later.
    */
   private void updateWalker() {
      if (World.phase != 1)
         sprite.updateAnimation();
      x += dx;
      if (Screen.stage() == 5)
         dx = World.phase != 1 ? 0 : -1024;
      if (World.phase != 1) {
         switch (state) {
         case 0:
            sprite.setSequence(0);
            break;

         // Plays sequence 2 once, returning to idle on its last frame.
         case 2:
            sprite.setSequence(2);
            if (sprite.frameIndex == sprite.frameCount - 1)
               setState(0);
            break;

         // Holds sequence 3 until swingAngle counts down to zero.
         case 3:
            sprite.setSequence(3);
            if (--swingAngle <= 0)
               setState(0);
            break;
         }
      }
      if (World.phase != 1)
         x = 5632;
   }

   /**
    * Scrolls left only in phase 1, 4 pixels per tick in stage 5 and 2 elsewhere.
    */
   private void updateRun() {
      sprite.updateAnimation();
      if (World.phase == 1) {
         if (Screen.stage() == 5)
            x -= 1024;
         else
            x -= 512;
      }
   }

   /**
    * In stages 5 and 6, drifts left 1 pixel per tick. Once fully past the left edge or above the
    * top, it jumps to a random x between one and two screen widths, clear of others.
    */
   private void updateWander() {
      sprite.updateAnimation();
      if (Screen.stage() == 5 || Screen.stage() == 6) {
         x -= 256;
         if (((x >> 8) + sprite.seqWidth) < 0 || y < 0) {
            x = Screen.random(Screen.width, Screen.width << 1) << 8;
            while (World.overlapsOthers(this))
               x += sprite.seqWidth << 8;
         }
      }
   }

   /**
    * A catch in updateApproach sets phase to 1 in the same call, so the sequence 1 it chose is not
    * overwritten here.
    */
   private void updateSlowChase() {
      updateApproach();
      sprite.updateAnimation();
      if (World.phase != 1)
         sprite.setSequence(0);
   }

   private void updateChase() {
      updateApproach();
      int middleY;
      // middleY is the vertical midpoint of this frame. Animation 1 is chosen only when that
      // midpoint lies strictly inside the player's frame.
      if ((middleY = (((y >> 8) + sprite.getScreenY() + (y >> 8) + sprite.getScreenBottom()) >> 1)) > ((World.player.y >> 8) + World.player.sprite.getScreenY())
            && middleY < ((World.player.y >> 8) + World.player.sprite.getScreenBottom()))
         sprite.setSequence(1);
      else
         sprite.setSequence(0);
      // Sequence 2 takes priority while touching a player whose cooldown is zero.
      if (collidesWith(World.player) && World.player.cooldown == 0)
         sprite.setSequence(2);
   }

   private void updateWatch() {
      updateApproach();
   }

   private void updateHold() {
      updateApproach();
   }

   /**
    * In stage 5 with state other than 1, this behaves as updateApproach. Otherwise stages 5 and 6
    * scroll left only in phase 1 and stay at x = 0 otherwise.
    */
   private void updateTurn() {
      switch (Screen.stage()) {
      case 5:
         if (state != 1) {
            updateApproach();
            return;
         }
         dx = World.phase != 1 ? 0 : -1024;
         x += dx;
         if (World.phase != 1)
            x = 0;
         break;

      case 6:
         dx = World.phase != 1 ? 0 : -512;
         x += dx;
         if (World.phase != 1)
            x = 0;
         break;

      // The frame tracks World.remaining: 4 or more shows 0, 3 shows 1, 2 shows 2, and 1 or less
      // shows 3.
      case 11:
         if (World.remaining >= 4)
            sprite.setFrame(0);
         else if (World.remaining == 3)
            sprite.setFrame(1);
         else if (World.remaining == 2)
            sprite.setFrame(2);
         else if (World.remaining <= 1)
            sprite.setFrame(3);
         break;
      }
   }

   /**
    * State 0 loops its idle sequence, and state 4 plays once and returns to 0 when updateAnimation
    * reports the end. State 6 walks by dx, facing its direction of travel. Other states do
    * nothing, not even animate.
    */
   private void updateFlyer() {
      switch (state) {
      case 0:
         setAnimState();
         sprite.updateAnimation();
         break;

      case 4:
         setAnimState();
         if (sprite.updateAnimation())
            setState(0);
         break;

      case 6:
         setAnimState();
         sprite.updateAnimation();
         x += dx;
         if (dx > 0)
            flags &= ~1;
         else
            flags |= 1;
         // A step that would leave the screen is undone, so the actor stops at the edge until dx
         // changes sign.
         if (x >> 8 > Screen.width || x < 0) {
            x -= dx;
            return;
         }
         break;
      }
   }

   /**
    * Maps states 0, 4 and 6 to a sequence, with type 38 using a separate set; any other state gets
    * sequence 0.
    */
   private void setAnimState() {
      int index = 0;

      switch (state) {
      case 0:
         index = (type == 38) ? 11 : 0;
         break;
      case 4:
         index = (type == 38) ? 12 : 2;
         break;
      case 6:
         index = (type == 38) ? 8 : 1;
         break;
      }

      sprite.setSequence(index);
   }
   /**
    * Paused while waiting. When a pass of the animation ends, a forward pass costs a life, and
    * either pass starts startTimer(0, 0). The next updateSpawnTimer then takes timer to -1 and
    * decides right away.
    */
   private void updateThrower() {
      updateSpawnTimer();
      if (state == 5) {
         return;
      }
      if (sprite.updateAnimation()) {
         if (!sprite.reverse) {
            World.lives--;
         }
         startTimer(0, 0);
      }
      // A catch needs frame 13 or later, contact with the player, a forward pass and no active
      // effect.
      if (sprite.frameIndex < 13 || !collidesWith(World.player) || sprite.reverse
            || Screen.effects.count > 0) {
         return;
      }
      // Reversing plays the animation back, marks this pass as caught, and stops autoplay.
      sprite.reverse = true;
      World.player.setState(4);
      Screen.effects.spawn(x, (World.player.y + (World.player.sprite.getScreenY() << 8))
            - (World.font.getHeight() << 7), World.player.sprite.getSequenceFrameCount(2));
      sprite.autoPlay = sprite.autoLoop = 0;
      // Lowers the shared spawnLimit by one, so updateSpawnTimer releases waiting actors after
      // fewer counted spawns.
      setSpawnLimit(--spawnLimit);
      World.remaining--;
   }

   /**
    * Moves while Screen.running. It turns only after going a full sprite width past the right edge
    * or fully off the left, then moves 1 pixel per tick back, mirrored when heading left.
    */
   private synchronized void updateBounce() {
      sprite.updateAnimation();
      if (Screen.running) {
         x += dx;
         if ((x >> 8) - sprite.seqWidth > Screen.width) {
            dx = -256;
            flags |= 1;
            return;
         }
         if ((x >> 8) + sprite.seqWidth < 0) {
            dx = 256;
            flags &= ~1;
         }
      }
   }

   /**
    * Checks run in order, so a vertical difference overrides a horizontal one. Target left gives
    * sequence 1, right gives 2, above gives 3 and below gives 0. Equal pixels on both axes keep
    * the current sequence.
    */
   private void updateFacing() {
      sprite.updateAnimation();
      if (x >> 8 > targetX >> 8)
         sprite.setSequence(1);
      if (x >> 8 < targetX >> 8)
         sprite.setSequence(2);
      if (y >> 8 > targetY >> 8)
         sprite.setSequence(3);
      if (y >> 8 < targetY >> 8)
         sprite.setSequence(0);
   }

   /**
    * Player control. Screen.keyState bits are 1 up, 2 left, 4 right and 8 down, and Screen.keys
    * bit 0x10 is attack. Each state chooses a velocity change and gravity; the shared code after
    * the switch then applies friction, speed limits, movement, ground and screen clamps, and
    * facing.
    */
   private void updateControlled() {
      boolean leftHeld = (Screen.keyState & 2) != 0;
      boolean rightHeld = (Screen.keyState & 4) != 0;
      boolean upHeld = (Screen.keyState & 1) != 0;
      boolean downHeld = (Screen.keyState & 8) != 0;
      int gravity = 0;
      int velocityDelta = 0;

      switch (state) {
      case 0:
          sprite.setSequence(10);
          sprite.updateAnimation();
          swingAngle = 0;
          dy = 0;
          dx = 0;
          // A jump sets dy to -1792 (7 pixels up per tick), with an optional sideways push from
          // left or right.
          if (upHeld) {
              if (leftHeld) {
                  velocityDelta = -640;
              } else if (rightHeld) {
                  velocityDelta = 640;
              }
              dy = -1792;
              setState(2);
          } else if ((leftHeld || rightHeld) && !downHeld) {
              velocityDelta = (leftHeld) ? -640 : 640;
              setState(6);
          }
          // Attack is checked last, so it overrides a jump or walk chosen this tick.
          if ((Screen.keys & 0x10) != 0) {
              setState(4);
          }
          // Touching an opponent in state 8 costs a life, then 80 ticks of cooldown block further
          // losses.
          if (collidesWith(World.opponent)) {
              switch (World.opponent.state) {
              case 8:
                  if (cooldown <= 0) {
                      cooldown = 80;
                      World.lives--;
                  }
                  break;
              }
          }
          break;

      case 6:
          sprite.setSequence(8);
          sprite.updateAnimation();
          if ((!leftHeld && !rightHeld) || downHeld) {
              setState(0);
          } else {
              velocityDelta = (leftHeld) ? -640 : 640;
          }
          if (!collidesWith(World.opponent)) {
              break;
          }
          // Opponent state 6 hurts only when both move toward each other (opposite signs of dx).
          // States 7 and 8 block the walk, because x -= dx largely offsets the move applied below.
          switch (World.opponent.state) {
          case 6:
              if (((World.opponent.dx > 0 && dx < 0) || (World.opponent.dx < 0 && dx > 0)) && cooldown <= 0) {
                  World.lives--;
                  cooldown = 80;
              }
              break;
          case 7:
              x -= dx;
              break;
          case 8:
              if (cooldown <= 0) {
                  World.lives--;
                  cooldown = 80;
              }
              x -= dx;
              break;
          }
          break;

      // Airborne. The animation holds its last frame, steering adds 128 per tick, and gravity adds
      // 256 to dy each tick.
      case 2:
          if (sprite.updateAnimation()) {
              sprite.setFrame(sprite.frameCount - 1);
          }
          World.clearWarning();
          if (rightHeld || leftHeld) {
              velocityDelta = rightHeld ? 128 : -128;
          }
          gravity = 256;
          // Lands on the opponent only when falling (dy positive), with its x inside the
          // opponent's box and its y below the opponent's top.
          if (x >> 8 > (World.opponent.x >> 8) + World.opponent.sprite.getScreenX() && x >> 8 < (World.opponent.x >> 8) + World.opponent.sprite.getScreenRight()
                  && y >> 8 > (World.opponent.y >> 8) + World.opponent.sprite.getScreenY() && y + dy > y) {
              y = World.opponent.y + (World.opponent.sprite.getScreenY() << 8);
              dy = -1792;
              dx = (flags & 1) == 0 ? 640 : -640;
              // Every fourth bounce in a row switches the opponent to state 7.
              if (++swingAngle == 4) {
                  swingAngle = 0;
                  World.opponent.setState(7);
              }
              sprite.setFrame(0);
              if (World.opponent.state == 7) {
                  if (cooldown <= 0) {
                      cooldown = 80;
                      World.lives--;
                  }
              } else {
                  // Bouncing on an opponent not in state 7 scores 8 and stuns it for 10 ticks of
                  // updateBoss state 4.
                  if (cooldown <= 0) {
                      World.score += 8;
                      World.opponent.state = 4;
                      World.opponent.counter = 10;
                  }
              }
          }
          sprite.setSequence(9);
          break;

      case 4:
          // prevAnim differs from 12 only on the first tick of an attack, which is the only tick
          // an attack can push a stunned opponent into state 8.
          int prevAnim = sprite.sequenceIndex;
          sprite.setSequence(12);
          if (sprite.frameIndex == sprite.frameCount - 1) {
              setState(0);
          }
          sprite.updateAnimation();
          // Pushes x 640 (2.5 pixels) ahead in the facing direction to test reach; the line after
          // the checks moves it back.
          x += (flags & 1) == 0 ? 640 : -640;
          if (collidesWith(World.opponent)) {
              if (World.opponent.state != 4) {
                  if (World.opponent.state == 7 && Screen.effects.count <= 0 && cooldown <= 0) {
                      World.score += 15;
                      World.opponent.state = 4;
                      World.opponent.counter = 20;
                      // Spawns the effect on the opponent's edge that faces this actor.
                      int hitX = (World.opponent.x > x) ? World.opponent.sprite.getScreenX() : World.opponent.sprite.getScreenRight();
                      Screen.effects.spawn(World.opponent.x + (hitX << 8), y + (sprite.getScreenY() << 8), sprite.frameCount);
                  }
              } else if (prevAnim != 12) {
                  World.opponent.setState(8);
                  setState(0);
              }
          }
          x += (flags & 1) == 0 ? -640 : 640;
          break;
      }

      dx += velocityDelta;
      dy += gravity;
      // Friction of 64 per tick. A full push of 640 leaves 576, and with no input that decays to 0
      // in 9 ticks.
      dx = approachZero(dx, 64);
      // Horizontal speed is held to 2.5 pixels per tick and vertical speed to 8.
      if (dx > 640) {
          dx = 640;
      } else if (dx < -640) {
          dx = -640;
      }
      if (dy > 2048) {
          dy = 2048;
      } else if (dy < -2048) {
          dy = -2048;
      }
      x += dx;
      y += dy;
      // Tests the next step's height, so the actor snaps to 5 pixels above ground and goes idle
      // just before it would sink below.
      if (y + dy >> 8 > World.groundY() - 5) {
          y = (World.groundY() - 5) << 8;
          setState(0);
      }
      // Keeps the collision box inside the screen on both sides.
      if ((x >> 8) + sprite.getScreenX() < 0) {
          x = (0 - sprite.getScreenX()) << 8;
      } else if ((x >> 8) + sprite.getScreenRight() > Screen.width) {
          x = (Screen.width - sprite.getScreenRight()) << 8;
      }
      // Facing follows input, not velocity, so sliding with no input keeps the current facing.
      if (velocityDelta > 0) {
          flags &= ~1;
      } else if (velocityDelta < 0) {
          flags |= 1;
      }
   }

   /**
    * Boss behaviour. State 1 plays a final sequence and ends the level; state 4 is stunned; state
    * 6 charges across the screen; states 7 and 8 walk to the player and attack.
    */
   private void updateBoss() {
      switch (state) {
      case 1:
         sprite.setSequence(5);
         if (sprite.updateAnimation())
            World.levelOver = true;
         break;

      case 4:
         sprite.updateAnimation();
         sprite.setSequence(4);
         checkPush();
         // counter was set to 10 or 20 by the player's hit, so the stun lasts that many ticks
         // before charging.
         if (--counter == 0) {
            setState(6);
            return;
         }
         break;

      case 6:
         if (sprite.updateAnimation() && World.lives <= 0) {
            World.levelOver = true;
            Screen.setMode(2, false);
         }
         sprite.setSequence(0);
         if (dx > 0) {
            flags |= 1;
            // Turns once past half a screen beyond the far edge; with width 240 that is beyond
            // pixel 360.
            if (x >> 8 > Screen.width + (Screen.width >> 1)) {
               setState(Screen.effects.pickState());
               dx *= -1;
            }
         } else {
            flags &= ~1;
            if (x >> 8 < -(Screen.width >> 1)) {
               setState(Screen.effects.pickState());
               dx *= -1;
            }
         }
         checkPush();
         // Hurts the player only when the player stands on the ground in front of the charge and
         // is not blinking.
         if (collidesWith(World.player) && World.player.y >> 8 == World.groundY() - 5
               && (dx > 0 && World.player.x > x || dx < 0 && World.player.x < x) && World.player.cooldown <= 0) {
            World.lives--;
            World.player.cooldown = 80;
         }
         x += dx;
         return;

      case 7:
      case 8: {
         if (sprite.updateAnimation() && World.lives <= 0)
            World.levelOver = true;
         // Facing and dx sign are updated only in the walk sequence, so the boss does not turn
         // mid-attack.
         if (sprite.sequenceIndex == 0) {
            if (World.player.x > x) {
               flags |= 1;
               dx = Math.abs(dx);
            } else {
               flags &= ~1;
               dx = -Math.abs(dx);
            }
         }
         // Sequence 0 is selected only to read its size, so the current sequence and frame are
         // restored afterwards.
         int savedAnim = sprite.sequenceIndex;
         int savedFrame = sprite.frameIndex;
         sprite.setSequence(0);
         // combined half widths of both bodies, measured on the idle animation
         int reach = World.player.sprite.seqWidth - World.player.sprite.seqLeft + (sprite.seqWidth - sprite.seqLeft);
         sprite.setSequence(savedAnim);
         sprite.setFrame(savedFrame);
         // While not attacking, walk until the player is within reach (state 8 also probes for a
         // push); once in reach, start attack sequence 2 for state 7 or 3 for state 8.
         if (sprite.sequenceIndex != 2 && sprite.sequenceIndex != 3) {
            if (Math.abs(World.player.x - x) >> 8 > reach) {
               sprite.setSequence(0);
               x += dx;
               if (state == 8) {
                  checkPush();
                  return;
               }
               break;
            }
            if (state == 7) {
               sprite.setSequence(2);
               return;
            }
            sprite.setSequence(3);
            return;
         }
         if (state == 7) {
            sprite.setSequence(2);
            if (World.player.y >> 8 == World.groundY() - 5)
               World.showWarning(World.warnAttack, Screen.width >> 1, 40);
         } else {
            sprite.setSequence(3);
         }
         // Each finished loop increments counter, which setState cleared on entry. The third loop
         // picks a new state, and a player who moved out of reach sends the boss back to walking.
         if (sprite.frameIndex == sprite.frameCount - 1) {
            counter++;
            if (state == 7 && counter == 3 || state == 8 && counter == 3)
               setState(Screen.effects.pickState());
            if (Math.abs(World.player.x - x) >> 8 > reach) {
               sprite.setSequence(0);
               return;
            }
         }
         break;
      }
      }
   }

   /**
    * Runs only while the player is on the ground. It probes 15 ticks of motion ahead (for example
    * dx 512 gives 30 pixels), shows a warning for the side of travel or clears it, then restores x
    * exactly.
    */
   private void checkPush() {
      if (World.player.y >> 8 < World.groundY() - 5)
         return;
      // probe ahead in the direction of movement
      x += 15 * dx;
      if (collidesWith(World.player)) {
         if (dx > 0)
            World.showWarning(World.warnRight, Screen.width >> 1, 40);
         else
            World.showWarning(World.warnLeft, Screen.width >> 1, 40);
      } else {
         World.clearWarning();
      }
      x -= 15 * dx;
   }

   /**
    * Scrolls left 4 pixels per tick in stage 5 and 2 elsewhere unless waiting, keeping the stage 5
    * partner 70 pixels behind. Touching a player whose cooldown is zero starts the catch phase.
    */
   private void updateApproach() {
      sprite.updateAnimation();
      updateSpawnTimer();
      if (state != 5) {
         x -= Screen.stage() == 5 ? 1024 : 512;
         if (Screen.stage() == 5)
            World.partner.x = x - 0x4600;
      }
      if (collidesWith(World.player) && World.player.cooldown == 0) {
         if (type == 33) {
            sprite.setSequence(1);
            // Bit 4 hides the player in render until updateHover clears it.
            World.player.flags |= 4;
         }
         // Kind 30 ends with 0 and every other kind with 20.
         if (type == 30)
            World.catchTimer = 0;
         else
            World.catchTimer = 20;
         World.phase = 1;
      }
   }

   /**
    * Each tick in state 5 counts timer down. At zero, if enough spawns were counted, spawnCount is
    * cleared and the actor returns to state 0 and is repositioned by update(); otherwise it waits
    * another 15 to 30 ticks.
    */
   private void updateSpawnTimer() {
      if (state == 5) {
         timer--;
         if (timer <= 0) {
            if (spawnCount >= spawnLimit) {
               spawnCount = 0;
               setState(0);
               update();
            } else {
               respawnDelayed();
            }
         }
      }
   }

   public final void respawnDelayed() {
      startTimer(15, 30);
   }

   /**
    * Enters the wait state with a random tick count between the two bounds.
    */
   public final void startTimer(int minTicks, int maxTicks) {
      setState(5);
      timer = Screen.random(minTicks, maxTicks);
   }

   /**
    * The only place spawnCount rises; updateSpawnTimer compares it with spawnLimit.
    */
   public static void incrementSpawned() {
      spawnCount++;
   }

   public static void setSpawnLimit(int limit) {
      spawnLimit = limit;
   }
}
