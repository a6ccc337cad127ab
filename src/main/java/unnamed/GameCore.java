package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Font wrapper and core gameplay logic. The game state is held in
 * {@code static} members and exposed through small static methods (paint,
 * update, input, save/load ...).
 */
public final class GameCore implements TextFont
{
	private final Font  font;

	private final int   color;

	private static Image    backBuffer;
	private static Graphics backGraphics;

	/**
	 * Tile indices are stored row by row, 14 per row. drawTiles reads up to index 13 + 15*14 =
	 * 223, so the map needs at least 224 entries.
	 */
	private static byte[]   tiles;

	/**
	 * updateCamera clamps this to 0..56. The 120-pixel screen plus 56 covers the 176-pixel world
	 * (4 + 168 + 4).
	 */
	private static int      cameraX;

	/**
	 * updateCamera clamps this to 0..48. 160 + 48 = 208, which is where the bottom border strip
	 * (204 + 4) ends.
	 */
	private static int      cameraY;


	public GameCore(int face, int style, int size, int c)

	{
		this.font = Font.getFont(face,style,size);
		this.color = c;
	}


	@Override
	public final int stringWidth(String text)
	{
		return this.font.stringWidth(text);
	}


	@Override
	public final int charWidth(char ch)
	{
		return this.font.charWidth(ch);
	}


	@Override
	public final int getLineHeight()
	{
		return this.font.getHeight();
	}


	@Override
	public final void drawString(Graphics graphics, String text, int x, int y, int anchor)
	{
		graphics.setFont(this.font);
		graphics.setColor(this.color);
		graphics.drawString(text,x,y,anchor);
	}


	@Override
	public final void drawChar(Graphics graphics, char ch, int x, int y, int anchor)
	{
		graphics.setFont(this.font);
		graphics.setColor(this.color);
		graphics.drawChar(ch,x,y,anchor);
	}


	private static final void drawCellFrame(Graphics graphics, final int x, final int y, final boolean floating)
	{
		final var base = 2 * GameUtil.levelTheme();

		if (floating)
			GameUtil.drawSpriteFrame(3,graphics,base + 1,x,y);
		else
			GameUtil.drawSpriteFrame(3,graphics,base + 0,x,y);
	}


	private static final void drawCellEdges(Graphics graphics, int x, int y, int cellX, int cellY)

	{
		// drawVisibleCells scans up to column 13 and row 15. Anything outside columns 0..11 and
		// rows 1..13 is skipped here.
		if (cellX < 0 || cellX >= 12 || cellY < 1 || cellY >= 14)
			return;

		// Open cell
		// ---------
		if (GameUtil.isCellOpen(cellX,cellY))
		{
			// Each draw sets its own clip, so the caller's clip is not kept after this method.
			graphics.setClip(x,y,14,14);
			drawCellFrame(graphics,x,y,false);
		}

		// West edge
		// ---------
		int s = GameUtil.wallDepth(cellX,cellY,1) * 14 / 4;

		// Edge depth is 0..4 quarters of a 14-pixel cell, so a value of 2 gives 2*14/4 = 7 pixels.
		// The frame is placed outside the cell so only its edge shows through the s-pixel strip.
		graphics.setClip(x,y,s,14);
		drawCellFrame(graphics,x - 14 + s - 2,y,false);

		// East edge
		// ---------
		s = GameUtil.wallDepth(cellX,cellY,3) * 14 / 4;

		graphics.setClip(x + 14 - s,y,s,14);
		drawCellFrame(graphics,x + 14 - s + 1,y,false);

		// South edge
		// ----------
		s = GameUtil.wallDepth(cellX,cellY,2) * 14 / 4;

		graphics.setClip(x,y + 14 - s,14,s);
		drawCellFrame(graphics,x,y + 14 - s + 1,false);

		// North edge
		// ----------
		if (cellY != 1)
		{
			s = GameUtil.wallDepth(cellX,cellY,0) * 14 / 4;

			graphics.setClip(x,y,14,s);
			drawCellFrame(graphics,x,y - 14 + s - 2,false);
		}
		else
		{
			// The top row uses the floating frame, drawn unshifted at the cell itself.
			s = GameUtil.wallDepth(cellX,cellY,0) * 14 / 4;

			graphics.setClip(x,y,14,s);
			drawCellFrame(graphics,x,y,true);
		}
	}


