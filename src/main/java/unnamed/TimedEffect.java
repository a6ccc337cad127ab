/*
 * A short-lived animated map effect of type 0, 1 or 2, each with a fixed lifetime in ticks. update
 * counts the lifetime down and removes the sprite through GameCore when it runs out, and otherwise
 * advances the animation by type. save and load keep type, lifetime and counter in the same order.
 * The frames are not saved, so load picks them again from the type.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public class TimedEffect extends Actor {

   public final int getKind() {
      return 2;
   }

   private int type;		/* 0, 1 or 2 */
   private int lifetime;	/* in ticks */

   private int counter;		/* ticks until type 0 restarts its animation */

   public final int getType() {
      return type;
   }

   public TimedEffect() {
   }

   public TimedEffect(int type) {
      this.type = type;
      mapHeight = mapWidth = 256;
      switch ( type ) {
       // 180, 120 and 60 ticks respectively. Any other type keeps a lifetime of 0 and is removed
       // on its first update.
       case 0: lifetime = 180; break;
       case 1: lifetime = 120; break;
       case 2: lifetime = 60;  break;
      }
      frameIndex = 0;
      selectFrames();
   }

   private final void selectFrames() {
      switch ( type ) {
       case 0: frames = GameUtil.waveFrames;     break;
       case 1: frames = GameUtil.sparkFrames;   break;
       case 2: frames = GameUtil.introFrames;    break;
      }
   }

   public final void remove() {
      GameCore.removeSprite(this);
   }

   public final void draw(Graphics graphics) {
      GameUtil.drawSpriteFrame(3, graphics, frames[frameIndex], screenX(), screenY());
   }

   public final void update() {
      if ( --lifetime <= 0 ) {
         remove();
      }
      else {                    /* animation */
         switch ( type ) {
          case 0:
            // Type 0 advances its frame and then holds the last frame until the counter drops
            // below zero. It then restarts at frame 0 after a delay from GameCore.randomInt(24, 60).
            frameIndex = Math.min(frameIndex+1, frames.length-1);
            // counter starts at 0, so the first update already drops it below zero and restarts at
            // frame 0.
            if (--counter < 0) {
               frameIndex = 0;
               counter = GameCore.randomInt(24, 60);
            }
            break;
          case 1:
          case 2:
            // Types 1 and 2 loop through their frames until the lifetime runs out.
            frameIndex = GameUtil.wrapIndex(frameIndex+1, 0, frames.length);
            break;
         }
      }
   }

   public final void save(DataOutputStream out) throws IOException {
      super.save(out);

      out.writeInt(type);
      out.writeInt(lifetime);
      out.writeInt(counter);
   }

   public final void load(DataInputStream in)  throws IOException {
      super.load(in);

      type = in.readInt();
      lifetime = in.readInt();
      counter = in.readInt();
      selectFrames();
   }
}
