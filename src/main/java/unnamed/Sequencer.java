/*
 * Runs a one-time sequence in four phases: idle until begin is called, a launch animation, a fall
 * of 128 units per update, then a landing animation. When the landing animation ends, the object
 * removes itself and calls GameCore.tickSpawner. The phase, the starting Y and crushCount are
 * saved, and load picks the frame list again from the phase.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Sequencer extends Actor {
    private int phase = 0,
                savedY;
    public int crushCount;
    
    public Sequencer(){
        mapHeight = 256;
        mapWidth = 256;
        crushCount = 0;
        frameIndex = 0;
        frames = GameUtil.idleFrames;
    }

    public final int getKind(){
        return 4;
    }

    public final void draw(Graphics c){
        GameUtil.drawSprite(3, c, frames[frameIndex], screenX(), screenY(), 20);
    }

    /**
     * Only the first call has an effect; once the sequence has started, further calls are ignored.
     */
    public final void begin(){
        if (phase == 0){
            phase = 1;
            frames = GameUtil.launchFrames;
            frameIndex = 0;
        }
    }

    public final void update(){
        switch (phase){
            case 1:
                frameIndex++;
                if (frameIndex >= frames.length){
                    savedY = posY;
                    phase = 2;
                    frames = GameUtil.fallFrames;
                    frameIndex = 0;
                    
                    GameUtil.setMusicMode(8);
                }
                break;
            case 2:
                // Passability is not checked while still in the starting row. Example: savedY 512
                // falls to 640, then 768. At 768, a new row, an impassable spot makes it step back
                // 64 at a time (704, 640) until a passable Y is found.
                posY += 128;
                
                // After leaving the starting row, fall until blocked, then step back up to a free spot.
                if (posY >> 8 != savedY >> 8 && !GameUtil.isPassableIgnoringEdges(posX, posY, mapWidth, mapHeight)){
                    do {
                        posY -= 64;
                    } while (!GameUtil.isPassableIgnoringEdges(posX, posY, mapWidth, mapHeight));
                    
                    phase = 3;
                    frames = GameUtil.landingFrames;
                    frameIndex = 0;
                    
                    GameUtil.stopSounds();
                }
                break;
            case 3:
                frameIndex++;
                if (frameIndex >= frames.length){
                    GameCore.removeSprite(this);
                    GameCore.tickSpawner();
                }
                break;
        }
    }

    public final void save(DataOutputStream out) throws IOException {
        super.save(out);
        out.writeInt(phase);
        out.writeInt(savedY);
        out.writeInt(crushCount);
    }

    public final void load(DataInputStream in) throws IOException {
        super.load(in);
        phase = in.readInt();
        savedY = in.readInt();
        crushCount = in.readInt();
        
        // frameIndex comes back from the Actor fields, so it indexes the list chosen here; an
        // unknown phase keeps the idle frames set by the constructor.
        switch (phase){
            case 0:
                frames = GameUtil.idleFrames;
                break;
            case 1:
                frames = GameUtil.launchFrames;
                break;
            case 2:
                frames = GameUtil.fallFrames;
                break;
            case 3:
                frames = GameUtil.landingFrames;
                break;
        }
    }
}