	/**
	 * Draws the tiles.
	 *
	 * @param graphics Destination graphics context.
	 * @param x X position.
	 * @param y Y Position.
	 */

	private static final void drawTiles(Graphics graphics, int x, int y)
	{
		// regenerateMap passes (-4,-8), which starts the grid at (-14,-14) in the back buffer.
		// drawWorld passes (0,0), giving (-10,-6) in world space. That is the same place once the
		// buffer is drawn at (4,8).
		final var ox = x - 10;
		final var oy = y - 6;
		// Only tiles touching the clip are drawn, plus one extra before, clamped to columns 0..13
		// and rows 0..15. Example: a clip x of 0 with ox -10 gives 10/14 - 1 = -1, clamped to 0.
		final var cx1 = Math.max(((graphics.getClipX() - ox) / 14) - 1,0);
		final var cx2 = Math.min(((graphics.getClipX() + graphics.getClipWidth() - ox) / 14),13);
		final var cy1 = Math.max(((graphics.getClipY() - oy) / 14) - 1,0);
		final var cy2 = Math.min(((graphics.getClipY() + graphics.getClipHeight() - oy) / 14),15);

		var ty = oy + (cy1 * 14);

		for (var cy = cy1; cy <= cy2; cy++)
		{
			var tx = ox + (cx1 * 14);

			for (var cx = cx1; cx <= cx2; cx++)
			{
				GameUtil.drawSpriteFrame(5,graphics,tiles[cx + (cy * 14)],tx,ty);
				tx += 14;
			}

			ty += 14;
		}
	}



	private static final void drawVisibleCells(Graphics graphics, int x, int y)

	{
		// Same clip-bounded scan as drawTiles, without the tile offset.
		final var cx1 = Math.max(((graphics.getClipX() - x) / 14) - 1,0);
		final var cx2 = Math.min(((graphics.getClipX() + graphics.getClipWidth() - x) / 14),13);
		final var cy1 = Math.max(((graphics.getClipY() - y) / 14) - 1,0);
		final var cy2 = Math.min(((graphics.getClipY() + graphics.getClipHeight() - y) / 14),15);

		var ty = y + (cy1 * 14);

		for (var cy = cy1; cy <= cy2; cy++)
		{
			var tx = x + (cx1 * 14);

			for (var cx = cx1; cx <= cx2; cx++)
			{
				drawCellEdges(graphics,tx,ty,cx,cy);
				tx += 14;
			}

			ty += 14;
		}
	}


	/**
	 * Redraws the cell specified.
	 *
	 * @param x Cell X position.
	 * @param y Cell Y position.
	 */

	public static final void drawCell(int x, int y)

	{
		// Requires loadResources to have created the back buffer. Cell (x, y) sits at pixel (14x,
		// 14y) in it.
		drawCellEdges(GameCore.backGraphics,x * 14,y * 14,x,y);
	}


	/**
	 * Regenerates the map.
	 */

	public static final void regenerateMap()

	{
		// Before loadResources, or after releaseResources, there is no buffer, so the map is left
		// unchanged.
		if (GameCore.backBuffer == null)
			return;

		GameCore.tiles = GameUtil.readResource(21 + GameUtil.levelTheme());

		// Draw the tiles
		// --------------
		GameCore.backGraphics.setClip(0,0,GameCore.backBuffer.getWidth(),GameCore.backBuffer.getHeight());
		drawTiles(GameCore.backGraphics,-4,-8);

		// Draw cell edges
		// ---------------
		drawVisibleCells(GameCore.backGraphics,0,0);
	}


	private static final int    playAreaWidth   = 168;

	private static final Random random          = new Random();

	public static transient int inputFlags;

	private static transient Hashtable refTable;

	private static transient int       refCounter;

	private static int                 state;

	private static int                 stateTimer;

	private static int                 phaseTimer;

	public static Actor[]              sprites;

