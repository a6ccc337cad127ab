/*
 * Drives one enemy tank on a grid of 256-unit tiles as a small state machine: 0 normal, 1 switched
 * mode, 2 smoke sequence, 3 exploding, 4 destroyed by a rocket. Each tick, update runs think,
 * which may change mode, then picks a direction with chooseDirection, checks it with canMove and
 * moves by the attack range. The same tick, update also absorbs any touching rockets. Callers push
 * the smoke sequence forward with fire and stepSequence, while update counts it back down, so
 * pushing it to the last smoke frame makes the tank explode. save and load must write and read the
 * fields in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/* directions: 0 = y decreasing, 1 = x decreasing, 2 = y increasing, 3 = x increasing */
public final class Tank extends Walker {

   public final int getKind() {
      return 0;
   }

   private int kind;			/* 0, 1 or 2 */
   private int frameOffset;		/* image set used for drawing */
   private int startX, startY;
   public boolean alerted;

   private int state;			/* 0 normal, 1 switched mode, 2 smoke sequence, 3 exploding, 4 destroyed by a rocket */
   private int stateTicks;		/* ticks spent in the current state */
   private boolean firing;
   private int step;			/* position in the smoke sequence */
   private int stepDelay;		/* ticks until the next smoke step */
   private int idleTicks;		/* ticks since the direction was last changed */

   public Tank() {
   }

   public Tank(int kind, int x, int y) {
      this.kind = kind;
      // The tank fills one tile, and its hit box of 182 at offset 36 leaves a 36-unit margin on
      // each side.
      height = width = 256;
      startY = y;
      startX = x;
      setupKind();
   }

   private final void setupKind()  {
      switch ( kind ) {
       case 0:  frameOffset = 19;
           frameSets = GameHelper.firstTankFrameSets; break;

       case 1:  frameOffset = 20;
          frameSets = GameHelper.secondTankFrameSets; break;

       default:  frameOffset = 18;
          frameSets = GameHelper.thirdTankFrameSets; break;
      }
      hitOffsetX = hitOffsetY = 36;
      hitHeight = hitWidth = 182;
   }

   private final void setState(int state) {
      this.state = state;
      stateTicks = 0;
   }

   private final int getState() {
      return state;
   }

   public final void reset() {
      y = startY;
      x = startX;
      // Direction 2 is y increasing, and frames is taken from this direction's frame set.
      lastDirection = 2;
      firing = false;
      step = 0;
      stepDelay = 0;
      alerted = false;
      // setupKind restores the kind's hit box, which switchToMode changed.
      setupKind();
      frames = frameSets[lastDirection];
      frameIndex = 0;
      setState(0);

   }

   public final boolean isFiring() {
      return firing;
   }

   public final boolean isSequencing() {
      if (getState() == 2) return true;
      return false;
   }

   public final boolean isActive() {
      if (getState() != 0 && getState() != 1) return false;
      return true;
   }

   public final boolean isNotRotated() {
      if (getState() == 1) return false;
      return true;
   }

   /* get ranges adjusted for tank type */
   private final int getSightRange() {
      if (getState() == 1) return 21;
      switch ( kind ) {
       case 2:  if (idleTicks < 60 && GameHelper.distance(x, y, World.player.x, World.player.y) < 1280)
          return 56;
       default: return 32 + kind*32/4;
      }
   }

   private final int getAttackRange() {
      // Adds a tenth of the sight range for each full three levels past level 1, multiplying
      // before dividing. For example, sight 40 at level 7 gives 40 + 2*40/10 = 48, and levels 1 to
      // 3 add nothing.
      return getSightRange() + ((World.getLevel()-1)/3)*getSightRange()/10;
   }

   public final void fire() {
      // stepSequence runs before firing is set, so a tank that was not firing plays no sound on
      // this first step.
      setState(2);
      stepSequence();
      firing = true;
   }

   public final void stopFiring() {
      if ( firing ) {
         firing = false;
         World.player.onTankStoppedFiring();
      }
   }

