/*
 * Shows an explosion animation once, holds its last frame for 36 further updates and then removes
 * itself from the world. Only the hold counter is saved beyond the base sprite state, because the
 * frame array always comes from the constructor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Explosion extends Sprite {
    private int ticks;

    public Explosion() {
        this.ticks = 0;

        this.height = 256;
        this.width = 256;
        this.frameIndex = 0;
        this.frames = GameHelper.explosionFrames;

    }

    public final int getKind() {
        return 3;
    }

    public final void draw(Graphics g) {
        GameHelper.drawFrame(3, g, this.frames[this.frameIndex], getScreenX(), getScreenY(), 20);
    }

    public final void update() {
        if (this.frameIndex < this.frames.length - 1) {
            this.frameIndex ++;
        } else {
            // Counts updates spent on the final frame, so an n-frame animation lives n-1 plus 36
            // updates.
            this.ticks ++;
            if (this.ticks >= 36) {
                World.remove(this);
            }
        }
    }

    public final void save(DataOutputStream stream) throws IOException {
        super.save(stream);
        stream.writeInt(this.ticks);
    }

    public final void load(DataInputStream stream) throws IOException {
        super.load(stream);
        this.ticks = stream.readInt();
    }
}