	public static PlayerShip          player;

	private static int                 level;

	private static int                 lives;

	private static int                 score;

	private static int                 spawnTicks;

	private static int                 spawnCount;


	/**
	 * Updates the camera.
	 */

	private static final void updateCamera()

	{
		// Center view on player
		// ---------------------
		var px = 4 + player.screenX();
		var py = 8 + player.screenY();

		// Keeps the player 60 pixels from the left and 80 from the top until a world edge is
		// reached. Example: screen x 100 gives 104 - 60 = 44.
		GameCore.cameraX = px - 60;
		GameCore.cameraX = Math.max(0,Math.min(GameCore.cameraX,56));

		GameCore.cameraY = py - 80;
		GameCore.cameraY = Math.max(0,Math.min(GameCore.cameraY,48));
	}


	/**
	 * Paints the world.
	 *
	 * @param graphics Graphics context.
	 */

	private static final void drawWorld(Graphics graphics)
	{
		GameCore.updateCamera();

		// Everything below is drawn in world coordinates. Both translations are undone at the end,
		// so the caller's origin is unchanged.
		graphics.translate(-GameCore.cameraX,-GameCore.cameraY);

		// Draw borders
		// ------------
		final var cx = graphics.getClipX();
		final var cy = graphics.getClipY();
		final var cw = graphics.getClipWidth();
		final var ch = graphics.getClipHeight();

		// Each border strip is drawn with the clip narrowed to it, and the saved clip is restored
		// before the next one. The back buffer covers the inside.
		graphics.clipRect(cx,0,cw,8);
		drawTiles(graphics,0,0);

		graphics.setClip(cx,cy,cw,ch);
		graphics.clipRect(cx,204,cw,4);
		drawTiles(graphics,0,0);

		graphics.setClip(cx,cy,cw,ch);
		graphics.clipRect(0,cy,4,ch);
		drawTiles(graphics,0,0);

		graphics.setClip(cx,cy,cw,ch);
		// The right border starts after the 4-pixel left border and the 168-pixel play area.
		graphics.clipRect(playAreaWidth + 4,cy,4,ch);
		drawTiles(graphics,0,0);

		// Draw the world
		// --------------
		graphics.setClip(cx,cy,cw,ch);
		graphics.drawImage(GameCore.backBuffer,4,8,Graphics.LEFT | Graphics.TOP);
		// Sprites use back-buffer coordinates, offset by the (4,8) the buffer is drawn at.
		graphics.translate(4,8);

		paintSprites(graphics);

		graphics.translate(-4,-8);
		graphics.translate(GameCore.cameraX,GameCore.cameraY);
	}


	private static final void drawMessage(Graphics graphics, String string1, String string2)

	{
		final var font = GameUtil.getFont(1);
		final var x = 60;
		final var y = 80;

		// With a second line, the first sits just above the centre point and the second just below
		// it.
		var anchor = Graphics.HCENTER | ((string2 != null) ? Graphics.BOTTOM : Graphics.VCENTER);

		font.drawString(graphics,string1,x,y,anchor);

		if (string2 != null)
			font.drawString(graphics,string2,x,y,Graphics.HCENTER | Graphics.TOP);
	}



	private static final void drawHud(Graphics graphics)

	{
		// Draw lives
		// ----------
		var x = 96;
		// At most three life icons are shown, however many lives remain.
		var i = Math.min(getLives(),3);

		while (--i >= 0)
		{
			GameUtil.drawFrame(17,graphics,0,x,1,Graphics.TOP | Graphics.LEFT);
			x += GameUtil.frameWidth(17,0) + 1;
		}

		// Draw score
		// ----------
		final var font = GameUtil.getFont(0);
		final var s1 = Integer.toString(getScore());

		font.drawString(graphics,s1,86,2,Graphics.TOP | Graphics.RIGHT);

		// The label is placed left of at least five digits' width, so it stays put until the score
		// grows wider than that.
		font.drawString(graphics,GameUtil.getString(29),86 - Math.max(font.stringWidth(s1),font.stringWidth("00000")),2,Graphics.TOP | Graphics.RIGHT);
	}


