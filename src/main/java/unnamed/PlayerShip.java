/*
 * Player-controlled actor that moves on the cell grid, fires a reach in its facing direction to
 * grab an enemy, and can be hit. Each tick in play, GameCore.updateSprites calls handleInput with
 * the held key flags, then update on every sprite. Mode 0 waits after respawnAt, mode 1 plays,
 * mode 2 runs the hit animation, and mode 3 ends once enterLifeLost has been called. save and load
 * must write and read fields in the same order, and the grabbed enemy goes through
 * GameCore.writeSprite so it keeps its identity.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Player controlled actor class.
 */

public final class PlayerShip extends GridMover
{
	/**
	 * Launch rectangle in 256-per-cell units. moveProjectile rebuilds it each tick before
	 * findTargetAt reads it, so it is not saved.
	 */
	private transient int launchY;

	private transient int launchX;

	private transient int launchWidth;

	private transient int launchHeight;

	/**
	 * Mode: 0 idle, 1 playing, 2 hit animation, 3 dead.
	 */
	private int           state;

	/**
	 * Ticks of invulnerability left. While above zero the sprite blinks and active enemies do no
	 * harm.
	 */
	private int           blinkTimer;

	/**
	 * While this is above zero, getMoveStep returns 85 instead of 64.
	 */
	private int           powerTimer;

	private boolean       active;

	/**
	 * Current reach of the launch. It grows by 128 per tick and is capped at maxDistance.
	 */
	private int           distance;

	private int           launchDirection;

	/**
	 * Ticks before fire is read again after a grab or release. It counts down in moveProjectile.
	 */
	private int           cooldown;

	private Player target;

	private final int     maxDistance;


	public PlayerShip()

	{
		// One cell is 256 units (GameCore spawns at 5 * 256), so the ship covers exactly one cell.
		super.mapHeight = 256;
		super.mapWidth = 256;
		super.frameSets = GameUtil.animSequences;

		// Converts the aim frame's pixel width (14 pixels per cell) into cell units. For example,
		// a 28-pixel frame gives 28 * 256 / 14 = 512, which is two cells.
		this.maxDistance = (GameUtil.frameWidth(17,GameUtil.aimFrames[3]) << 8) / 14;
	}


	public final int getKind()
	{
		// Must match case 1 in GameCore.readSprite, which recreates a PlayerShip.
		return 1;
	}


	private final void setMode(int mode)
	{
		this.state = mode;
	}


	private final int getMode()
	{
		return this.state;
	}


	/**
	 * Faces down (2), drops any launch or target and returns to mode 0. In mode 0, update and
	 * handleInput do nothing until startPlay.
	 */
	public final void respawnAt(int x, int y)

	{
		super.posY = y;
		super.posX = x;
		super.direction = 2;
		this.active = false;
		this.target = null;
		this.blinkTimer = 0;
		this.powerTimer = 0;
		super.frames = super.frameSets[super.direction];
		super.frameIndex = 0;
		setMode(0);
	}


	private final boolean isInvulnerable()

	{
		if (this.blinkTimer > 0)
			return true;

		return false;
	}


	private final int getMoveStep()

	{
		// With 256 units per cell, a step of 64 crosses a cell in 4 moves, and a step of 85
		// crosses it in about 3.
		if (this.powerTimer > 0)
			return 85;

		return 64;
	}


	public final void startPlay()

	{
		// Gives 36 ticks of blinking invulnerability each time play starts or resumes.
		this.blinkTimer = 36;
		setMode(1);
	}


	private final void enterHitState()

	{
		super.frames = GameUtil.hitFrames;
		super.frameIndex = 0;
		setMode(2);
	}


	private final void applyPowerUp(TimedEffect powerUp)

	{
		GameUtil.setMusicMode(2);

		// 0 adds 20 points, 1 adds 120 ticks of power and 2 adds a life. The item is removed
		// whatever its type.
		switch (powerUp.getType())

		{
			case 0:
				GameCore.addScore(20);
				break;

			case 1:
				this.powerTimer += 120;
				break;

			case 2:
				GameCore.addLife();
				break;
		}

		powerUp.remove();
	}


	private final void checkCollisions()

