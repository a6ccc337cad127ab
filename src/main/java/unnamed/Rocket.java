/*
 * Drives a rocket through four states: idle until launch() is called, then playing the launch
 * frames, then moving along y, then playing the blast frames before it removes itself and notifies
 * the world. Each state has its own frame array, and load restores that array from the saved state
 * because frames are not written to the stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Rocket extends Sprite {
    private int state;
    private int startY;
    public int timer;

    public Rocket() {
        state = 0;
        timer = 0;

        height = 256;
        width = 256;
        frameIndex = 0;
        frames = GameHelper.rocketIdleFrames;

    }

    public final int getKind() {
        return 4;
    }

    public final void draw(Graphics g) {
        GameHelper.drawFrame(3, g, frames[frameIndex], getScreenX(), getScreenY(), 20);
    }

    /**
     * Only an idle rocket reacts, so a second call during launch or flight changes nothing.
     */
    public final void launch() {
        if (this.state == 0) {
            this.state = 1;
            this.frames = GameHelper.rocketLaunchFrames;
            this.frameIndex = 0;
        }
    }

    public final void update() {
        switch (this.state) {
            case 0:
                // Idle
                break;

            case 1:
                // Preparing for launch
                this.frameIndex++;

                if (this.frameIndex >= this.frames.length) {
                    // Remembers the cell row where flight began so the collision test can skip
                    // that row.
                    this.startY = this.y;
                    this.state = 2;
                    this.frames = GameHelper.rocketFlightFrames;
                    this.frameIndex = 0;

                    GameHelper.playSound(8);
                }
                break;

            case 2:
                // Flying
                this.y += 128;
                // The test runs only once y has left the starting cell: from startY 512, the first
                // step gives 640 (cell 2, skipped) and the second gives 768 (cell 3, tested).
                if (this.y >> 8 != this.startY >> 8) {
                    // Hit something: back up until the position is free again
                    if (!GameHelper.isFree(this.x, this.y, this.width, this.height)) {

                        do {
                            // Steps back a quarter cell at a time until the box fits, so the blast
                            // is drawn at a free spot.
                            this.y -= 64;
                        } while (!GameHelper.isFree(this.x, this.y, this.width, this.height));

                        this.state = 3;
                        this.frames = GameHelper.rocketBlastFrames;
                        this.frameIndex = 0;

                        GameHelper.onRocketHit();
                    }
                }
                break;

            case 3:
                // Blast
                this.frameIndex++;

                if (this.frameIndex >= this.frames.length) {
                    World.remove(this);
                    World.onRocketDone();
                }
                break;
        }
    }

    public final void save(DataOutputStream stream) throws IOException {
        super.save(stream);

        // load reads these three values in the same order, after the base sprite fields.
        stream.writeInt(this.state);
        stream.writeInt(this.startY);
        stream.writeInt(this.timer);
    }

    public final void load(DataInputStream stream) throws IOException {
        super.load(stream);

        this.state = stream.readInt();
        this.startY = stream.readInt();
        this.timer = stream.readInt();

        // An unknown state leaves frames as the constructor set them, which is the idle animation.
        switch (this.state) {
            case 0:
                this.frames = GameHelper.rocketIdleFrames;
                break;

            case 1:
                this.frames = GameHelper.rocketLaunchFrames;
                break;

            case 2:
                this.frames = GameHelper.rocketFlightFrames;
                break;

            case 3:
                this.frames = GameHelper.rocketBlastFrames;
                break;
        }
    }
}