	/**
	 * Paints the game.
	 *
	 * @param graphics Drawing context.
	 */

	public static final void paint(Graphics graphics)

	{
		// Zoom in
		// -------
		switch (GameCore.getState())

		{
			case 1:
			{
				final var scale = GameCore.getScale();
				// scale is 8.8 fixed point, 0..256 over the zoom. Example: stateTimer 12 gives
				// 128, a 60x80 window centred at (30,40).
				final var w = 120 * scale >> 8;
				final var h = 160 * scale >> 8;

				graphics.clipRect((120 - w) / 2,(160 - h) / 2,w,h);
				break;
			}
		}

		GameCore.drawWorld(graphics);
		GameCore.drawHud(graphics);

		// Messages use the full 120x160 screen, whatever the zoom clip was.
		graphics.setClip(0,0,120,160);

		switch (GameCore.getState())

		{
			// Intro
			// -----
			case 2:
			{
				final var sb = new StringBuffer(GameUtil.getString(24));

				sb.append(Integer.toString(getLevel()));
				GameCore.drawMessage(graphics,sb.toString(),null);
				break;
			}

			// Stageclear
			// ----------
			case 5:
			{
				GameCore.drawMessage(graphics,GameUtil.getString(27),GameUtil.getString(28));
				break;
			}

			// Gameover
			// --------
			case 7:
			case 8:
			{
				GameCore.drawMessage(graphics,GameUtil.getString(25),GameUtil.getString(26));
				break;
			}
		}
	}


	/**
	 * Called once per frame.
	 */

	public static final void update()

	{
		updateState();
	}


	/**
	 * Converts key code into button flag.
	 *
	 * @param code Key code.
	 * @param ga Game action code.
	 * @return Button flag.
	 */

	private static final int keyToFlag(final int code, final int ga)

	{
		// The bits match the 0x1..0x10 masks in PlayerShip.handleInput. Keys without one of these
		// game actions return 0 and leave inputFlags unchanged.
		switch (ga)
		{
			case Canvas.UP:
				return 1;

			case Canvas.DOWN:
				return 2;

			case Canvas.LEFT:
				return 4;

			case Canvas.RIGHT:
				return 8;

			case Canvas.FIRE:
				return 16;
		}

		return 0;
	}



	/**
	 * Handles key press events.
	 *
	 * @param code Key code.
	 */

	public static final void keyPressed(final int code, final int ga)

	{
		// Game over
		// ---------
		if (GameCore.getState() == 8)
		{
			// On the last game-over screen a key goes on to the high-score check and sets no flag.
			GameUtil.instance.checkHighScore();
		}

		// Check controls
		// --------------
		else
		{
			GameCore.inputFlags |= keyToFlag(code,ga);
		}
	}


	/**
	 * Handles the soft keys.
	 */

	public static final void commandAction(int code)

	{
		// Game over
		// ---------
		if (GameCore.getState() == 8)
		{
			GameUtil.instance.checkHighScore();
		}

		// Check controls
		// --------------
		else
		{
			GameUtil.instance.refreshMenu();
		}
	}


	/**
	 * Handles key release events.
	 * @param code Key code.
	 */

	public static final void keyReleased(int code, final int ga)
	{
		GameCore.inputFlags &= ~keyToFlag(code,ga);
	}


	/**
	 * Loads resources.
	 */

	public static final void loadResources()
	{
		// Load graphics
		// -------------
		GameUtil.getImage(1);
		GameUtil.getImage(2);
		GameUtil.getFont(3);
		GameUtil.getFont(2);
		GameUtil.getFont(3);
		GameUtil.ensureSprite(3);
		GameUtil.ensureSprite(5);
		GameUtil.getFont(1);

		// Generate level
		// --------------
		GameCore.backBuffer = Image.createImage(168,196);
		GameCore.backGraphics = GameCore.backBuffer.getGraphics();
		GameCore.regenerateMap();
	}


	/**
	 * Releases the resources.
	 */

	public static final void releaseResources()
	{
		GameCore.backBuffer = null;
		GameCore.backGraphics = null;
	}


