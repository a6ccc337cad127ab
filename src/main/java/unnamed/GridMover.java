/*
 * Moves an actor on a grid of 256-unit cells: direction 0 lowers Y, 2 raises Y, 1 lowers X and 3
 * raises X. A turn is taken only once the actor sits exactly on a cell line of the other axis.
 * frameSets holds one animation per direction, and direction records the last direction actually
 * taken.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class GridMover extends Actor {
    public int[][] frameSets;
    public int direction;

    /**
     * Repeating the same set cycles its frames, wrapping to 0; a new set starts at frame 0. This
     * runs even when the move is then blocked.
     */
    private final void setFrameSet(int set){
        if (frames == frameSets[set]){
            frameIndex = (frameIndex + 1) % frames.length;
        } else {
            frames = frameSets[set];
            frameIndex = 0;
        }
    }

    public final boolean canMoveTo(int px, int py){
        return (!GameUtil.isBlocked(px, py, mapWidth, mapHeight) && GameUtil.inBounds(px, py, mapWidth, mapHeight));
    }

    // Vertical moves are only allowed when aligned to a column; otherwise finish the horizontal move first.
    private final void moveVertical(int dir, int step){
        // Off a column line, the actor keeps going in its current horizontal direction, at most to
        // the next line. Example: posX 600, offset 88, step 64, goes to 536 facing 1 or 664 facing
        // 3. Facing 0 or 2 it does not move. The nested call goes at most one level, because its
        // own fallback acts only on vertical directions.
        if ((posX & 0xFF) == 0){
            int prevY = posY;
            
            if (dir == 0){
                posY -= step;
            } else if (dir == 2){
                posY += step;
            }
            
            setFrameSet(dir);
            // Y is clamped to 0..3328 before the map check; a blocked result restores the old Y
            // but still records the new direction.
            posY = Math.min(Math.max(posY, 0), 52 * 64);
            
            if (!canMoveTo(posX, posY))
                posY = prevY;
            
            direction = dir;
        } else {
            if (direction == 1){
                moveHorizontal(direction, Math.min(step, posX & 0xFF));
            } else if (direction == 3){
                moveHorizontal(direction, Math.min(step, 256 - (posX & 0xFF)));
            }
        }
    }

    // Horizontal moves are only allowed when aligned to a row; otherwise finish the vertical move first.
    private final void moveHorizontal(int dir, int step){
        if ((posY & 0xFF) == 0){
            int prevX = posX;
            
            if (dir == 1){
                posX -= step;
            } else if (dir == 3){
                posX += step;
            }
            
            setFrameSet(dir);
            posX = Math.min(Math.max(posX, 0), 44 * 64);
            
            if (!canMoveTo(posX, posY))
                posX = prevX;
            
            direction = dir;
        } else {
            if (direction == 0){
                moveVertical(direction, Math.min(step, posY & 0xFF));
            } else if (direction == 2){
                moveVertical(direction, Math.min(step, 256 - (posY & 0xFF)));
            }
        }
    }

    /**
     * Direction codes outside 0 to 3 are ignored.
     */
    public void move(int dir, int step){
        switch (dir){
            case 0:
            case 2:
                moveVertical(dir, step);
                break;
            case 1:
            case 3:
                moveHorizontal(dir, step);
                break;
        }
    }

    public void save(DataOutputStream out) throws IOException {
        super.save(out);
        out.writeInt(direction);
    }

    public void load(DataInputStream in) throws IOException {
        super.load(in);
        direction = in.readInt();
    }
}