	{
		for (var i1 = GameCore.sprites.length; --i1 >= 0; )
		{
			Actor actor;

			if ((actor = GameCore.sprites[i1]) != null && collidesWith(actor))

			{
				// A Sequencer hits even during invulnerability. A Player only hits when it is
				// active and the blink has run out.
				if (actor instanceof TimedEffect)
					applyPowerUp((TimedEffect)actor);
				else if (actor instanceof Sequencer)
					enterHitState();
				else if (actor instanceof Player
						&& ((Player)actor).isActive()
						&& !isInvulnerable())
					enterHitState();
			}
		}
	}


	private final void drawAim(Graphics graphics)

	{
		int   aimFrame = GameUtil.aimFrames[this.launchDirection];
		final var frameWidth = GameUtil.frameWidth(17,aimFrame);
		final var frameHeight = GameUtil.frameHeight(17,aimFrame);
		var cx = screenX();
		var cy = screenY();
		// Offset is 0 at full reach and minus one frame size at distance 0. With a 20-pixel frame
		// at half reach, it is -10, so the frame slides out of the clip as the reach grows.
		var dx = frameWidth * (this.distance - this.maxDistance) / this.maxDistance;
		var dy = frameHeight * (this.distance - this.maxDistance) / this.maxDistance;

		switch (this.launchDirection)

		{
			case 0:
			{
				cy -= frameHeight;
				dy = -dy;
				dx = 0;

				break;
			}

			case 1:
			{
				cx -= frameWidth;
				dx = -dx;
				dy = 0;

				break;
			}

			case 2:
			{
				dx = 0;

				break;
			}

			case 3:
			{
				dy = 0;

				break;
			}
		}

		// Setup clipping rectangle
		// ------------------------
		final var cx1 = graphics.getClipX();
		final var cy1 = graphics.getClipY();
		final var cw = graphics.getClipWidth();
		final var ch = graphics.getClipHeight();

		// Clips to the frame's rest position, so only the part that has slid out is visible.
		graphics.clipRect(cx - GameUtil.frameOffsetX(17,aimFrame),
				cy - GameUtil.frameOffsetY(17,aimFrame),
				frameWidth,
				frameHeight);

		GameUtil.drawFrame(17,graphics,aimFrame,cx + dx,cy + dy,Graphics.TOP | Graphics.LEFT);

		// Restore clipping rectangle
		// --------------------------
		graphics.setClip(cx1,cy1,cw,ch);
	}


	public final void draw(Graphics graphics)

	{
		// Draws only on even timer values, so the ship flickers every other tick while
		// invulnerable.
		if (this.blinkTimer == 0 || this.blinkTimer % 2 == 0)
			GameUtil.drawSpriteFrame(4,graphics,super.frames[super.frameIndex],screenX(),screenY());

		if (this.active)
			drawAim(graphics);
	}


	private final void beginLaunch()

	{
		this.active = true;
		// The launch keeps its starting direction, because movement is blocked while active.
		this.launchDirection = super.direction;
		this.distance = 0;

		GameUtil.setMusicMode(10);

		super.frames = GameUtil.singleFrames[this.launchDirection];
		super.frameIndex = 0;
	}


	private final void cancelLaunch()

	{
		this.active = false;
		super.frames = super.frameSets[super.direction];
		super.frameIndex = 0;
	}


	private final void attachTo(Player target)

	{
		// The cooldown stops the same held fire key from releasing the grab on the next tick.
		target.startMove();
		this.target = target;
		this.cooldown = 5;
	}


	private final void releaseTarget()
	{
		this.target.advanceStep();
		this.cooldown = 5;
	}


	public final void clearTarget()

	{
		this.target = null;

		cancelLaunch();
	}


	private final Player findTargetAt()

	{
		Actor actor;

		for (var i = GameCore.sprites.length; --i >= 0; )
		{
			// Returns the first enemy found from the end of the list, even if several overlap.
			if ((actor = GameCore.sprites[i]) != null
					&& actor instanceof Player
					&& actor.collidesRect(this.launchX,this.launchY,this.launchWidth,this.launchHeight))
				return (Player)actor;
		}

		return null;
	}


	private final void moveProjectile()