	/**
	 * Initializes a new game.
	 */

	public static final void initGame()
	{
		GameCore.sprites = new Actor[16];
		GameCore.player = new PlayerShip();
	}


	/**
	 * Checks whether the app is idle.
	 *
	 * @return {@code true} if not.
	 */

	public static final boolean isPlaying()

	{
		if (getState() == 0 || getState() == 7 || getState() == 8)
			return false;

		return true;
	}


	public static final boolean isActive()

	{
		return isPlaying();
	}


	/**
	 * Returns a random integer.
	 *
	 * @param min Lower boundary.
	 * @param max Upper boundary.
	 * @return Random value.
	 */

	public static final int randomInt(final int min, final int max)
	{
		// The result lies in [min, max), and max must exceed min: equal values divide by zero. The
		// remainder's size is below max - min, so abs keeps it in range.
		return min + Math.abs(GameCore.random.nextInt() % (max - min));
	}


	/**
	 * Returns a random boolean.
	 *
	 * @return Random bool.
	 */

	public static final boolean randomBool()

	{
		if ((GameCore.random.nextInt() & 1) == 1)
			return true;

		return false;
	}


	/**
	 * Returns the state.
	 *
	 * @return State.
	 */

	public static final int getState()
	{
		return GameCore.state;
	}


	/**
	 * Returns the scale.
	 *
	 * @return Scale.
	 */

	public static final int getScale()

	{
		switch (GameCore.state)

		{
			case 1:
				// 8.8 fixed point: 0 on entering the state, 256 after 24 ticks (36 in state 5).
				return (GameCore.stateTimer << 8) / 24;

			case 2:
				return (GameCore.stateTimer << 8) / 24;

			case 5:
				return (GameCore.stateTimer << 8) / 36;

			default:
				return 0;
		}
	}


	/**
	 * Sets the state.
	 *
	 * @param s New state.
	 */

	private static final void setState(int s)

	{
		GameCore.state = s;
		// Every state change restarts stateTimer. phaseTimer is reset separately.
		GameCore.stateTimer = 0;
	}


	/**
	 * Starts a new game. Resets the score, the lives and the spawn counter
	 * and starts the first level.
	 */

	public static final void newGame()

	{
		GameCore.score = 0;
		GameCore.lives = 3;
		GameCore.spawnTicks = 0;
		GameCore.startLevel(1);
	}


	/**
	 * Moves the player to the spawn point.
	 */

	private static final void spawnPlayer()

	{
		GameCore.resetEnemies();

		// The spawn cell is (5, 6). Positions are in 1/256 cell units.
		GameCore.player.respawnAt(5 * 256,6 * 256);
		// addSprite does not check for duplicates. enterLifeLost takes the player out of the list
		// before a respawn.
		GameCore.placeSprite(GameCore.player,player.posX,player.posY);
		GameCore.phaseTimer = 0;
	}


	/**
	 * Starts the level specified.
	 */

	private static final void startLevel(int level)
	{
		// Generate level
		// --------------
		GameCore.level = level;
		GameUtil.generateLevel(level);
		spawnPlayer();
		GameCore.spawnCount = 0;

		// Show intro
		// ----------
		if (getLevel() == 1)
			setState(1);
		else
			setState(2);
	}


	/**
	 * Respawns the player after a life was lost.
	 */

	private static final void resetAfterDeath()

	{
		spawnPlayer();

		setState(3);
	}


	/**
	 * Switches to the next level.
	 */

	private static final void nextLevel()

	{
		startLevel(++GameCore.level);
	}


	/**
	 * Returns the current level number.
	 *
	 * @return Level #.
	 */

	public static final int getLevel()
	{
		return GameCore.level;
	}


	/**
	 * Returns the number of lives left.
	 *
	 * @return Lives.
	 */

	public static final int getLives()
	{
		return GameCore.lives;
	}


	/**
	 * Increases the number of lives.
	 */

	public static final void addLife()
	{
		GameCore.lives++;
	}


	/**
	 * Digs the ground where the player is.
	 *
	 * @param x X position.
	 * @param y Y position.
	 */