   private final void absorb(Rocket r) {
      GameHelper.playSound(3);
      stopFiring();
      setState(4);
      World.removeEnemy(this);
      // Score doubles with each tank the same rocket has absorbed. For example, kind 1 with
      // r.timer 2 gives 10*2*4 = 80, and the increment makes the next tank worth twice as much.
      World.addScore(10*(kind+1)*(1<<r.timer));
      r.timer++;
   }

   private final void explode() {
      GameHelper.playSound(3);
      stopFiring();
      frameIndex = 0;
      // State 3 plays explosionFrames from frame 0, and update removes the enemy after the last
      // frame.
      setState(3);
      World.addScore(5*(kind+1));
   }

   public final void stepSequence() {
      // Each call raises step by one and sets a 7-tick delay before update lowers it again. A call
      // when step is already on the last smoke frame explodes the tank instead.
      if ( step < GameHelper.smokeFrames.length-1 ) {
         if ( isFiring() ) {
            GameHelper.playSound(7);
         }
         step = step+1;
         stepDelay = 7;
      }
      else {
         explode();
      }
   }

   /* absorb every rocket touching this tank */
   public final void absorbNearby() {
      int i;
      Sprite s;

      // Tanks in switched mode do not absorb rockets.
      if (!isNotRotated()) return;

      /* check all rockets */
      for (i=World.sprites.length; --i>=0;) {
         if ((s=World.sprites[i])!=null)
            if (collidesWith(s))
               if ( s instanceof Rocket )
                  absorb((Rocket)s);
      }
   }

   public final boolean canMove(int direction) {
      int attackRange = getAttackRange();

      // In switched mode, the only check is whether the tank can stand at the spot one attack
      // range away.
      if (getState() == 1) {
         int y2 = 0, x2 = 0;
         switch ( direction ) {
          case 0: y2 = -attackRange; break;
          case 2: y2 = attackRange;  break;
          case 3: x2 = attackRange;  break;
          case 1: x2 = -attackRange; break;
         }
         return canStandAt(x+x2, y+y2);
      }
      else {
         switch ( direction ) {
          case 0:
          case 2:
             int distance = (direction == 0) ? -attackRange : attackRange;
             // A vertical move needs x on a tile boundary. Otherwise the column is taken from the
             // last horizontal direction: x = 300 moving in direction 3 checks x = 256 + 256 =
             // 512, and moving in direction 1 checks x = 256. Any other last direction falls to
             // false.
             if ((x & 0xff) == 0) {
                return GameHelper.isAreaFree(x, y+distance, width, height);
             }
             else if (lastDirection == 1) {
                return GameHelper.isAreaFree(x & ~0xff, y+distance, width, height);
             }
             else if (lastDirection == 3) {
                return GameHelper.isAreaFree((x & ~0xff)+256, y+distance, width, height);
             }
             break;

          case 3:
          case 1:
             distance = (direction == 1) ? -attackRange : attackRange;
             // The same rule applies on the other axis: a horizontal move needs y aligned, or uses
             // the tile row given by the last vertical direction.
             if ((y & 0xff) == 0) {
                return GameHelper.isAreaFree(x+distance, y, width, height);
             }
             else if (lastDirection == 0) {
                return GameHelper.isAreaFree(x+distance, y & ~0xff, width, height);
             }
             else if (lastDirection == 2) {
                return GameHelper.isAreaFree(x+distance, (y & ~0xff)+256, width, height);
             }
             break;
         }
      }
      return false;
   }

   private final void moveFreely(int direction, int distance) {
      int oldx = x;
      int oldy = y;

      switch ( direction ) {
       case 0: y -= distance; break;
       case 1: x -= distance; break;
       case 2: y += distance; break;
       case 3: x += distance; break;
      }
      // Clamps the position to the map range, then undoes the whole move if canStandAt fails.
      // lastDirection and the frame still advance, so a blocked tank turns in place.
      x = Math.min(Math.max(x, 0), 2816);
      y = Math.min(Math.max(y, 0), 3328);
      if ( !canStandAt(x, y) ) {
         y = oldy; x = oldx;
      }
      lastDirection = direction;
      frameIndex = (frameIndex+1) % frames.length;
   }

