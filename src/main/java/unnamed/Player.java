/*
 * Runs one actor that moves toward or around GameCore.player on a map of 256-unit tiles, with
 * update and draw switching on a mode number. In mode 0 it moves along tile lines; once charging
 * is set and the mode is old enough, it enters mode 1, which swaps in alarm frames and a smaller
 * hit box and moves freely until it can snap back onto a tile. startMove and advanceStep put it in
 * mode 2, where stepIndex decays every 7 ticks back to mode 0, or, past the last step, it dies
 * into mode 3. Touching a Sequencer outside mode 1 crushes it into mode 4. save and load write and
 * read the same fields in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Player extends GridMover {

  private int kind;
  private int frameSet;
  private int startX;
  private int startY;
  public boolean charging;
  /**
   * 0 grid movement, 1 free movement, 2 stepped, 3 dying flash, 4 crushed; mode 4 has no case in
   * update or draw, so the actor then neither acts nor is drawn.
   */
  private int mode;
  /**
   * Ticks since the last setMode; chooseDirection also zeroes it whenever the target is in sight.
   */
  private int modeTimer;
  private boolean moving;
  private int stepIndex;
  private int stepDelay;
  /**
   * Over 60 lets chooseDirection take a random turn; under 60 lets kind 2 use its faster speed.
   * Turning or sighting the target resets it.
   */
  private int idleTicks;

  public Player() {
  }

  public Player(final int kind_, final int startX_, final int startY_) {
    kind = kind_;
    mapHeight = 256;
    mapWidth = 256;
    startY = startY_;
    startX = startX_;
    setupAppearance();
  }

  private final void setupAppearance() {
    switch (kind) {
      case 0:
        frameSet = 19;
        frameSets = GameUtil.stepPairsA;
        break;
      case 1:
        frameSet = 20;
        frameSets = GameUtil.stepPairsB;
        break;
      default:
        frameSet = 18;
        frameSets = GameUtil.altPairs;
        break;
    }

    // Normal hit box, 36 in from the top left and 182 square; enterAlarm and load replace it in
    // mode 1.
    hitOffsetY = 36;
    hitOffsetX = 36;
    hitHeight = 182;
    hitWidth = 182;
  }

  public final int getKind() {
    return 0;
  }

  /**
   * Stores the mode and restarts modeTimer. The alarm delay and the snap delay both count
   * from the latest mode change.
   */
  private final void setMode(final int newMode) {
    mode = newMode;
    modeTimer = 0;
  }

  private final int getMode() {
    return mode;
  }

  public final void reset() {
    posY = startY;
    posX = startX;
    direction = 2;
    moving = false;
    stepIndex = 0;
    stepDelay = 0;
    charging = false;
    // setupAppearance restores the normal hit box, which enterAlarm changed.
    setupAppearance();
    frames = frameSets[direction];
    frameIndex = 0;
    setMode(0);
  }

  public final boolean isMoving() {
    return moving;
  }

  public final boolean isSettled() {
    return getMode() == 2;
  }

  public final boolean isActive() {
    return getMode() == 0 || getMode() == 1;
  }

  public final boolean isNotPlacing() {
    return getMode() != 1;
  }

  /**
   * Mode 1 always gives 21. Kind 2 gives 56 while idleTicks is under 60 and the target is within a
   * Manhattan distance of 1280, and otherwise falls through; the default is 32 + kind * 8, so 32,
   * 40 and 48 for kinds 0 to 2.
   */
  private final int getSpeed() {
    switch (getMode()) {
      case 1:
        return 21;
    }

    switch (kind) {
      case 2:
        if (idleTicks < 60 && GameUtil.manhattan(posX, posY, GameCore.player.posX, GameCore.player.posY) < 1280) {
          return 56;
        }

      default:
        return 32 + kind * 32 / 4;
    }
  }

  /**
   * Adds a tenth of the speed for every three levels, in integer steps: level 7 at speed 40 gives
   * 40 + 2 * 40 / 10 = 48, while levels 1 to 3 add nothing.
   */
  private final int getStep() {
    return getSpeed() + ((GameCore.getLevel() - 1) / 3) * getSpeed() / 10;
  }

  /**
   * moving is set only after the first advanceStep, so that step plays no music cue.
   */
  public final void startMove() {
    setMode(2);
    advanceStep();
    moving = true;
  }

  public final void stopMove() {
    // Only the first call after startMove clears the target on GameCore.player; later calls find
    // moving false.
    if (moving) {
      moving = false;
      GameCore.player.clearTarget();
    }
  }

  private final void crush(final Sequencer seq) {
    GameUtil.setMusicMode(3);
    stopMove();
    setMode(4);
    GameCore.onEnemyDefeated(this);
    // The award doubles with each hit on the same Sequencer. For kind 1 with crushCount 2:
    // 10 * 2 * 4 = 80. crushCount is raised only after scoring.
    GameCore.addScore(10 * (kind + 1) * (1 << seq.crushCount));
    seq.crushCount++;
  }

  private final void die() {
    GameUtil.setMusicMode(3);
    stopMove();
    // frameIndex restarts so mode 3 plays flashFrames from its first entry.
    frameIndex = 0;
    setMode(3);
    GameCore.addScore(5 * (kind + 1));
  }

  public final void advanceStep() {
    // Each step raises stepIndex and restarts the 7-tick delay. Once stepIndex reaches the last
    // inflateFrames entry, a further step kills the actor instead.
    if (stepIndex < GameUtil.inflateFrames.length - 1) {
      if (isMoving()) {
        GameUtil.setMusicMode(7);
      }

      stepIndex++;
      stepDelay = 7;
    } else {
      die();
    }
  }

  public final void checkCollisions() {
    // Mode 1 skips collisions. Every overlapping Sequencer is crushed in turn, scanning from the
    // last sprite slot, so two at once score twice.
    if (isNotPlacing()) {
      int idx = GameCore.sprites.length;
      Actor actor;

      while (--idx >= 0) {
        if ((actor = GameCore.sprites[idx]) != null && collidesWith(actor)) {
          if (actor instanceof Sequencer) {
            crush((Sequencer) actor);
          }
        }
      }
    }
  }

  public final boolean canMove(final int dir) {
    int speed = getStep();

    // mode 1 moves freely, without snapping to the grid
    if (getMode() == 1) {
      int offX = 0;
      int offY = 0;

      switch (dir) {
        case 0:
          offY = -speed;
          break;
        case 1:
          offX = -speed;
          break;
        case 2:
          offY = speed;
          break;
        case 3:
          offX = speed;
          break;
      }

      return canMoveTo(posX + offX, posY + offY);
    }

    // When x is off a tile line, a vertical move is tested from the column being entered: heading
    // left (1) uses the column at or below posX, heading right (3) the next one, so posX 600
    // heading right tests 512 + 256 = 768. Any other heading gives false.
    switch (dir) {
      case 0:
      case 2:
        speed = dir == 0 ? -speed : speed;
        if ((posX & 0xFF) == 0) {
          return GameUtil.isPassable(posX, posY + speed, mapWidth, mapHeight);
        } else {
          if (direction == 1) {
            return GameUtil.isPassable(posX & ~0xFF, posY + speed, mapWidth, mapHeight);
          } else if (direction == 3) {
            return GameUtil.isPassable((posX & ~0xFF) + 256, posY + speed, mapWidth, mapHeight);
          } else {
            return false;
          }
        }

      // Same rule with the axes swapped: heading up (0) tests the row at or above posY, heading
      // down (2) the next row.
      case 1:
      case 3:
        speed = dir == 1 ? -speed : speed;
        if ((posY & 0xFF) == 0) {
          return GameUtil.isPassable(posX + speed, posY, mapWidth, mapHeight);
        } else {
          if (direction == 0) {
            return GameUtil.isPassable(posX + speed, posY & ~0xFF, mapWidth, mapHeight);
          } else if (direction == 2) {
            return GameUtil.isPassable(posX + speed, (posY & ~0xFF) + 256, mapWidth, mapHeight);
          } else {
            return false;
          }
        }
    }

    return false;
  }

  private final void moveFreely(final int dir, final int speed) {
    int oldX = posX;
    int oldY = posY;

    switch (dir) {
      case 0:
        posY -= speed;
        break;
      case 1:
        posX -= speed;
        break;
      case 2:
        posY += speed;
        break;
      case 3:
        posX += speed;
        break;
    }

    // The position is clamped to the field before the passability test; a blocked move restores
    // the old position but still turns and animates.
    posX = Math.min(Math.max(posX, 0), 2816);
    posY = Math.min(Math.max(posY, 0), 3328);

    if (!canMoveTo(posX, posY)) {
      posX = oldX;
      posY = oldY;
    }

    direction = dir;
    frameIndex = (frameIndex + 1) % frames.length;
  }

  public final void move(final int dir, final int speed) {
    if (getMode() == 1) {
      moveFreely(dir, speed);
    } else {
      super.move(dir, speed);
    }
  }

  public final void draw(final Graphics g) {
    int spriteId;

    // Anchor 20 is TOP | LEFT.
    switch (getMode()) {
      case 0:
        spriteId = frames[frameIndex];
        GameUtil.drawFrame(frameSet, g, spriteId, screenX(), screenY(), 20);
        return;
      case 1:
        GameUtil.drawSprite(3, g, frames[frameIndex], screenX(), screenY(), 20);
        return;
      case 2:
        spriteId = GameUtil.inflateFrames[stepIndex];
        GameUtil.drawFrame(frameSet, g, spriteId, screenX(), screenY(), 20);
        return;
      case 3:
        spriteId = GameUtil.flashFrames[frameIndex];
        GameUtil.drawFrame(frameSet, g, spriteId, screenX(), screenY(), 20);
        break;
    }
  }

  public final void update() {
    modeTimer++;
    idleTicks++;

    switch (getMode()) {
      case 0:
      case 1:
        if (!isSettled()) {
          think();
        }

        checkCollisions();
        return;
      case 2:
        // One step is lost every 7 ticks and the move stops; reaching 0 returns to mode 0 with the
        // directional frames.
        if (stepIndex > 0 && --stepDelay <= 0) {
          if (--stepIndex == 0) {
            frames = frameSets[direction];
            frameIndex = 0;
            setMode(0);
          }

          stepDelay = 7;
          stopMove();
        }

        checkCollisions();
        return;
      case 3:
        // Plays flashFrames once. After the last frame, onEnemyDefeated takes the actor off the field.
        if (frameIndex < GameUtil.flashFrames.length - 1) {
          frameIndex++;
        } else {
          GameCore.onEnemyDefeated(this);
        }

        return;
    }
  }

  /**
   * Sight first needs the two actors to overlap across the line between them. It then tests the
   * cells between their centres, along the actor's posX for a vertical line or its posY for a
   * horizontal one.
   */
  private final boolean hasLineOfSight(final Actor actor) {
    switch (directionTo(actor)) {
      case 0:
      case 2:
        if (GameUtil.rangesOverlap(actor.posX, actor.posX + actor.mapWidth, posX, posX + mapWidth)) {
          int y = Math.min(actor.posY + actor.mapHeight / 2, posY + mapHeight / 2);
          int y2 = Math.max(actor.posY + actor.mapHeight / 2, posY + mapHeight / 2);
          return GameUtil.isColumnOpen(actor.posX, y, y2);
        }

        return false;

      case 1:
      case 3:
        if (GameUtil.rangesOverlap(actor.posY, actor.posY + actor.mapHeight, posY, posY + mapHeight)) {
          int x = Math.min(actor.posX + actor.mapWidth / 2, posX + mapWidth / 2);
          int x2 = Math.max(actor.posX + actor.mapWidth / 2, posX + mapWidth / 2);
          return GameUtil.isRowOpen(actor.posY, x, x2);
        }

        return false;
    }

    return false;
  }

  private final int chooseDirection() {
    int dir = direction;
    int attempts;

    // Heads at the target and, while blocked, tries the next direction up to four times; the
    // result can still be blocked, which think checks before moving.
    if (getMode() == 1) {

      dir = directionTo(GameCore.player);
      attempts = 4;

      while (!canMove(dir) && attempts-- > 0) {
        dir = (dir + 1) % 4;
        idleTicks = 0;
      }

    } else {

      if (hasLineOfSight(GameCore.player)) {
        // Restarting modeTimer here postpones the alarm, which needs more than 36 ticks.
        modeTimer = 0;
        idleTicks = 0;
        return directionTo(GameCore.player);
      }

      if (idleTicks <= 60 && canMove(direction)) {
        return direction;
      } else {
        // Blocked ahead: try one random side turn, then rotateDirection of that turn, then
        // rotateDirection of the current heading, and keep the heading if all fail.
        if (!canMove(direction)) {
          dir = GameUtil.wrapIndex(direction + (GameCore.randomBool() ? -1 : 1), 0, 4);

          if (canMove(dir)) {
            return dir;
          } else {
            if (canMove(GameCore.rotateDirection(dir))) {
              return GameCore.rotateDirection(dir);
            }

            if (canMove(GameCore.rotateDirection(direction))) {
              return GameCore.rotateDirection(direction);
            }

            return direction;
          }
        }

        dir = GameCore.randomInt(0, 4);

        // A pick of the reversed heading keeps the heading; any other pick is a turn to consider.
        if (dir == GameCore.rotateDirection(direction)) {
          return direction;
        }

        if (canMove(dir) && GameCore.randomInt(0, 100) < 100) {
          idleTicks = 0;
          return dir;
        } else {
          return direction;
        }
      }
    }

    return dir;
  }

  private final boolean isReadyForAlarm() {
    // Alarm requires charging to be set and more than 36 ticks spent in the current
    // mode.
    return charging && modeTimer > 36;
  }

  private final void enterAlarm() {
    frames = GameUtil.alarmFrames;
    frameIndex = 0;
    hitOffsetX = 18;
    hitOffsetY = 73;
    hitWidth = 201;
    hitHeight = 109;
    setMode(1);
  }

  private final boolean canSnapToGrid() {
    final int gridX = GameUtil.roundToTile(posX);
    final int gridY = GameUtil.roundToTile(posY);

    if (GameUtil.absDiff(posY, gridY) < 64
      && GameUtil.absDiff(posX, gridX) < 64
      && GameUtil.isPassable(gridX, gridY, mapWidth, mapHeight)) {
      return true;
    }

    return false;
  }

  private final void snapToGrid() {
    posX = GameUtil.roundToTile(posX);
    posY = GameUtil.roundToTile(posY);
    // setupAppearance restores the normal hit box, which enterAlarm changed.
    setupAppearance();
    frames = frameSets[direction];
    frameIndex = 0;
    setMode(0);
  }

  /**
   * The mode checks run first, so a switch made here already changes canMove, getStep and the
   * direction choice in this same tick.
   */
  private final void think() {
    int dir;

    switch (getMode()) {
      case 0:
        if (isReadyForAlarm()) {
          enterAlarm();
        }

        break;
      case 1:
        // Snapping back needs more than 24 ticks since enterAlarm, plus both coordinates within
        // 64, a quarter tile, of a passable tile corner.
        if (canSnapToGrid() && modeTimer > 24) {
          snapToGrid();
        }

        break;
    }

    dir = chooseDirection();

    if (canMove(dir)) {
      move(dir, getStep());
    }
  }

  /**
   * Written after what super.save writes, in the exact order load reads.
   */
  public final void save(DataOutputStream dos) throws IOException {
    super.save(dos);
    dos.writeInt(kind);
    dos.writeInt(startX);
    dos.writeInt(startY);
    dos.writeBoolean(charging);
    dos.writeInt(mode);
    dos.writeInt(modeTimer);
    dos.writeBoolean(moving);
    dos.writeInt(stepIndex);
    dos.writeInt(stepDelay);
    dos.writeInt(idleTicks);
  }

  public final void load(DataInputStream dis) throws IOException {
    super.load(dis);
    kind = dis.readInt();
    startX = dis.readInt();
    startY = dis.readInt();
    charging = dis.readBoolean();
    mode = dis.readInt();
    modeTimer = dis.readInt();
    moving = dis.readBoolean();
    stepIndex = dis.readInt();
    stepDelay = dis.readInt();
    idleTicks = dis.readInt();
    // kind is read before this call, which rebuilds frameSet and frameSets from it.
    setupAppearance();
    // Frames are not stored: alarm frames and the alarm hit box are used in mode 1, otherwise the
    // set for the current direction and the normal hit box that setupAppearance gave.
    frames = mode == 1 ? GameUtil.alarmFrames : frameSets[direction];
    if (mode == 1) {
      hitOffsetX = 18;
      hitOffsetY = 73;
      hitWidth = 201;
      hitHeight = 109;
    }
  }

}