	public static final void dig(final int x, final int y)

	{
		if (GameUtil.dig(x,y))
			addScore(1);
	}


	/**
	 * Replaces the player by an effect and switches to state 6.
	 */

	public static final void enterLifeLost()

	{
		GameUtil.setMusicMode(4);
		GameCore.removeSprite(GameCore.player);
		GameCore.placeSprite(new Effect(),player.posX,player.posY);
		setState(6);
	}


	/**
	 * Called when an enemy is defeated.
	 *
	 * @param enemy Enemy sprite.
	 */

	public static final void onEnemyDefeated(final Player enemy)

	{
		GameCore.removeSprite(enemy);
		GameCore.placeSprite(new Effect(),enemy.posX,enemy.posY);
		tickSpawner();

		if (GameCore.countEnemies() <= 0)
			enterVictory();
	}


	/**
	 * Switches to game over.
	 */

	private static final void enterGameOver()

	{
		GameUtil.setMusicMode(6);
		setState(7);
	}


	/**
	 * Shows the titles.
	 */

	public static final void showTitle()
	{
		setState(0);
	}


	/**
	 * Activates victory mode.
	 */

	private static final void enterVictory()

	{
		GameUtil.setMusicMode(9);
		setState(5);
	}


	/**
	 * Updates the game state.
	 */

	public static final void updateState()

	{
		// States: 0 title, 1 zoom-in, 2 level intro, 3 respawn, 4 play, 5 stage clear, 6 life
		// lost, 7 and 8 game over. Each "++timer > n" check keeps its state for n + 1 ticks.
		switch (getState())

		{
			case 1:
			{
				if (++GameCore.stateTimer > 24)
					setState(2);

				break;
			}

			case 2:
			{
				if (++GameCore.stateTimer > 24)
				{
					GameUtil.setMusicMode(5);
					GameCore.player.startPlay();
					setState(4);
				}

				break;
			}

			case 3:
			{
				GameCore.player.startPlay();

				setState(4);
				break;
			}

			case 4:
			{
				// Every 61 ticks of play, one more enemy is set charging. flagEnemy resets the
				// counter.
				if (++GameCore.phaseTimer > 60)
					flagEnemy();

				break;
			}

			case 5:
			{
				if (++GameCore.stateTimer > 36)
					nextLevel();

				break;
			}

			case 6:
			{
				// The life is taken when the loss is handled. Losing the last one leads to game
				// over instead of a respawn.
				if (--GameCore.lives > 0)
					resetAfterDeath();
				else
					enterGameOver();

				break;
			}

			case 7:
			{
				if (++GameCore.stateTimer > 12)
					setState(8);
				break;
			}
		}

		// Sprites update in every state, including the title and message screens.
		updateSprites();
	}


	/**
	 * Increases the score.
	 *
	 * @param points Number of points.
	 */

	public static final void addScore(int points)

	{
		GameCore.score += points;
	}


	/**
	 * Returns the current score counter value.
	 *
	 * @return Score.
	 */

	public static final int getScore()
	{
		return GameCore.score;
	}


	/**
	 * Sets the position of the specified actor and adds it to the list.
	 *
	 * @param actor Actor.
	 * @param x X position.
	 * @param y Y position.
	 */

	public static final void placeSprite(Actor actor, int x, int y)

	{
		actor.posX = x;
		actor.posY = y;

		addSprite(actor);
	}


	/**
	 * Adds the actor to the first free slot of the list.
	 *
	 * @param actor Actor.
	 */

	public static final void addSprite(final Actor actor)

	{
		var i = 0;

		// The first empty slot is reused, so freed slots fill again before the array grows.
		while (i < GameCore.sprites.length && GameCore.sprites[i] != null)
			i++;

		// Increase size if necessary
		// --------------------------
		if (i == GameCore.sprites.length)
		{
			final var copy = new Actor[2 * GameCore.sprites.length];

			System.arraycopy(GameCore.sprites,0,copy,0,GameCore.sprites.length);
			GameCore.sprites = copy;
		}

		// Add actor
		// ---------
		GameCore.sprites[i] = actor;
	}


