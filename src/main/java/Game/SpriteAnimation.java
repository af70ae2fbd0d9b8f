/*
 * Interprets a packed int table, read as 16-bit values, as animated sprites built from image
 * regions. setSequence loads a sequence header and points frameTable at its frame triples,
 * setFrame picks a frame and loads that frame's box list, and drawFrame blits every box as a
 * rectangle of the image, offset from the frame point and mirrored when flipMode is TRANS_MIRROR.
 * advanceFrame and advanceFrameReverse step frames using a hold counter between frames and a pause
 * counter at the sequence end. The header slots used are data[1] for the rectangle table, data[3]
 * for the frame index table, data[4] for the sequence count and data[5] for the sequence index
 * table.
 */
package Game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteAnimation {
	public int data[] = null;
	public Image image;
	public int drawFlags;
	public int frameX;
	public int frameY;
	public int frameW;
	public int frameH;
	public int boxX;
	public int boxY;
	public int boxCount;
	public int offsetX;
	public int offsetY;
	public int boxW;
	public int boxH;
	public int boxStart;
	public int sequenceIndex = -1;
	public int frameIndex = -1;
	public int seqLeft;
	public int seqTop;
	public int seqWidth;
	public int seqHeight;
	public int frameCount;
	public int pauseTicks;
	public int speed;
	public int frameTable;
	public int pointX;
	public int pointY;
	public int frameId;
	public int holdReload = 0;
	public int holdCounter = 0;
	public int pauseReload = 0;
	public int pauseCounter = 0;
	private boolean visibleInPause = true;
	public boolean visible = true;
	public boolean reverse = false;
	public int flipMode;
	public int autoPlay;
	public int autoLoop;

	public SpriteAnimation(Image image, int frameData[]) {
		this.image = image;
		data = frameData;
	}

	/**
	 * The resource is a short count followed by that many shorts, each sign-extended to int; any
	 * failure is rethrown as a RuntimeException.
	 */
	public static int[] readIntArray(int id) {
		int count = 0;
		DataInputStream dataInputStream = null;
		int values[] = null;
		try {
			dataInputStream = Screen.openResource(id);
			count = dataInputStream.readShort();
			values = new int[count];

			for(int i = 0; i < values.length; i++)
				values[i] = dataInputStream.readShort();

			dataInputStream.close();
		} catch(Exception e) {
			throw new RuntimeException("Unable to load: " + e);
		}
		return values;
	}

	public final void loadFrameRect(int rect) {
		// Rectangles are stored as four ints each (x, y, w, h): data[1] = 100 and rect 3 read
		// data[112..115].
		int i = data[1] + (rect << 2);
		frameX = data[i++];
		frameY = data[i++];
		frameW = data[i++];
		frameH = data[i];
	}

	public final void draw(Graphics graphics, int x, int y) {
		Screen.drawImageRegion(graphics, image, frameX, frameY, frameW, frameH, flipMode, x, y, drawFlags);
	}

	public final void loadFrameInfo(int frame) {
		// Skips the first two ints of the frame record, reads its header, and leaves boxStart at
		// the box triples (dx, dy, rect).
		int i = data[data[3] + frame];
		i++;
		i++;
		boxX = data[i++];
		boxY = data[i++];
		boxCount = data[i++];
		offsetX = data[i++];
		offsetY = data[i++];
		boxW = data[i++];
		boxH = data[i++];
		boxStart = i;
	}

	public final void drawFrames(Graphics graphics, int x, int y) {
		int i = boxStart;
		// The mirror transform flips horizontally. With anchor 100, dx 10 and width 20, the box
		// lands at 71..90 instead of 110..129.
		if(flipMode == Sprite.TRANS_MIRROR) {
			for(int box = 0; box < boxCount; box++) {
				loadFrameRect(data[i + 2]);
				draw(graphics, (x - data[i]) - frameW + 1, y + data[i + 1]);
				i += 3;
			}
		} else {
			for(int box = 0; box < boxCount; box++) {
				loadFrameRect(data[i + 2]);
				draw(graphics, x + data[i], y + data[i + 1]);
				i += 3;
			}
		}
	}

	public final void setSequence(int seqIndex) {
		// An unchanged index returns early, so calling this every frame keeps the animation
		// running; an index at or above data[4] is ignored.
		if(sequenceIndex == seqIndex) return;

		if(seqIndex < data[4]) {
			int dataBlock = data[data[5] + seqIndex];
			sequenceIndex = seqIndex;
			frameIndex = 0;
			seqLeft = data[dataBlock++];
			seqTop = data[dataBlock++];
			seqWidth = data[dataBlock++];
			seqHeight = data[dataBlock++];
			frameCount = data[dataBlock++];
			int timing = data[dataBlock++];
			// The timing word packs the pause in its high bits and the per-frame hold in its low 8
			// bits: 0x0302 gives pause 3 and hold 2.
			pauseTicks = timing >> 8;
			speed = timing & 0xff;
			frameTable = dataBlock;
			setFrame(0);
			setHoldTicks(speed);
			setPauseTicks(pauseTicks, true);
		}
	}

	public final void setFrame(int frameTableIndex) {
		// Frame table entries are triples (x, y, frame id), so entry 2 starts at frameTable + 6.
		int frameStart = frameTableIndex * 3;
		frameIndex = frameTableIndex;
		pointX = data[frameTable + frameStart];
		pointY = data[frameTable + frameStart + 1];
		frameId = data[frameTable + frameStart + 2];
		loadFrameInfo(frameId);
	}

	public final int getScreenX() {
		return pointX + offsetX;
	}

	public final int getScreenY() {
		return pointY + offsetY;
	}

	public final int getScreenRight() {
		return pointX + boxW;
	}

	public final int getScreenBottom() {
		return pointY + boxH;
	}

	public final void drawFrame(Graphics graphics, int x, int y) {
		if(visible) {
			int entry = frameIndex * 3;
			// The frame point's x offset is subtracted when mirrored and added otherwise; the y
			// offset is always added.
			int left = flipMode == Sprite.TRANS_MIRROR ? x - data[frameTable + entry] : x + data[frameTable + entry];
			drawFrames(graphics, left, y + data[frameTable + entry + 1]);
		}
	}

	public final boolean advanceFrame() {
		// Each frame lasts holdReload + 1 calls; at the last frame the pause counter runs down,
		// then each call returns true until the hold expires and frame 0 returns, visible again.
		if(frameIndex < frameCount - 1) {
			if(holdCounter > 0)
				holdCounter--;
			else {
				holdCounter = holdReload;
				setFrame(frameIndex + 1);
			}
		} else {
			if(pauseCounter > 0) {
				pauseCounter--;
				visible = visibleInPause;
			} else {
				pauseCounter = pauseReload;
				if(holdCounter > 0)
					holdCounter--;
				else {
					holdCounter = holdReload;
					setFrame(0);
					visible = true;
				}
				return true;
			}
		}
		return false;
	}

	private boolean advanceFrameReverse() {
		if(frameIndex > 0) {
			if(holdCounter > 0)
				holdCounter--;
			else {
				holdCounter = holdReload;
				setFrame(frameIndex - 1);
			}
		} else {
			if(pauseCounter > 0) {
				pauseCounter--;
				visible = visibleInPause;
			} else {
				pauseCounter = pauseReload;
				if(holdCounter > 0)
					holdCounter--;
				else {
					holdCounter = holdReload;
					setFrame(frameCount - 1);
					visible = true;
				}
				return true;
			}
		}
		return false;
	}

	public final boolean updateAnimation() {
		return reverse ? advanceFrameReverse() : advanceFrame();
	}

	public final int getSequenceCount() {
		return data[4];
	}

	private void setHoldTicks(int speed) {
		holdCounter = speed;
		holdReload = speed;
	}

	private void setPauseTicks(int ticks, boolean visibleInPause) {
		pauseCounter = ticks;
		pauseReload = ticks;
		this.visibleInPause = visibleInPause;
	}

	/**
	 * Temporarily switches to the asked sequence to read its length, then restores the sequence,
	 * frame and both counters.
	 */
	public final int getSequenceFrameCount(int seqIndex) {
		int frameCount = 0;
		if(seqIndex < getSequenceCount()) {
			// With no sequence selected there is none to restore, so the length is read from the table
			if(sequenceIndex < 0) return data[data[data[5] + seqIndex] + 4];
			int savedSequence = sequenceIndex;
			int savedFrame = frameIndex;
			int savedPause = pauseCounter;
			int savedHold = holdCounter;
			setSequence(seqIndex);
			frameCount = this.frameCount;
			setSequence(savedSequence);
			setFrame(savedFrame);
			pauseCounter = savedPause;
			holdCounter = savedHold;
		}
		return frameCount;
	}
}
