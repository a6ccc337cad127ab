/*
 * Base for game objects: holds a position in fixed-point units, map size, a hit box offset from
 * the position, and the current frame list with its index. Subclasses supply update, draw and a
 * kind code. The shared fields are serialized in a fixed order, and subclasses extend that order
 * by appending their own fields.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
    /**
     * Hit box defaults: 36 units in from the position on each axis and 182 units across, in the
     * same units as posX and posY.
     */
    public int posX, posY,
                mapWidth, mapHeight,
                hitOffsetX = 3 * 12,
                hitOffsetY = 3 * 12,
                hitWidth = 182,
                hitHeight = 182;
    public int[] frames;
    public int frameIndex;
    
    public Actor(){}

    public abstract void update();
    public abstract void draw(Graphics canvas);

    public final boolean collidesWith(Actor target){
        // Both hit boxes are placed at position plus offset before being handed to
        // GameUtil.rectsOverlap; collidesRect does the same with a box given in absolute
        // coordinates.
        return GameUtil.rectsOverlap(posX + hitOffsetX, posY + hitOffsetY, hitWidth, hitHeight, target.posX + target.hitOffsetX, target.posY + target.hitOffsetY, target.hitWidth, target.hitHeight);
    }

    public final boolean collidesRect(int offsetX, int offsetY, int areaWidth, int areaHeight){
        return GameUtil.rectsOverlap(posX + hitOffsetX, posY + hitOffsetY, hitWidth, hitHeight, offsetX, offsetY, areaWidth, areaHeight);
    }

    public abstract int getKind();

    // Positions are in 1/256 cell units; cells are 14 pixels wide.
    public final int screenX(){
        // Example: posX 384, one and a half cells, gives 5376 >> 8 = 21 pixels.
        return (posX * 14) >> 8;
    }

    public final int screenY(){
        return (posY * 14) >> 8;
    }

    /**
     * Returns 0 or 2 when the vertical gap is larger (0 when the target has smaller Y), else 1 or
     * 3 (1 when the target has smaller or equal X). Equal gaps go horizontal, so a target at the
     * same spot gives 1. These codes match the axes GridMover moves along for each direction.
     */
    public final int directionTo(Actor target){
        int dy = target.posY - posY,
            dx = target.posX - posX;
        
        if (Math.abs(dy) > Math.abs(dx))
            return (dy > 0) ? 2 : 0;
        
        return (dx > 0) ? 3 : 1;
    }

    /**
     * The field order must stay in step with load; subclasses append after calling super, so
     * adding a field here shifts everything they write. The frames array is not written.
     */
    public void save(DataOutputStream out) throws IOException {
        out.writeInt(posX);
        out.writeInt(posY);
        out.writeInt(mapWidth);
        out.writeInt(mapHeight);
        out.writeInt(hitOffsetX);
        out.writeInt(hitOffsetY);
        out.writeInt(hitWidth);
        out.writeInt(hitHeight);
        out.writeInt(frameIndex);
    }

    public void load(DataInputStream in) throws IOException {
        posX = in.readInt();
        posY = in.readInt();
        mapWidth = in.readInt();
        mapHeight = in.readInt();
        hitOffsetX = in.readInt();
        hitOffsetY = in.readInt();
        hitWidth = in.readInt();
        hitHeight = in.readInt();
        frameIndex = in.readInt();
    }
}