	{
		if (this.cooldown > 0)
			this.cooldown--;

		if (this.active && this.target == null)
		{
			// Example with maxDistance 512: the reach goes 128, 256, 384, 512 and then stops.
			this.distance = Math.min(this.distance + 128,this.maxDistance);

			// Check overlap with enemies
			// --------------------------
			switch (this.launchDirection)

			{
				case 0:
				{
					// Up uses a strip above the ship. Left and up start at posX or posY minus
					// distance, while down and right start at the ship's far edge.
					this.launchY = super.posY - this.distance;
					this.launchX = super.posX;
					this.launchWidth = super.mapWidth;
					this.launchHeight = this.distance;

					break;
				}

				case 1:
				{
					this.launchY = super.posY;
					this.launchX = super.posX - this.distance;
					this.launchWidth = this.distance;
					this.launchHeight = super.mapHeight;

					break;
				}

				case 2:
				{
					this.launchY = super.posY + super.mapHeight;
					this.launchX = super.posX;
					this.launchWidth = super.mapWidth;
					this.launchHeight = this.distance;

					break;
				}

				case 3:
				{
					this.launchY = super.posY;
					this.launchX = super.posX + super.mapWidth;
					this.launchWidth = this.distance;
					this.launchHeight = super.mapHeight;

					break;
				}
			}

			final Player enemy;

			// An enemy that is not placing is grabbed at once. The return skips the wall check for
			// this tick.
			if ((enemy = findTargetAt()) != null && enemy.isNotPlacing())
			{
				attachTo(enemy);
				return;
			}

			// Check overlap with unset tiles
			// ------------------------------
			// The launch stops at full reach or on the first tile that is not clear.
			if (this.distance >= this.maxDistance || !GameUtil.isPassable(this.launchX,this.launchY,this.launchWidth,this.launchHeight))
			{
				cancelLaunch();
			}
		}
	}


	public final void handleInput(int flags)

	{
		// Input is ignored outside mode 1.
		if (getMode() == 1)
		{
			if (this.cooldown == 0)
			{
				if ((flags & 0x10) != 0)
				{
					if (this.target != null)
						releaseTarget();
					else if (!this.active)
						beginLaunch();
				}
			}

			// Move around
			// -----------
			if (!this.active)
			{
				if ((flags & 0x1) != 0)
					move(0,getMoveStep());

				if ((flags & 0x2) != 0)
					move(2,getMoveStep());

				if ((flags & 0x4) != 0)
					move(1,getMoveStep());

				if ((flags & 0x8) != 0)
					move(3,getMoveStep());
			}

			// Abort launch
			// ------------
			else
			{
				// While grabbing, any direction key stops the grabbed enemy's movement instead of
				// moving the ship.
				if (this.target != null && (flags & 0xf) != 0)
					this.target.stopMove();
			}
		}
	}


	public final void update()

	{
		switch (getMode())

		{
			case 1:
			{
				// Update timers
				// -------------

				this.blinkTimer = Math.max(--this.blinkTimer,0);
				this.powerTimer = Math.max(--this.powerTimer,0);

				// Move the launch
				// ---------------

				moveProjectile();

				// Check overlap with special tiles
				// --------------------------------

				GameCore.dig(super.posX,super.posY);

				// Check overlap with sprites
				// --------------------------

				checkCollisions();
				break;
			}

			case 2:
			{
				// Plays hitFrames once. On the last frame, mode 3 stops further updates and
				// enterLifeLost runs exactly once.
				if (super.frameIndex < super.frames.length - 1)
					super.frameIndex++;
				else

				{
					setMode(3);
					GameCore.enterLifeLost();
				}

				break;
			}
		}
	}


	public final void save(DataOutputStream stream) throws IOException

	{
		// Field order here must match load exactly.
		super.save(stream);
		stream.writeInt(this.state);
		stream.writeInt(this.blinkTimer);
		stream.writeInt(this.powerTimer);
		stream.writeBoolean(this.active);
		stream.writeInt(this.distance);
		stream.writeInt(this.launchDirection);
		stream.writeInt(this.cooldown);

		GameCore.writeSprite(stream,this.target);
	}


	public final void load(DataInputStream stream) throws IOException

	{
		super.load(stream);
		this.state = stream.readInt();
		this.blinkTimer = stream.readInt();
		this.powerTimer = stream.readInt();
		this.active = stream.readBoolean();
		this.distance = stream.readInt();
		this.launchDirection = stream.readInt();
		this.cooldown = stream.readInt();
		this.target = (Player)GameCore.readSprite(stream);

		// Frames are not written by save, so they are rebuilt from the mode, the launch flag and
		// the direction, mirroring enterHitState, beginLaunch and cancelLaunch.
		if (this.active && this.state != 2)
			super.frames = GameUtil.singleFrames[this.launchDirection];
		else if (this.state == 2)
			super.frames = GameUtil.hitFrames;
		else
			super.frames = super.frameSets[super.direction];
	}
}