   public final void move(int direction, int distance) {
      if (getState() == 1)
         moveFreely(direction, distance);
      else
         super.move(direction, distance);
   }

   public final void draw(Graphics graphics) {
      // State 4 draws nothing. State 1 draws the rotated frames through the transformed call
      // instead of the kind's image set.
      switch ( getState() ) {
       case 0:
          int frame = frames[frameIndex];
          GameHelper.drawAnchoredFrame(frameOffset, graphics, frame, getScreenX(), getScreenY(), 20);
          break;

       case 1:
          GameHelper.drawTransformedFrame(3, graphics, frames[frameIndex], getScreenX(), getScreenY(), 20);
          break;

       case 2:
          frame = GameHelper.smokeFrames[step];
          GameHelper.drawAnchoredFrame(frameOffset, graphics, frame, getScreenX(), getScreenY(), 20);
          break;


       case 3:
          frame = GameHelper.explosionFrames[frameIndex];
          GameHelper.drawAnchoredFrame(frameOffset, graphics, frame, getScreenX(), getScreenY(), 20);
          break;
      }
   }

   public final void update() {
      stateTicks++;
      idleTicks++;
      switch ( getState() ) {
       case 0:
       case 1:
          // isSequencing is false in states 0 and 1, so this always calls think.
          if ( !isSequencing() )
             think();
          absorbNearby();
          break;

       case 2:
          // Every 7 ticks, step drops by one and firing stops. When step reaches 0, the tank goes
          // back to state 0 with its direction frames.
          if (step > 0) {
             stepDelay -= 1;
             if ( stepDelay <= 0 ) {
                if ((step -= 1) == 0) {
                   frames = frameSets[lastDirection];
                   frameIndex = 0;
                   setState(0);
                }
                stepDelay = 7;
                stopFiring();
            }
          }
          absorbNearby();
          break;

       case 3:
          if ( frameIndex < GameHelper.explosionFrames.length-1 )
            frameIndex++;
          else
            World.removeEnemy(this);
          break;

      }
   }

   private final boolean isHitBy(Sprite s) {

      // The sprite is in line when the spans overlap across the line of sight. Then the row or
      // column between the two centers must be clear.
      switch ( directionTo(s) ) {
       case 0:
       case 2:
          if (GameHelper.rangesOverlap(s.x, s.x+s.width, x, x+width)) {
             int minY = Math.min(s.y+s.height/2, y+height/2);
             int maxY = Math.max(s.y+s.height/2, y+height/2);
             return GameHelper.isColumnClear(s.x, minY, maxY);
          }
          break;
       case 3:
       case 1:
          if (GameHelper.rangesOverlap(s.y, s.y+s.height, y, y+height)) {
             int minX = Math.min(s.x+s.width/2, x+width/2);
             int maxX = Math.max(s.x+s.width/2, x+width/2);
             return GameHelper.isRowClear(s.y, minX, maxX);
          }
          break;
      }
      return false;
   }

