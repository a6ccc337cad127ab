/*
 * Moves a sprite on a grid of 256-unit cells. A turn onto the other axis waits until the sprite is
 * aligned on that axis, by first finishing the step in lastDirection, and a move is undone if
 * canStandAt rejects the new position. Animation uses one frame set per direction, indexed 0 to 3
 * like the direction codes.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Walker extends Sprite {
    public int[][] frameSets;
    public int lastDirection;

    private final void setFrameSet(int index) {
        // Repeating the same direction advances the frame with wraparound, while changing
        // direction restarts the new set at frame 0.
        if (this.frames == frameSets[index]) {
            this.frameIndex = (this.frameIndex + 1) % this.frames.length;
        } else {
            this.frames = this.frameSets[index];
            this.frameIndex = 0;
        }
    }

    public final boolean canStandAt(int x, int y) {
        return !GameHelper.isBlocked(x, y, width, height) && GameHelper.isWalkable(x, y, width, height);
    }

    private final void moveVertically(int direction, int offset) {
        if ((this.x & 0xFF) == 0) {
            int lastY = this.y;

            if (direction == 0) {
                this.y -= offset;
            } else if (direction == 2) {
                this.y += offset;
            }

            // The frame set and lastDirection are updated even when the move is undone below, so a
            // blocked walker still turns and animates in place.
            setFrameSet(direction);
            this.y = Math.min(Math.max(this.y, 0), 208 * 16);
            if (!canStandAt(this.x, this.y)) {
                this.y = lastY;
            }

            this.lastDirection = direction;
        } else {
            // Not aligned to the grid yet: finish the horizontal step first
            if (lastDirection == 1) {
                // Moves at most to the cell edge: x 300 heading left with offset 64 moves 44 and
                // lands on 256. If lastDirection is vertical, nothing moves.
                moveHorizontally(lastDirection, Math.min(offset, this.x & 0xFF));
            } else if (lastDirection == 3) {
                moveHorizontally(lastDirection, Math.min(offset, 256 - (this.x & 0xFF)));
            }
        }
    }

    private final void moveHorizontally(int direction, int offset) {
        if ((this.y & 0xFF) == 0) {
            int lastX = this.x;

            if (direction == 1) {
                this.x -= offset;
            } else if (direction == 3) {
                this.x += offset;
            }

            setFrameSet(direction);
            // Clamps x to the range 0 to 2816, which is eleven cells of 256.
            this.x = Math.min(Math.max(this.x, 0), 176 * 16);
            if (!canStandAt(this.x, this.y)) {
                this.x = lastX;
            }

            this.lastDirection = direction;
        } else {
            // Not aligned to the grid yet: finish the vertical step first
            if (lastDirection == 0) {
                moveVertically(lastDirection, Math.min(offset, this.y & 0xFF));
            } else if (lastDirection == 2) {
                moveVertically(lastDirection, Math.min(offset, 256 - (this.y & 0xFF)));
            }
        }
    }

    /**
     * Direction codes outside 0 to 3 are ignored.
     */
    public void move(int direction, int offset) {
        switch (direction) {
            case 0:
            case 2:
                moveVertically(direction, offset);
                break;

            case 1:
            case 3:
                moveHorizontally(direction, offset);
                break;
        }
    }

    public void save(DataOutputStream stream) throws IOException {
        super.save(stream);
        stream.writeInt(this.lastDirection);
    }

    public void load(DataInputStream stream) throws IOException {
        super.load(stream);
        this.lastDirection = stream.readInt();
    }
}
