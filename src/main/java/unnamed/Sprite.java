/*
 * Serves as the base for world objects, holding position and size in fixed-point units with 256
 * units per grid cell, a hit box inset from that position, and the current animation frame.
 * Subclasses supply drawing, per-update logic and a kind number, and they extend save and load,
 * which must read fields in the same order they are written.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {
    public int x;
    public int y;
    public int width;
    public int height;
    public int hitOffsetX;
    public int hitOffsetY;
    public int hitWidth;
    public int hitHeight;

    public int[] frames;
    public int frameIndex;

    public abstract void draw(Graphics g);
    public abstract void update();
    public abstract int getKind();

    public Sprite() {
        // The default hit box starts 36 units in on each axis and is 182 wide and high, so it is
        // smaller than a 256-unit sprite.
        this.hitOffsetX = 36;
        this.hitOffsetY = 36;
        this.hitHeight = 182;
        this.hitWidth = 182;
    }

    public final int getScreenX() {
        // Scales 256 units to 14 pixels, so x 512 becomes 7168 >> 8 = 28.
        return (this.x * 14) >> 8;
    }

    public final int getScreenY() {
        return (this.y * 14) >> 8;
    }

    public final boolean collidesWith(Sprite other) {
        return GameHelper.intersects(this.x + this.hitOffsetX, this.y + this.hitOffsetY, this.hitWidth, this.hitHeight, other.x + other.hitOffsetX, other.y + other.hitOffsetY, other.hitWidth, other.hitHeight);
    }

    public final boolean overlapsBox(int x, int y, int width, int height) {
        return GameHelper.intersects(this.x + this.hitOffsetX, this.y + this.hitOffsetY, this.hitWidth, this.hitHeight, x, y, width, height);
    }

    // 0 = up, 1 = left, 2 = down, 3 = right
    public final int directionTo(Sprite other) {
        int vertical = other.y - this.y;
        int horizontal = other.x - this.x;

        // Ties go to the horizontal axis, and a sprite at the same spot yields 1. For dx 300 and
        // dy -100 the result is 3.
        if (Math.abs(vertical) > Math.abs(horizontal)) {
            return vertical > 0 ? 2 : 0;
        }

        return horizontal > 0 ? 3 : 1;
    }

    public void save(DataOutputStream stream) throws IOException {
        stream.writeInt(this.x);
        stream.writeInt(this.y);
        stream.writeInt(this.width);
        stream.writeInt(this.height);

        stream.writeInt(this.hitOffsetX);
        stream.writeInt(this.hitOffsetY);
        stream.writeInt(this.hitWidth);
        stream.writeInt(this.hitHeight);

        stream.writeInt(this.frameIndex);
    }

    public void load(DataInputStream stream) throws IOException {
        this.x = stream.readInt();
        this.y = stream.readInt();
        this.width = stream.readInt();
        this.height = stream.readInt();

        this.hitOffsetX = stream.readInt();
        this.hitOffsetY = stream.readInt();
        this.hitWidth = stream.readInt();
        this.hitHeight = stream.readInt();

        this.frameIndex = stream.readInt();
    }
}