   /*
   return a direction 0..3
   */
   private final int chooseDirection() {
      // Starts from the direction toward the player and tries the next direction in turn,
      // resetting idleTicks on each failure. After all four fail, the loop breaks on the fifth
      // check and returns the first direction, which think then rejects through canMove.
      if (getState() == 1) {
         int i = directionTo(World.player);
         int tries = 4;
         while (!canMove(i)) {
            if (tries--<=0)
               break;
            i = (i+1) % 4;
            idleTicks = 0;
         }
         return i;
      }
      else {
         /* turn towards the player when in line with him */
         if (isHitBy(World.player)) {
            // Resetting stateTicks here means canLaunch needs more than 36 ticks in a row out of
            // line with the player.
            stateTicks = 0;
            idleTicks = 0;
            return directionTo(World.player);
         }
         /* change direction if we've kept it for a while or cannot go the current direction */
         if (idleTicks > 60 || !canMove(lastDirection)) {
            // When blocked, the tank turns one step left or right at random, then tries the
            // opposite of that turn, then reverses. If none are free, it keeps its direction.
            if (!canMove(lastDirection)) {
               int i = GameHelper.wrap(lastDirection + (World.randomBoolean() ? -1 : 1), 0, 4);
               if (canMove(i))
                  return i;
               else if (canMove(World.opposite(i)))
                  return World.opposite(i);
               else if (canMove(World.opposite(lastDirection)))
                  return World.opposite(lastDirection);
               else
                  return lastDirection;
            }
            else {
               // A random pick that would reverse the tank keeps the current direction instead.
               int i = World.random(0, 4);
               if (i == World.opposite(lastDirection)) return lastDirection;
               if (canMove(i)) {
                  if (World.random(0, 100) < 100) {
                     idleTicks = 0;
                     return i;
                  }
               }
            }
            return lastDirection;
         }
         else
            return lastDirection;
      }
   }

   private final boolean canLaunch() {
      if (alerted && stateTicks > 36)
         return true;

      return false;
   }

   private final void switchToMode() {
      frames = GameHelper.rotatedFrames;
      frameIndex = 0;
      hitOffsetX = 18;
      hitOffsetY = 73;
      hitWidth = 201;
      hitHeight = 109;
      setState(1);
   }


   /* can we snap to the tile grid? */
   private final boolean canSnapToGrid() {
      int finalX = GameHelper.snapToTile(x);
      int finalY = GameHelper.snapToTile(y);

      // Snapping needs both coordinates within 64 of the nearest tile position and that tile area
      // free. think also requires more than 24 ticks in switched mode.
      if (GameHelper.absDifference(y, finalY) < 64 && GameHelper.absDifference(x, finalX) < 64 &&
            GameHelper.isAreaFree(finalX, finalY, width, height))
         return true;
      return false;
   }

   /* snap to the tile grid */
   private final void snapToGrid() {
      x = GameHelper.snapToTile(x);
      y = GameHelper.snapToTile(y);
      // setupKind restores the kind's hit box, which switchToMode changed.
      setupKind();
      frames = frameSets[lastDirection];
      frameIndex = 0;
      setState(0);
   }

   private final void think() {
      switch ( getState() ) {
       case 0:
          if ( canLaunch() )
             switchToMode();
          break;
       case 1:
          if (canSnapToGrid() && stateTicks > 24)
             snapToGrid();
          break;
      }

      // The attack range doubles as the per-tick speed: kind 0 on level 1 moves 32 units, so it
      // crosses a tile in 8 ticks.
      int i = chooseDirection();
      if (canMove(i))
         move(i, getAttackRange());
   }

   public final void save(DataOutputStream out) throws IOException {
      super.save(out);

      // Fields are written after the superclass data, and load reads them back in exactly this
      // order.
      out.writeInt(kind);
      out.writeInt(startX);
      out.writeInt(startY);
      out.writeBoolean(alerted);
      out.writeInt(state);
      out.writeInt(stateTicks);
      out.writeBoolean(firing);
      out.writeInt(step);
      out.writeInt(stepDelay);
      out.writeInt(idleTicks);
   }

   public final void load(DataInputStream in) throws IOException {
      super.load(in);

      kind = in.readInt();
      startX = in.readInt();
      startY = in.readInt();
      alerted = in.readBoolean();
      state = in.readInt();
      stateTicks = in.readInt();
      firing = in.readBoolean();
      step = in.readInt();
      stepDelay = in.readInt();
      idleTicks = in.readInt();

      setupKind();
      // setupKind restores the frame sets and the normal hit box. The active frames and the hit
      // box then depend on whether the saved state was 1.
      frames = (state == 1) ? GameHelper.rotatedFrames : frameSets[lastDirection];
      if (state == 1) {
         hitOffsetX = 18;
         hitOffsetY = 73;
         hitWidth = 201;
         hitHeight = 109;
      }
   }
}