	/**
	 * Removes the specified actor from the list if present.
	 *
	 * @param actor Actor.
	 */

	public static final void removeSprite(final Actor actor)

	{
		// Only the highest matching slot is cleared. It stays null for reuse.
		for (var i = GameCore.sprites.length; --i >= 0; )
		{
			if (GameCore.sprites[i] == actor)
			{
				GameCore.sprites[i] = null;
				break;
			}
		}
	}


	/**
	 * Paints all sprites to the given graphics context.
	 *
	 * @param graphics Graphics context.
	 */

	public static final void paintSprites(Graphics graphics)

	{
		// Higher slots are drawn first, so lower slots paint over them.
		for (var i = GameCore.sprites.length; --i >= 0; )
		{
			Actor actor;

			if ((actor = GameCore.sprites[i]) != null)
				actor.draw(graphics);
		}
	}


	/**
	 * Updates all actors.
	 */

	public static final void updateSprites()

	{
		if (getState() == 4)
			GameCore.player.handleInput(GameCore.inputFlags);

		// GameCore.sprites is re-read on each pass, so an array grown during an update is picked
		// up. An actor added to a lower slot still updates this frame.
		for (var i = GameCore.sprites.length; --i >= 0; )
		{
			Actor movable;

			if ((movable = GameCore.sprites[i]) != null)
				movable.update();
		}
	}


	/**
	 * Resets all movable actors.
	 */

	private static final void resetEnemies()

	{
		for (var i = GameCore.sprites.length; --i >= 0; )
		{
			Actor actor;

			if ((actor = GameCore.sprites[i]) != null && actor instanceof Player)
				((Player)actor).reset();
		}
	}


	/**
	 * Returns the number of movable actors.
	 *
	 * @return Number of enemies.
	 */

	private static final int countEnemies()

	{
		var count = 0;

		for (var i = GameCore.sprites.length; --i >= 0; )
		{
			Actor actor;

			if ((actor = GameCore.sprites[i]) != null && actor instanceof Player)
				count++;
		}

		return count;
	}


	/**
	 * Returns the opposite direction.
	 *
	 * @param direction Direction.
	 * @return New direction.
	 */

	public static final int rotateDirection(final int direction)
	{
		// Swaps 0 with 2 and 1 with 3. A negative input gives a negative result.
		return (direction + 2) % 4;
	}


	private static final void flagEnemy()

	{
		GameCore.phaseTimer = 0;

		for (var i = GameCore.sprites.length; --i >= 0; )
		{
			Actor actor;

			// Only one enemy per call: the one in the highest slot not yet charging. If all are
			// charging, nothing changes.
			if ((actor = GameCore.sprites[i]) != null && actor instanceof Player)
			{
				final var enemy = (Player) actor;

				if (!enemy.charging)
				{
					enemy.charging = true;
					break;
				}
			}
		}
	}


	public static final void save(DataOutputStream stream) throws IOException

	{
		// The field order here must match load exactly.
		stream.writeInt(GameCore.state);
		stream.writeInt(GameCore.stateTimer);
		stream.writeInt(GameCore.phaseTimer);

		GameUtil.save(stream);

		// Back-reference numbers restart for each save. load rebuilds them in the same order.
		GameCore.refTable = new Hashtable();
		GameCore.refCounter = 0;

		// Serialize sprites
		// -----------------
		stream.writeInt(GameCore.sprites.length);

		for (var i = 0; i < GameCore.sprites.length; i++)
			writeSprite(stream,GameCore.sprites[i]);

		// Serialize the player
		// --------------------
		writeSprite(stream,GameCore.player);

		// Write the rest
		// --------------
		stream.writeInt(GameCore.level);
		stream.writeInt(GameCore.lives);
		stream.writeInt(GameCore.score);
		stream.writeInt(GameCore.spawnTicks);
		stream.writeInt(GameCore.spawnCount);
	}


	public final static void load(DataInputStream stream) throws IOException

