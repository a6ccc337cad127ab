/*
 * One-shot effect: each update advances through GameUtil.flashFrames, then holds the last frame
 * for 36 more updates before removing itself through GameCore.removeSprite.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Effect extends Actor {
    private int ticks = 0;
    
    public Effect(){
        mapHeight = 256;
        mapWidth = 256;
        frameIndex = 0;
        frames = GameUtil.flashFrames;
    }

    public final int getKind(){
        return 3;
    }

    public final void draw(Graphics canvas){
        GameUtil.drawSprite(3, canvas, frames[frameIndex], screenX(), screenY(), 20);
    }

    /**
     * With n frames the effect lives n-1 + 36 updates; ticks counts only once the last frame is
     * reached, and it is saved so a reload resumes the hold.
     */
    public final void update(){
        if (frameIndex < frames.length - 1){
            frameIndex++;
        } else if (++ticks >= 36){
            GameCore.removeSprite(this);
        }
    }

    public final void save(DataOutputStream out) throws IOException {
        super.save(out);
        out.writeInt(ticks);
    }

    public final void load(DataInputStream in) throws IOException {
        super.load(in);
        ticks = in.readInt();
    }
}