	{
		GameCore.state = stream.readInt();
		GameCore.stateTimer = stream.readInt();
		GameCore.phaseTimer = stream.readInt();

		GameUtil.load(stream);

		GameCore.refTable = new Hashtable();
		GameCore.refCounter = 0;

		// Deserialize sprites
		// -------------------
		final var i = stream.readInt();

		// At least one slot, because addSprite's doubling cannot grow an empty array.
		GameCore.sprites = new Actor[Math.max(i,1)];

		for (var i1 = 0; i1 < i; i1++)
			GameCore.sprites[i1] = readSprite(stream);

		// Deserialize player
		// ------------------
		GameCore.player = (PlayerShip)readSprite(stream);

		// Read the rest
		// -------------
		GameCore.level = stream.readInt();
		GameCore.lives = stream.readInt();
		GameCore.score = stream.readInt();
		GameCore.spawnTicks = stream.readInt();
		GameCore.spawnCount = stream.readInt();
	}


	public final static void writeSprite(DataOutputStream stream, Actor actor) throws IOException

	{
		// Encoding: -1 for null; -2 plus an index for an actor already written; otherwise the kind
		// followed by the actor's own data. Indices count first writes in order from 0.
		if (actor == null)
			stream.writeInt(-1);
		else

		{
			Integer i2;

			if ((i2 = (Integer)GameCore.refTable.get(actor)) != null)
			{
				stream.writeInt(-2);
				stream.writeInt(i2.intValue());
			}
			else
			{
				// The actor is registered before its data is saved, so references back to it from
				// that data become back-references.
				GameCore.refTable.put(actor,new Integer(GameCore.refCounter++));

				stream.writeInt(actor.getKind());
				actor.save(stream);
			}
		}
	}


	public final static Actor readSprite(DataInputStream stream) throws IOException
	{
		Actor actor;

		int    i;

		if ((i = stream.readInt()) == -1)
			return null;

		if (i == -2)

		{
			final var i1 = stream.readInt();

			// Integer keys compare by value, so a new Integer finds the entry registered on first
			// read.
			return (Actor)GameCore.refTable.get(new Integer(i1));
		}

		actor = null;

		switch (i)

		{
			// These kinds must match each class's getKind (PlayerShip returns 1).
			case 0:
				actor = new Player();
				break;

			case 1:
				actor = new PlayerShip();
				break;

			case 2:
				actor = new TimedEffect();
				break;

			case 3:
				actor = new Effect();
				break;

			case 4:
				actor = new Sequencer();
				break;
		}

		// Registered before load, as in writeSprite, so the counter stays in step with the save
		// side.
		GameCore.refTable.put(new Integer(GameCore.refCounter++),actor);

		actor.load(stream);

		return actor;
	}



	private static final boolean trySpawn(int i)

	{
		// Cell ranges are y 2..10 and x 1..10, shifted to 1/256 units with a one-cell box.
		final var y = randomInt(2,11);
		final var x = randomInt(1,11);

		if (GameUtil.isFreeSpace(x << 8,y << 8,256,256))
		{
			placeSprite(new TimedEffect(i),x << 8,y << 8);
			return true;
		}

		return false;
	}


	private static final void spawnItem(int i)

	{
		var i1 = 64;

		// Up to 64 placement attempts
		do
		{
			// If all 64 attempts fail, nothing spawns.
			if (i1-- <= 0 || trySpawn(i))
				break;
		}
		while (true);
	}


	public static final void tickSpawner()

	{
		// Every third defeat spawns an item while enemies remain. The defeat that clears the level
		// spawns none.
		if (++GameCore.spawnTicks % 3 == 0 && countEnemies() > 0)
		{
			GameCore.spawnCount++;

			// Type 2 is the first spawn on levels 3, 6, 9 and so on. Type 1 comes at spawn number
			// (level - 1) % 3, e.g. the first on level 2. On level 1 that number is 0, which
			// spawnCount never equals after its increment, so only type 0 appears.
			if ((getLevel() - 1) % 3 == 2 && GameCore.spawnCount == 1)
				GameCore.spawnItem(2);
			else if (GameCore.spawnCount == (getLevel() - 1) % 3)
				GameCore.spawnItem(1);
			else
				GameCore.spawnItem(0);
		}
	}
}
