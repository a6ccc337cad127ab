/*
 * Runs the game as a MIDlet and holds most of its shared helper code as statics. A screen number
 * routes painting, key presses and releases, ticks and soft-key commands to the matching handler:
 * 0 title, 1 menu, 2 game, 3 high scores, 4 help, 5 credits and 6 name entry. Switching screens
 * frees or loads that screen's images and game resources. The save game, the high-score table and
 * the settings are each read from record 1 of their own record store. Images, fonts, frame sets
 * and sprite strips load lazily from plain or packed resources into static caches, and levels are
 * carved from a seeded Random into a 14-by-12 grid of wall-segment bits. boot must run first,
 * because it sets instance, the string table and the image and font arrays the statics rely on.
 */
package unnamed;

import platform.ScreenManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class GameUtil extends MIDlet
{

    /**
     * Set by boot. The static screen handlers reach the running MIDlet through this field, so none
     * of them may run before boot.
     */
    public static GameUtil instance;
    private GameCanvas  gameCanvas;
    /**
     * Current screen number, as dispatched by drawScreen, keyPressed, update and commandAction.
     */
    private transient int           scr;
    public  final  int            getScreen()
    {
        return scr;
    }

    /**
     * leaveScreen reads getScreen, so it has to run while scr still holds the old screen; only
     * then does enterScreen set up the new one and scr change. Switching to the screen already
     * shown still runs both hooks.
     */
    private  final  void        setScreen(int i)
    {
        leaveScreen();
        enterScreen(i);
        scr = i;
    }

    /**
     * With a game in progress the full index 0 is Continue; otherwise index 1 is New Game.
     * setCursorIndex subtracts one when Continue is hidden, so the cursor lands on row 0 in both
     * cases. The game state is then saved.
     */
    public final void refreshMenu()
    {
        // Continue availability must be settled before setCursorIndex, which reads
        // continueAvailable to convert the index into a row.
        setContinueAvailable(isPlaying());
        setMenuMode(0);
        setCursorIndex(isPlaying() ? 0 : 1);
        showOptions();
        saveGame();
    }

    /**
     * Re-syncs Continue and forces main-menu mode before showing screen 1, so the list always
     * matches the current game state.
     */
    public final void showOptions()
    {
        setContinueAvailable(isPlaying());
        setMenuMode(0);
        setScreen(1);
    }

    public final void showMainMenu()
    {
        setScreen(0);
    }

    /**
     * The new game is set up before the switch, so GameCore.loadResources in enterScreen works on
     * the fresh game.
     */
    public final void startNewGame()
    {
        GameCore.newGame();
        showGame();
    }

    public final void showGame()
    {
        setScreen(2);
    }

    public final void showHighScores(int i)
    {
        selectMenuIndex(i);
        setScreen(3);
    }

    public final void showCredits()
    {
        initCredits();
        setScreen(5);
    }

    public final void showHelp()
    {
        initHelp();
        setScreen(4);
    }

    /**
     * findRank returns -1 unless the score strictly beats some table entry, and only then does the
     * player get to enter a name.
     */
    public final void checkHighScore()
    {
        GameCore.showTitle();
        if(findRank(GameCore.getScore()) >= 0)
        {
            enterHighScore(GameCore.getScore());
            return;
        } else
        {
            showMainMenu();
            return;
        }
    }

    public final void enterHighScore(int i)
    {
        // The flag keeps the score pending until commitPendingScore adds it once.
        setPendingScore(i, true);
        beginNameEntry();
    }

    public final void beginNameEntry()
    {
        openNameScreen(false);
    }

    /**
     * Clears the nickname buffer before screen 6 starts drawing it.
     */
    public final void openNameScreen(boolean flag)
    {
        startNameEntry();
        setScreen(6);
    }

    /**
     * The name must be set before the commit, which reads it. Index 1 makes a Back on the scores
     * screen return to the title rather than to the menu.
     */
    public final void saveName(String s)
    {
        setPendingName(s);
        commitPendingScore();
        showHighScores(1);
    }

    /**
     * Frees what the outgoing screen loaded: the title drops its background image and the game
     * screen releases GameCore resources. The other screens keep nothing here.
     */
    private  final  void        leaveScreen()
    {
        switch(getScreen())
        {
        case 0:
            releaseMainTitleImage();
            return;

        case 2:
            GameCore.releaseResources();
            return;
        }
    }

    /**
     * Entering the title drops the shared menu background R_TITLE, so only one of the two
     * backgrounds stays cached. The menu preloads its title font and the game loads its resources.
     */
    private  final  void        enterScreen(int i)
    {
        switch(i)
        {
        case 0:
            releaseTitleImage();
            return;

        case 1:
            preloadFont();
            return;

        case 2:
            GameCore.loadResources();
            return;
        }
    }

    /**
     * Paints the current screen. An unknown screen number paints nothing.
     */
    public final void drawScreen(Graphics g)
    {
        switch(getScreen())
        {
        case 0:
            drawMainMenu(g);
            return;

        case 1:
            drawOptions(g);
            return;

        case 2:
            GameCore.paint(g);
            return;

        case 3:
            drawScores(g);
            return;

        case 4:
            drawHelp(g);
            return;

        case 5:
            drawCredits(g);
            return;

        case 6:
            drawNameEntry(g);
            return;
        }
    }

    /**
     * The scores and credits screens take no keys and react only to soft-key commands through
     * commandAction.
     */
    public final void keyPressed(int i, int j)
    {
        switch(getScreen())
        {
        case 0:
            onTitleKey(i, j);
            return;

        case 1:
            setInputFlag(i, j);
            return;

        case 2:
            GameCore.keyPressed(i, j);
            return;

        case 4:
            onHelpKeyDown(i, j);
            return;

        case 6:
            onNameKey(i, j);
            return;
        }
    }

    /**
     * Only the game and help screens track releases; help clears its held-scroll bit here.
     */
    public final void keyReleased(int i, int j)
    {
        switch(getScreen())
        {
        case 2:
            GameCore.keyReleased(i, j);
            return;

        case 4:
            onHelpKeyUp(i, j);
            return;
        }
    }

    /**
     * Called once per frame tick. The title and scores screens have no animation, so they get no
     * tick.
     */
    public final void update()
    {
        switch(getScreen())
        {
        case 1:
            tickMenu();
            return;

        case 2:
            GameCore.update();
            return;

        case 4:
            scrollHelp();
            return;

        case 5:
            scrollCredits();
            return;

        case 6:
            tickNameEntry();
            return;
        }
    }

    /**
     * i is a soft-key command: 0 matches CMD_SELECT and 1 matches CMD_BACK in the handlers below.
     */
    public final void commandAction(int i)
    {
        switch(getScreen())
        {
        case 0:
            onMainMenuSelect(i);
            return;

        case 1:
            onOptionAction(i);
            return;

        case 2:
            GameCore.commandAction(i);
            return;

        case 3:
            onScoresAction(i);
            return;

        case 4:
            onHelpAction(i);
            return;

        case 5:
            onCreditsAction(i);
            return;

        case 6:
            onNameAction(i);
            return;
        }
    }

    public final  boolean isPlaying()
    {
        return GameCore.isPlaying();
    }

    /**
     * Record id used for the high-score table. Record stores number their records from 1.
     */
    private static final int RS_HISCORE = 1;

    /**
     * The canvas is stopped before saving, so its loop is no longer running while the state is
     * written.
     */
    public final void destroyApp(boolean unconditional)
    {
        if(gameCanvas != null)
        {
            gameCanvas.stop();
        }
        saveGame();
        ScreenManager.exit(4);
    }

    /**
     * Goes through destroyApp, so the game state is saved before exit.
     */
    public final void exitGame()
    {
        destroyApp(false);
        ScreenManager.exit(4);
    }

    /**
     * Any old save is removed first: record 1 is deleted, the store is closed and the store itself
     * is deleted. Every failure is ignored, for example when no store exists yet. The store is
     * then re-created holding only the current state.
     */
    public final void saveGame()
    {
        try
        {
            RecordStore recordstore = null;
            // Opened without create, so a missing store throws into the outer catch instead of
            // creating an empty store.
            try
            {
                (recordstore = RecordStore.openRecordStore("SaveGameStore", false)).deleteRecord(1);
            }
            finally
            {
                if(recordstore != null)
                {
                    try
                    {
                        recordstore.closeRecordStore();
                    }
                    catch(Exception _ex) { }
                }
            }
            // Deleting the whole store resets its record numbering, so the next addRecord is again
            // record 1, which is where loadGame reads.
            RecordStore.deleteRecordStore("SaveGameStore");
        }
        catch(Exception _ex) { }
        // With no active game the deleted save stays deleted, so the next boot's loadGame finds
        // nothing and the menu offers no Continue.
        if(!GameCore.isActive())
        {
            return;
        }
        RecordStore recordstore1 = null;
        // GameCore.save writes the state into memory first; the store is opened only after the
        // bytes are ready.
        try
        {
            ByteArrayOutputStream bytearrayoutputstream;
            DataOutputStream dataoutputstream;
            GameCore.save(dataoutputstream = new DataOutputStream(bytearrayoutputstream = new ByteArrayOutputStream()));
            dataoutputstream.close();
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            (recordstore1 = RecordStore.openRecordStore("SaveGameStore", true)).addRecord(abyte0, 0, abyte0.length);
        }
        catch(Exception _ex)
        {
            // A failed save leaves no save store at all, because the old one was already deleted
            // above.
            return;
        }
        finally
        {
            if(recordstore1 != null)
            {
                try
                {
                    recordstore1.closeRecordStore();
                }
                catch(Exception _ex) { }
            }
        }
    }

    /**
     * Reads record 1 of the save store and lets GameCore.load restore from it. A missing store or
     * unreadable data ends loading silently, and the finally block still closes the store.
     */
    private  final  void        loadGame()
    {
        RecordStore recordstore = null;
        try
        {
            byte abyte0[];
            DataInputStream datainputstream;
            // Opened without create, so a first run with no save throws here and is caught below.
            abyte0 = (recordstore = RecordStore.openRecordStore("SaveGameStore", false)).getRecord(1);
            GameCore.load(datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0)));
            datainputstream.close();
        }
        catch(Exception _ex)
        {
            return;
        }
        finally
        {
            if(recordstore != null)
            {
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Exception _ex) { }
            }
        }
    }

    /**
     * Rounds an 8.8 fixed-point value to the nearest whole tile (multiples of 256). Because +
     * binds tighter than &, it adds half a tile and then clears the low byte. Example: 383 + 128 =
     * 511 gives 256, and 384 + 128 = 512 gives 512. Negative values work too: -129 gives -256.
     */
    public static final int roundToTile(int i)
    {
        return i + 128 & 0xffffff00;
    }

    /**
     * getString, the menus and loadHighScores all index this table through the STR_ constants and
     * 14 + rank, so it has to be filled before any of them runs.
     */
    public static final void initStrings()
    {
        strings = new String[] {
            "MAIN MENU", "Continue", "New Game", "High Scores", "Settings", "Help", "About", "Exit", "SETTINGS", "Sound", 
            "Vibra", "On", "Off", "HIGH SCORES", "ROCKY", "SPARK", "BLAZE", "DIGGA", "ROCKY", "SPARK", 
            "BLAZE", "DIGGA", "WELL DONE!", "Enter your nick:", "STAGE ", "GAME OVER", "", "STAGE", "CLEARED", "SCORE: ", 
            "ABOUT", "DiggaBoy 1.1.4", "(C) Example Studio 2003", "Design:\nAlex Carter\n\nGraphics:\nSam\nWhitfield\n\nProgramming:\nRobin\nHartley\n", "HELP", "Help Digga`Boy to dig his way out of the garden controlled by nasty, creeping, ill-minded aliens. Use the pump (ACTION) to blow up their alien heads. You can also smash creeps using rocks. It's quite tricky but gives extra points.\nUnexpected bonuses are waiting for clever ones. Try to find out how to get them.\nGood luck!", "SELECT", "BACK", "NEXT", "CLEAR", "ACCEPT", "START", "CONTINUE", "MENU", "MORE", "YES", 
            "NO"
        };
    }

    public static final String getString(int i)
    {
        return strings[i];
    }

    public static final int getHighScore(int i)
    {
        return highScores[i];
    }

    public static final String getHighScoreName(int i)
    {
        return highScoreNames[i];
    }

    /**
     * The table is kept in descending order. The result is the first rank whose score is strictly
     * lower. Example with the defaults 1000, 900 … 300: a score of 950 gets rank 1, while 300 gets
     * -1 because it only ties the last entry.
     */
    public static final int findRank(int score)
    {
        for(int rank = 0; rank < MAX_HIGHSCORES; rank++)
        {
            if(score > highScores[rank])
            {
                return rank;
            }
        }

        return -1;
    }

    /**
     * k runs from MAX_HIGHSCORES - 1 down to rank + 1, so the copy moves from the bottom up and no
     * entry is overwritten before it has been moved.
     */
    private static final void insertHighScore(int score, String name, int rank)
    {
        // Shifts entries rank.. down one place, and the last entry is dropped.
        for(int k = MAX_HIGHSCORES; --k > rank;)
        {
            highScoreNames[k] = highScoreNames[k - 1];
            highScores[k] = highScores[k - 1];
        }

        highScoreNames[rank] = name;
        highScores[rank] = score;
        // The table is written to the record store on every insert, so a new entry survives even
        // if the game is killed later.
        saveHighScores();
    }

    /**
     * Scores that make no rank are dropped without a trace.
     */
    private static final void addHighScore(int score, String name)
    {
        int rank;
        if((rank = findRank(score)) != -1)
        {
            insertHighScore(score, name, rank);
        }
    }

    public static final void setPendingScore(int score, boolean flag)
    {
        pendingScore = score;
        pendingScoreSet = flag;
    }

    public static final void setPendingName(String s)
    {
        pendingName = s;
    }

    /**
     * Clearing the flag after adding means a second call cannot insert the same pending score
     * twice.
     */
    public static final void commitPendingScore()
    {
        if(pendingScoreSet)
        {
            addHighScore(pendingScore, pendingName);
            pendingScoreSet = false;
        }
    }

    /**
     * Reads MAX_HIGHSCORES pairs of int score and UTF name from record 1. flag is set only after
     * every pair has been read.
     */
    public static final void loadHighScores()
    {
        boolean flag = false;
        RecordStore recordstore = null;
        try
        {
            byte abyte0[];
            DataInputStream datainputstream;
            abyte0 = (recordstore = RecordStore.openRecordStore("HighScoresStore", false)).getRecord(1);
            datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0, 0, abyte0.length));
            for(int i = 0; i < MAX_HIGHSCORES; i++)
            {
                highScores[i] = datainputstream.readInt();
                highScoreNames[i] = datainputstream.readUTF();
            }

            datainputstream.close();
            // Any exception skips this line, so a missing store or a short record sends the whole
            // table to the defaults below, replacing pairs that were already read.
            flag = true;
        }
        catch(Exception _ex) { }
        finally
        {
            if(recordstore != null)
            {
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Exception _ex) { }
            }
        }
        if(!flag)
        {
            for(int j = 0; j < MAX_HIGHSCORES; j++)
            {
                // Default scores fall by 100 per rank, from 1000 down to 300. The names come from
                // strings 14 to 21, so initStrings must have run.
                highScores[j] = 1000 - j * 100;
                highScoreNames[j] = getString(14 + j);
            }

        }
    }

    /**
     * Writes the same int and UTF pairs that loadHighScores reads, replacing record 1 if it exists
     * and adding it otherwise. On success the method closes the store and returns before the
     * cleanup below.
     */
    public static final void saveHighScores()
    {
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("HighScoresStore", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            for(int i = 0; i < MAX_HIGHSCORES; i++)
            {
                dataoutputstream.writeInt(highScores[i]);
                dataoutputstream.writeUTF(highScoreNames[i]);
            }

            dataoutputstream.close();
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            // In a store that holds any record, record 1 is the high-score table written by an
            // earlier call.
            if(recordstore.getNumRecords() >= RS_HISCORE)
            {
                recordstore.setRecord(RS_HISCORE, abyte0, 0, abyte0.length);
            } else
            {
                recordstore.addRecord(abyte0, 0, abyte0.length);
            }
            recordstore.closeRecordStore();
            return;
        }
        catch(Exception _ex) { }
        // Reached only after an exception. The store is closed and then deleted entirely, so the
        // next loadHighScores finds no store and falls back to the defaults.
        if(recordstore != null)
        {
            try
            {
                recordstore.closeRecordStore();
            }
            catch(Exception _ex) { }
        }
        try
        {
            RecordStore.deleteRecordStore("HighScoresStore");
        }
        catch(Exception _ex) { }
    }

    public static final void initCache()
    {
    }

    public static final void setMusicMode(int i)
    {
    }

    public static final void stopSounds()
    {
    }

    public static final boolean isSoundOn()
    {
        return soundOn;
    }

    public static final void setSoundOn(boolean flag)
    {
        soundOn = flag;
    }

    public static final boolean isVibraOn()
    {
        return vibraOn;
    }

    public static final void setVibraOn(boolean flag)
    {
        vibraOn = flag;
    }

    public static final void toggleSound()
    {
        setSoundOn(!isSoundOn());
    }

    public static final void toggleVibra()
    {
        setVibraOn(!isVibraOn());
    }

    /**
     * Record 1 holds two booleans, sound then vibration. Any failure keeps the field defaults,
     * both true.
     */
    public static final void loadSettings()
    {
        RecordStore recordstore = null;
        try
        {
            byte abyte0[];
            DataInputStream datainputstream;
            abyte0 = (recordstore = RecordStore.openRecordStore("SettingsStore", false)).getRecord(1);
            datainputstream = new DataInputStream(new ByteArrayInputStream(abyte0, 0, abyte0.length));
            soundOn = datainputstream.readBoolean();
            vibraOn = datainputstream.readBoolean();
            datainputstream.close();
        }
        catch(Exception _ex)
        {
            return;
        }
        finally
        {
            if(recordstore != null)
            {
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Exception _ex) { }
            }
        }
    }

    /**
     * Allocates 10 image slots and 5 font slots. getImage and getFont index these arrays, so this
     * must run before either of them.
     */
    public static final void allocateImages()
    {
        images = new Image[10];
        fonts = new TextFont[5];
    }

    /**
     * Returns null instead of throwing, whether readResource failed (it returns null) or the bytes
     * are not a valid image.
     */
    private static final Image loadImage(int i)
    {
        try
        {
            byte abyte0[];
            return Image.createImage(abyte0 = readResource(i), 0, abyte0.length);
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    /**
     * A failed load leaves the slot null, so the next call tries to load again.
     */
    public static final Image getImage(int i)
    {
        if(images[i] == null)
        {
            images[i] = loadImage(i);
        }
        return images[i];
    }

    public static final void releaseImage(int i)
    {
        images[i] = null;
    }

    /**
     * The String[] array's class is used only as a handle for getResourceAsStream. The paths start
     * with "/", so they resolve from the root of the application's resources.
     */
    private static final InputStream openResource(String s)
    {
        return resourcePaths.getClass().getResourceAsStream(s);
    }

    /**
     * A packed file starts with a table of 4-byte entries, each a short offset from the file start
     * and a short length. The method skips to entry i, reads that pair, and skips forward to the
     * offset.
     */
    private static final byte[] readPackedResource(String s, int i)
        throws IOException
    {
        DataInputStream datainputstream;
        (datainputstream = new DataInputStream(openResource(s))).skip(4 * i);
        short word0 = datainputstream.readShort();
        short word1 = datainputstream.readShort();
        // 4 * i + 4 bytes have already been consumed. Example for entry 2: 12 bytes are read, so
        // it skips offset - 12 to reach the data.
        datainputstream.skip(word0 - 4 * i - 4);
        byte abyte0[] = new byte[word1];
        datainputstream.readFully(abyte0);
        datainputstream.close();
        return abyte0;
    }

    /**
     * A path containing ':' names an entry inside a packed file, which is extracted into memory; a
     * plain path is streamed directly.
     */
    public static final InputStream openResourceStream(int i)
    {
        String s;
        if((s = resourcePaths[i]).indexOf(':') != -1)
        {
            return new ByteArrayInputStream(readResource(i));
        } else
        {
            return openResource(s);
        }
    }

    /**
     * Returns the whole resource as bytes, or null on any failure. Callers such as loadImage and
     * createFont must expect null.
     */
    public static final byte[] readResource(int i)
    {
        try
        {
            String s;
            if((s = resourcePaths[i]).indexOf(':') != -1)
            {
                // Example: "/l:4" reads entry 4 of the packed file "/l".
                return readPackedResource(s.substring(0, s.indexOf(':')), Integer.parseInt(s.substring(s.indexOf(':') + 1)));
            }
            InputStream inputstream = openResourceStream(i);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            byte abyte1[] = new byte[256];
            // Copies in 256-byte chunks until read returns 0 or -1.
            for(int j; (j = inputstream.read(abyte1, 0, abyte1.length)) > 0;)
            {
                bytearrayoutputstream.write(abyte1, 0, j);
            }

            inputstream.close();
            return bytearrayoutputstream.toByteArray();
        }
        catch(Exception _ex)
        {
            return null;
        }
    }

    /**
     * Builds the font for a slot. Cases 0, 2 and 3 also store the byte length of their first
     * resource in frameCounts at index id - 3, for sprite ids 6, 8 and 9. loadSpriteImage later
     * uses that count as the number of rows in the sprite strip, so these fonts have to be created
     * before their strips load.
     */
    private static final TextFont createFont(int i)
    {
        switch(i)
        {
        case 0:
            byte abyte1[];
            // One byte per glyph, so the length is the glyph count and therefore the strip's row
            // count.
            frameCounts[3] = (abyte1 = readResource(10)).length;
            return new MultiTapFont(6, 1, 0, 5, abyte1, readResource(11));

        case 1:
            return new MultiTapFont(loadImage(7), -2, 0, 17, readResource(12), readResource(13), readResource(14));

        case 2:
            byte abyte2[];
            frameCounts[5] = (abyte2 = readResource(15)).length;
            return new MultiTapFont(8, 1, 2, 8, abyte2, readResource(16));

        case 3:
            byte abyte4[];
            frameCounts[6] = (abyte4 = readResource(15)).length;
            return new MultiTapFont(9, 1, 2, 8, abyte4, readResource(16));

        case 4:
            // Slot 4 is the one font built from a platform Font face, style and size rather than
            // from resource data.
            return new GameCore(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 138846);
        }
        return null;
    }

    /**
     * Lazily creates and caches the font. allocateImages must have run first, because it creates
     * the fonts array.
     */
    public static final TextFont getFont(int i)
    {
        if(fonts[i] == null)
        {
            fonts[i] = createFont(i);
        }
        return fonts[i];
    }

    /**
     * A multi-tap font also drops its sprite strip, using fontId as the sprite id, so the strip
     * reloads together with the font.
     */
    public static final void releaseFont(int i)
    {
        if(fonts[i] != null && (fonts[i] instanceof MultiTapFont))
        {
            releaseSpriteImage(((MultiTapFont)fonts[i]).fontId);
        }
        fonts[i] = null;
    }

    /**
     * Stream layout: an int that is skipped, a short frame count, then for each frame a signed
     * byte x anchor, a signed byte y anchor, a short length and that many image bytes. frameBounds
     * keeps four shorts per frame: width, height, x anchor, y anchor.
     */
    private static final void parseFrames(int i, InputStream inputstream)
    {
        try
        {
            DataInputStream datainputstream;
            (datainputstream = new DataInputStream(inputstream)).readInt();
            int j = datainputstream.readShort();
            frameImages[i] = new Image[j];
            frameBounds[i] = new short[4 * j];
            for(int k = 0; k < j; k++)
            {
                // Stored as signed bytes, so anchors range from -128 to 127 pixels.
                frameBounds[i][4 * k + 2] = datainputstream.readByte();
                frameBounds[i][4 * k + 3] = datainputstream.readByte();
                byte abyte0[] = new byte[datainputstream.readShort()];
                datainputstream.readFully(abyte0);
                frameImages[i][k] = createImageFromBytes(abyte0, 0, abyte0.length);
                // Width and height come from the decoded image, not from the stream.
                frameBounds[i][4 * k + 0] = (short)frameImages[i][k].getWidth();
                frameBounds[i][4 * k + 1] = (short)frameImages[i][k].getHeight();
            }

            datainputstream.close();
        }
        catch(Throwable throwable)
        {
            // Any failure, checked or not, leaves as an unchecked throw through rethrow.
            throw GameUtil.<RuntimeException>rethrow(throwable);
        }
    }

    /**
     * Any exception from opening or parsing is swallowed here, and the caller goes on to index the
     * set.
     */
    private static final void loadFrames(int i, int j)
    {
        try
        {
            parseFrames(i, openResourceStream(j));
        }
        catch(Exception _ex) { }
    }

    /**
     * Resource ids 17 to 20 map to frame sets 0 to 3, the four slots of frameImages. The set is
     * loaded on its first use.
     */
    public static final int frameSetIndex(int id)
    {
        int set = id - 17;
        if(frameImages[set] == null)
        {
            loadFrames(set, id);
        }
        return set;
    }

    public static final void drawFrame(int id, Graphics g, int frame, int x, int y, int anchor)
    {
        int set = frameSetIndex(id);
        // Subtracts the stored anchor so that (x, y) is the frame's anchor point.
        int drawX = x - frameBounds[set][4 * frame + 2];
        int drawY = y - frameBounds[set][4 * frame + 3];
        g.drawImage(frameImages[set][frame], drawX, drawY, anchor);
    }

    public static final int frameWidth(int i, int j)
    {
        return frameBounds[frameSetIndex(i)][4 * j + 0];
    }

    public static final int frameHeight(int i, int j)
    {
        return frameBounds[frameSetIndex(i)][4 * j + 1];
    }

    public static final int frameOffsetX(int i, int j)
    {
        return frameBounds[frameSetIndex(i)][4 * j + 2];
    }

    public static final int frameOffsetY(int i, int j)
    {
        return frameBounds[frameSetIndex(i)][4 * j + 3];
    }

    /**
     * Each cell is the image size divided by the grid. Example: a 16 by 200 strip with 25 rows
     * gives 16 by 8 cells.
     */
    private static final  void        setSpriteImage(int slot, Image image, int columns, int rows)
    {
        spriteImages[slot] = image;
        spriteWidths[slot] = image.getWidth() / columns;
        spriteHeights[slot] = image.getHeight() / rows;
    }

    /**
     * The slot is id - 3, so sprite ids 3 to 9 fill the seven sprite slots.
     */
    public static final void loadSpriteImage(int slot, int id)
    {
        // The strip is one frame wide, and frameCounts gives how many frames are stacked
        // vertically.
        setSpriteImage(slot, getImage(id), 1, frameCounts[id - 3]);
    }

    /**
     * Loads the strip on first use and returns its slot, which indexes spriteImages, spriteWidths
     * and spriteHeights.
     */
    public static final int ensureSprite(int id)
    {
        int slot = id - 3;
        if(spriteImages[slot] == null)
        {
            loadSpriteImage(slot, id);
        }
        return slot;
    }

    /**
     * Only the image is dropped; the stored width and height are rewritten when ensureSprite
     * reloads it.
     */
    public static final void releaseSpriteImage(int i)
    {
        spriteImages[i - 3] = null;
    }

    public static final int spriteWidth(int i)
    {
        return spriteWidths[ensureSprite(i)];
    }

    public static final int spriteHeight(int i)
    {
        return spriteHeights[ensureSprite(i)];
    }

    /**
     * Turns the anchor into a top-left position using one cell's size. Example: HCENTER with a
     * 16-pixel cell moves x left by 8, and BOTTOM moves y up by a full cell height.
     */
    public static final void drawSprite(int id, Graphics g, int frame, int x, int y, int anchor)
    {
        int slot = ensureSprite(id);
        // The default is top-left.
        if((anchor & Graphics.RIGHT) != 0)
        {
            x -= spriteWidths[slot];
        } else
        if((anchor & Graphics.HCENTER) != 0)
        {
            x -= spriteWidths[slot] / 2;
        }
        if((anchor & Graphics.BOTTOM) != 0)
        {
            y -= spriteHeights[slot];
        } else
        if((anchor & Graphics.VCENTER) != 0)
        {
            y -= spriteHeights[slot] / 2;
        }
        drawSpriteFrame(id, g, frame, x, y);
    }

    /**
     * Only column 0 of the strip is drawn, because strips are one frame wide.
     */
    public static final void drawSpriteFrame(int id, Graphics g, int frame, int x, int y)
    {
        int slot = ensureSprite(id);
        // A frame starts that many frame-heights down the strip.
        int srcY = frame * spriteHeights[slot];
        drawClippedImage(g, spriteImages[slot], 0, srcY, spriteWidths[slot], spriteHeights[slot], x, y);
    }

    /**
     * Big-endian: the byte at i is the most significant. Example: bytes 00 00 01 02 give 258. j is
     * not read, and there must be at least four bytes from i.
     */
    public static final int readInt(byte abyte0[], int i, int j)
    {
        return (abyte0[i + 0] & 0xff) << 24 | (abyte0[i + 1] & 0xff) << 16 | (abyte0[i + 2] & 0xff) << 8 | abyte0[i + 3] & 0xff;
    }

    private static final Image decodeSpecial(byte abyte0[], int i, int j)
    {
        throw new IllegalArgumentException();
    }

    /**
     * Reads the first four bytes as a big-endian int to choose the decoder. One header value is
     * routed to decodeSpecial; every other value goes to Image.createImage.
     */
    public static final Image createImageFromBytes(byte abyte0[], int i, int j)
    {
        switch(readInt(abyte0, i, j))
        {
        case 1095911234: 
            return decodeSpecial(abyte0, i, j);
        }
        return Image.createImage(abyte0, i, j);
    }

    /**
     * Draws the source rectangle (srcX, srcY, width, height) of image at (x, y) and restores the
     * caller's clip afterwards.
     */
    public static final void drawClippedImage(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, 
            int y)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // clipRect intersects with the current clip, so nothing is drawn outside the caller's clip
        // either.
        g.clipRect(x, y, width, height);
        // The whole image is shifted so that the source rectangle's corner lands on (x, y); the
        // clip hides the rest.
        g.drawImage(image, x - srcX, y - srcY, ANCHOR_TOP_LEFT);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    public static final int wrapIndex(int value, int min, int max)
    {
        int l;
        // The result lies in [min, max) and needs max > min. Java's remainder keeps the dividend's
        // sign, hence the correction. Examples: wrapIndex(-1, 0, 5) is 4, and wrapIndex(7, 0, 5) is 2.
        if((l = min + (value - min) % (max - min)) >= min)
        {
            return l;
        } else
        {
            return l + (max - min);
        }
    }

    public static final int absDiff(int a, int b)
    {
        return Math.abs(a - b);
    }

    public static final int manhattan(int x1, int y1, int x2, int y2)
    {
        return Math.abs(x2 - x1) + Math.abs(y2 - y1);
    }

    /**
     * The first pass counts separators to size the array at count + 1; the second pass fills it.
     * Example: "a\nb" gives ["a", "b"].
     */
    public static final String[] splitLines(String s, char c)
    {
        int i = 0;
        int j = 0;
        while((j = s.indexOf(c, j)) != -1) 
        {
            i++;
            j++;
        }
        // The fill loop stops once k passes the end of the string. A trailing separator therefore
        // leaves the last slot null ("a\n" gives ["a", null]), and an empty string gives [null].
        // drawCredits checks for null for this reason.
        String as[] = new String[i + 1];
        int k = 0;
        for(i = 0; k < s.length(); i++)
        {
            if((j = s.indexOf(c, k)) == -1)
            {
                j = s.length();
            }
            as[i] = s.substring(k, j);
            k = j + 1;
        }

        return as;
    }

    public static final boolean rangesOverlap(int from1, int to1, int from2, int to2)
    {
        // Half-open ranges [from1, to1) and [from2, to2). Touching ranges such as [0, 10) and
        // [10, 20) do not overlap.
        if(from2 >= from1 && from2 < to1 || from1 >= from2 && from1 < to2)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Two rectangles overlap only when their half-open x ranges and their half-open y ranges both
     * overlap.
     */
    public static final boolean rectsOverlap(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2)
    {
        if(rangesOverlap(x1, x1 + width1, x2, x2 + width2) && rangesOverlap(y1, y1 + height1, y2, y2 + height2))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Greedy word wrap to i pixels. k is the width of the current output line. Spaces, tabs and
     * newlines all separate words, and a word is joined to the line with a single space.
     */
    public static final String wrapText(String s, TextFont textfont, int i)
    {
        StringBuffer stringbuffer = new StringBuffer(s.length());
        int j = 0;
        for(int k = 0; true;)
        {
            int i1;
            String s1;
            if((i1 = indexOfAny(s, " \t\n", j)) >= 0)
            {
                s1 = s.substring(j, i1);
            } else
            {
                s1 = s.substring(j);
            }
            int j1;
            // l is the width this word adds: the word itself, plus a space unless it starts the
            // line.
            int l = (j1 = textfont.stringWidth(s1)) + (k <= 0 ? 0 : textfont.stringWidth(" "));
            if(k + l > i)
            {
                stringbuffer.append('\n');
                k = 0;
                l = j1;
            }
            if(k > 0)
            {
                stringbuffer.append(" ");
            }
            stringbuffer.append(s1);
            k += l;
            // A newline in the source forces a break after the word, so paragraph breaks survive
            // wrapping.
            if(i1 > 0 && s.charAt(i1) == '\n')
            {
                stringbuffer.append('\n');
                k = 0;
            }
            if(i1 == -1)
            {
                break;
            }
            j = i1 + 1;
        }

        return stringbuffer.toString();
    }

    /**
     * Returns the lowest index at or after i where any character of s1 occurs, or -1 when none of
     * them does.
     */
    private static final int indexOfAny(String s, String s1, int i)
    {
        int j = -1;
        for(int k = 0; k < s1.length(); k++)
        {
            int l;
            if((l = s.indexOf(s1.charAt(k), i)) == -1)
            {
                continue;
            }
            if(j == -1)
            {
                j = l;
            }
            if(l > 0)
            {
                j = Math.min(l, j);
            }
        }

        return j;
    }

    /**
     * Reage na akcję wybraną w głównym menu.
     * Akcja 0 – kontynuuj/nowa gra; dowolna inna – otwórz opcje.
     */
    public static final void onMainMenuSelect(int action) {
        // The music mode is set before either branch switches the screen.
        setMusicMode(MUSIC_MENU);
        if (action == CMD_SELECT) {
            if (instance.isPlaying()) {
                instance.showGame();
            } else {
                instance.startNewGame();
            }
        } else {
            instance.showOptions();
        }
    }

    /**
     * Rysuje ekran tytułowy – tło, START/CONTINUE z lewej i MENU z prawej.
     */
    public static final void drawMainMenu(Graphics g) {
        // Rysowanie tła
        g.drawImage(getImage(R_MAIN_TITLE), 0, 0, ANCHOR_TOP_LEFT);

        // Rysowanie napisów podpisu i menu
        GameUtil.drawText(g,
            getString(instance.isPlaying() ? STR_RESUME : STR_START), 0, 160, 36);
        GameUtil.drawText(g, getString(STR_MENU), 120, 160, 40);
    }

    /**
     * Fire continues or starts a game. Every other key opens the menu.
     */
    public static final void onTitleKey(int keyCode, int gameAction) {
        if (gameAction == GAME_FIRE)  // Przejdź do kontynuuj/nowa gra
            onMainMenuSelect(CMD_SELECT);
        else  // Przejdź do menu opcji
            onMainMenuSelect(CMD_BACK);
    }

    public static final void releaseTitleImage() {
        releaseImage(R_TITLE);
    }

    public static final void releaseMainTitleImage() {
        releaseImage(R_MAIN_TITLE);
    }

    /**
     * The credit lines are split only once and then cached. The scroll restarts negative, so the
     * first line begins below the top of the scroll window.
     */
    public static final void initCredits() {
        if (creditLines == null)
            creditLines = splitLines(getString(STR_CREDITS), '\n');
        creditScroll = -1143;
    }

    public static final void scrollCredits() {
        // 21 units per tick move the text up by 21 * 15 / 256, about 1.2 pixels.
        creditScroll += 21;
    }

    /**
     * Select does nothing; any other command goes back to the menu.
     */
    public static final void onCreditsAction(int m) {
        if (m != CMD_SELECT)
            instance.showOptions();
    }

    public static final void drawCredits(Graphics g) {
        g.drawImage(getImage(R_TITLE), 0, 0, ANCHOR_TOP_LEFT);
        drawTitle(g, getString(STR_ABOUT));
        TextFont font = getFont(FONT_TEXT);
        int centerX = 120 / 2;
        int y = 19 + font.getLineHeight() / 2;
        font.drawString(g, getString(STR_INFO0), centerX, y, 17);
        y += font.getLineHeight() + font.getLineHeight() / 4;
        Image logo = getImage(R_LOGO);
        g.drawImage(logo, centerX, y, 17);
        y += logo.getHeight() + font.getLineHeight() / 4;
        font.drawString(g, getString(STR_INFO1), centerX, y, 17);
        y += font.getLineHeight();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        TextFont creditsFont = getFont(FONT_SMALL);
        int lineHeight = 15;
        // Credits scroll only inside a 120 by 67 window starting at y 77.
        g.clipRect(0, 77, 120, 67);
        int scroll = creditScroll;
        int lineY;
        for (int i = Math.max(scroll >> 8, 0); (lineY = y + (((i << 8) - scroll) * lineHeight >> 8)) < 144; ++i) {
            // wrapIndex repeats the lines, so the credits loop without end.
            String s = creditLines[GameUtil.wrapIndex(i, 0, creditLines.length)];
            if (s != null)
                creditsFont.drawString(g, s, centerX, lineY, 17);
        }
        g.setClip(clipX, clipY, clipW, clipH);
        GameUtil.drawText(g, getString(STR_BACK), 120, 160, 40);
    }

    /**
     * The index records where the scores screen was opened from, for onScoresAction: 0 from the
     * menu, 1 after name entry. Every index resets subState to 0.
     */
    public static final void selectMenuIndex(int index) {
        selectedIndex = index;
        switch (index) {
            default:
                resetSubState();
        }
    }

    private static final void setSubState(int val) {
        subState = val;
    }

    private static final void resetSubState() {
        setSubState(0);
    }

    /**
     * Select is ignored. In sub-state 0, Back returns to the menu when the screen was opened from
     * there and to the title otherwise.
     */
    public static final void onScoresAction(int m) {
        if (m != CMD_SELECT) {
            switch (subState) {
                case 0:
                    if (selectedIndex == 0)
                        instance.showOptions();
                    else
                        instance.showMainMenu();
                    break;
                default:
            }
        }
    }

    /**
     * Rows are 12 pixels apart from baseline 38. The rank number is right-aligned and the nick
     * left-aligned at x 24, and the score is right-aligned at x 112. Dots fill the gap, centred
     * between the end of the nick and the start of the score.
     */
    private static final void drawScoreTable(Graphics g) {
        int scoreY = 38;
        TextFont font = getFont(FONT_TEXT);
        StringBuffer stringBuffer = new StringBuffer();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < MAX_HIGHSCORES; i++) {
            final String nick = getHighScoreName(i);
            final String score = Integer.toString(getHighScore(i));
            final int nickWidth = font.stringWidth(nick);
            final int scoreWidth = font.stringWidth(score);
            stringBuffer.setLength(0);
            stringBuffer.append(i + 1).append('.').append(' ');
            font.drawString(g, stringBuffer.toString(), 24, scoreY, 72);
            font.drawString(g, nick, 24, scoreY, 68);
            // The gap minus two spaces of margin. Example: nick 30, score 20 and a space of 3 give
            // 112 - 20 - 54 - 6 = 32 pixels of dots.
            int dotsLimit = 112 - scoreWidth - (24 + nickWidth) - 2 * font.charWidth(' ');
            sb.setLength(0);
            while (font.stringWidth(sb.toString()) < dotsLimit) {
                sb.append('.');
            }
            font.drawString(g, sb.toString(), (24 + nickWidth + 112 - scoreWidth) / 2, scoreY, 65);
            font.drawString(g, score, 112, scoreY, 72);

            scoreY += 12;
        }
    }

    public static final void drawScores(Graphics g) {
        // Rysowanie tła
        g.drawImage(getImage(R_TITLE), 0, 0, ANCHOR_TOP_LEFT);
        drawTitle(g, getString(STR_SCORE));

        switch (subState) {
            case 0:
                drawScoreTable(g);
                break;
        }
        // The right soft key reads NO only in sub-state 2, and BACK otherwise.
        GameUtil.drawText(g, getString(subState == 2 ? STR_NO : STR_BACK), 120, 160, 40);
    }

    public static final void initHelp() {
        TextFont font = getFont(FONT_TEXT);
        // 104 pixels is the width of the help clip in drawHelp (120 minus 8 on each side), so
        // every wrapped line fits the view.
        helpLines = splitLines(wrapText(getString(STR_HELP_TEXT),
            font, 104), '\n');
        // Scroll values are pixels shifted left by 8. Example: 20 lines of 12 pixels give 240
        // pixels, stored as 61440.
        helpMaxScroll = (helpLines.length * 12) << 8;
        helpKeys = 0;
        helpScroll = 0;
    }

    public static final void scrollHelp() {
        // While a key is held, each tick scrolls 424/256, about 1.7 pixels. Holding both keys
        // moves it down and back up again.
        if ((helpKeys & HELP_KEY_DOWN) != 0)
            scrollHelpBy(424);
        if ((helpKeys & HELP_KEY_UP) != 0)
            scrollHelpBy(-424);
    }

    /**
     * Only up and down map to a bit. Any other key returns 0, so pressing or releasing it changes
     * nothing.
     */
    private static final int helpKeyFlag(int keyCode, int gameAction) {
        switch (gameAction) {
            case GameCanvas.UP:
                return HELP_KEY_UP;
            case GameCanvas.DOWN:
                return HELP_KEY_DOWN;
            default:
                return 0;
        }
    }

    public static final void onHelpKeyDown(int keyCode, int gameAction) {
        helpKeys |= helpKeyFlag(keyCode, gameAction);
    }

    public static final void onHelpKeyUp(int keyCode, int gameAction) {
        helpKeys &= ~helpKeyFlag(keyCode, gameAction);
    }

    /**
     * Select turns one page while more text lies below the current view, and on the last page it
     * closes help. Back always closes.
     */
    public static final void onHelpAction(int m) {
        if (m == CMD_SELECT) {
            // Example: 240 pixels of text in a 96-pixel view page while the scroll is under 144
            // pixels. scrollHelpPage then clamps the last step to exactly 144.
            if (helpScroll < helpMaxScroll - (helpViewHeight() << 8))
                scrollHelpPage();
            else
                instance.showOptions();
        } else
            instance.showOptions();
    }

    public static final void drawHelp(Graphics g) {
        g.drawImage(getImage(R_TITLE), 0, 0, ANCHOR_TOP_LEFT);
        drawTitle(g, getString(STR_HELP));

        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        int x = 8;
        int y = HELP_VIEW_Y;
        // The text area is 104 by 96 pixels, starting at (8, 29).
        g.clipRect(x, y, 120 - x - 8, helpViewHeight());

        TextFont font = getFont(FONT_TEXT);
        // Division binds tighter than the shift, so this is the scroll in pixels divided by 12,
        // rounded down: the first line that can still be visible.
        int startLine = helpScroll / 12 >> 8;
        y = HELP_VIEW_Y - (helpScroll >> 8) + (startLine * 12);
        for (int i = startLine; i < helpLines.length && y < HELP_VIEW_Y + helpViewHeight(); i++) {
            font.drawString(g, helpLines[i], x, y, ANCHOR_TOP_LEFT);
            y += 12;
        }

        g.setClip(clipX, clipY, clipW, clipH);

        // MORE appears only when the text is taller than the view.
        if (helpMaxScroll > (helpViewHeight() << 8))
            GameUtil.drawText(g, getString(STR_MORE), 0, 160, 36);
        GameUtil.drawText(g, getString(STR_BACK), 120, 160, 40);
    }

    private static final int helpViewHeight() {
        return 96;
    }

    /**
     * Clamps to 0 through max minus view height. When the text is shorter than the view the upper
     * bound is negative, and the outer max pins the scroll at 0.
     */
    private static final void scrollHelpBy(int delta) {
        helpScroll = Math.max(Math.min(helpScroll + delta, helpMaxScroll - (helpViewHeight() << 8)), 0);
    }

    private static final void scrollHelpPage() {
        scrollHelpBy(helpViewHeight() << 8);
    }

    /**
     * Nicknames are limited to 6 characters and start empty.
     */
    public static final void startNameEntry() {
        MultiTapFont.setMaxLength(6);
        MultiTapFont.clearText();
    }

    /**
     * animTick drives the blinking cursor in drawNameEntry.
     */
    public static final void tickNameEntry() {
        ++animTick;
        MultiTapFont.tick();
    }

    public static final void onNameKey(int keyPressed, int game) {
        MultiTapFont.pressKey(keyPressed);
    }

    /**
     * Command 0 deletes a character. Any other command commits the pending multi-tap character
     * first, so it is not lost, and then saves the name.
     */
    public static final void onNameAction(int action) {
        if (action == 0)
            MultiTapFont.backspace();
        else {
            MultiTapFont.commit();
            instance.saveName(MultiTapFont.getText().toString());
        }
    }

    /**
     * The typed text plus one slot for the pending character are centred together, and the
     * blinking box sits in that slot.
     */
    public static final void drawNameEntry(Graphics g) {
        g.drawImage(getImage(R_TITLE), 0, 0, ANCHOR_TOP_LEFT);
        drawTitle(g, getString(STR_WELL_DONE));

        TextFont font = getFont(FONT_TEXT);
        font.drawString(g, getString(STR_ENTER_NICK), 60, 42, 17);

        int lineY = 70;
        // animTick / 4 toggles parity every 4 ticks, so the cursor shows for 4 ticks and hides for
        // 4.
        boolean cursorVisible = (animTick / 4) % 2 != 0;
        String text = MultiTapFont.getText().toString();
        char pending = MultiTapFont.getPending();
        int extra = font.charWidth(pending != 0 ? pending : ' ') + 1;
        int totalWidth = font.stringWidth(text) + extra;
        // Example: text 30 pixels wide and a 6-pixel slot start the line at (120 - 36) / 2 = 42.
        int xLeft = (120 - totalWidth) / 2;
        font.drawString(g, text, xLeft, lineY, 20);
        int cursorX = xLeft + font.stringWidth(text);
        if (cursorVisible) {
            g.setColor(0x7F);
            g.fillRect(cursorX, lineY, extra, font.getLineHeight());
        }
        if (pending != 0) {
            font.drawChar(g, pending, cursorX, lineY, ANCHOR_TOP_LEFT);
        }

        GameUtil.drawText(g, getString(STR_CLEAR), 0, 160, 36);
        GameUtil.drawText(g, getString(STR_ACCEPT), 120, 160, 40);
    }

    /**
     * The cursor resets to row 0 only when the mode actually changes, so repeated calls keep the
     * current position.
     */
    public static final void setMenuMode(int val) {
        if (menuMode != val) {
            setCursorRow(0);
            menuMode = val;
        }
    }

    /**
     * Compares the animated position with the target row in the same 8.8 units. A position behind
     * the target means it must still grow, so the result is 2 (DIR_DOWN); a position ahead gives 1
     * (DIR_UP); 0 means at rest.
     */
    private static final int cursorDirection() {
        final int deltaPos = cursorPos - (cursorRow << 8);
        if (deltaPos < 0)
            return 2;
        if (deltaPos > 0)
            return 1;
        return 0;
    }

    /**
     * Draws a framed box of at most three 15-pixel rows. The animated cursor position is drawn at
     * baseline 58, and sprite id 4 is anchored bottom-centre beside it at (22, 58).
     */
    public static final void drawOptions(Graphics g) {
        g.drawImage(getImage(R_TITLE), 0, 0, ANCHOR_TOP_LEFT);
        drawTitle(g,
            getString(menuMode == 0 ? STR_MAIN_MENU : STR_SETTINGS));

        int lineHeight = 15;
        // Example: six main-menu options give min(6, 3) * 15 + 8 = 53 pixels.
        int boxHeight = Math.min(optionCount(), 3) * lineHeight + 8;
        g.setColor(0xC8FDD1);
        g.fillRoundRect(8, 28, 120 - 8 - 8, boxHeight, 3, 3);
        g.setColor(0x295D5B);
        g.fillRoundRect(8 + 1, 28 + 1, 120 - 8 - 8 - 2, boxHeight - 2, 3, 3);
        int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.clipRect(8, 28 + 4, 120 - 8 - 8, boxHeight - 8);
        TextFont font1 = getFont(FONT_SMALL);
        TextFont font2 = getFont(FONT_SMALLSEL);
        // Covers one row above through two rows below the animated position, so rows sliding in or
        // out of view are drawn as well. Example: cursorPos 384 gives rows 0 to 3.
        int start = (cursorPos - 256) >> 8;
        int end = (cursorPos + 512) >> 8;
        for (int i = start; i <= end; i++) {
            // A row's offset from the animated position, scaled to pixels: a full row (256) is 15
            // pixels.
            int optionY = 58 + (((i << 8) - cursorPos) * lineHeight >> 8);
            // The highlight font is used only for the target row, and only while the cursor is at
            // rest.
            TextFont font = cursorDirection() == DIR_NONE && cursorRow == i ? font2
                : font1;
            font.drawString(g, optionLabel(optionAt(i)),
                32, optionY, 68);
        }
        int[] sp;
        // animSequences[0] plays while the cursor moves up, and animSequences[2] at rest or moving
        // down.
        switch (cursorDirection()) {
            default:
                sp = animSequences[2];
                break;
            case DIR_UP:
                sp = animSequences[0];
                break;
        }
        drawSprite(4, g, sp[shipAnimTick % sp.length], 22, 58, 33);
        g.setClip(clipX, clipY, clipW, clipH);
        GameUtil.drawText(g, getString(STR_SELECT), 0, 160, 36);
        GameUtil.drawText(g, getString(STR_BACK), 120, 160, 40);
    }

    /**
     * The main menu has 6 options with Continue and 5 without it; settings has 2.
     */
    private static final int optionCount() {
        switch (menuMode) {
            default:
                throw new IllegalStateException();
            case 0:
                return 5 - (continueAvailable ? 0 : 1) + 1;
            case 1:
                return 2;
        }
    }

    /**
     * Rows wrap around, so the list is circular. Main-menu values start at 1 when Continue is
     * hidden, and settings values start at 6. Example: without Continue, row -1 wraps to 4, which
     * is option 5, Exit.
     */
    private static final int optionAt(int index) {
        int value = GameUtil.wrapIndex(index, 0, optionCount());
        switch (menuMode) {
            default:
                throw new IllegalStateException();
            case 0:
                return (continueAvailable ? 0 : 1) + value;
            case 1:
                return 6 + value;
        }
    }

    /**
     * Example: the sound label with sound enabled becomes "Sound On".
     */
    private static final String labelWithState(String base, boolean on) {
        StringBuffer sb = new StringBuffer(base);
        sb.append(' ').append(getString(on ? OPTION_STATE_ON : OPTION_STATE_OFF));
        return sb.toString();
    }

    private static final String optionLabel(int index) {
        switch (index) {
            case OPTION_CONTINUE:
                return getString(STR_CONTINUE);
            case OPTION_NEW_GAME:
                return getString(STR_NEW);
            case OPTION_HISCORES:
                return getString(STR_HISCORES);
            case OPTION_HELP:
                return getString(STR_HELP_ITEM);
            case OPTION_ABOUT:
                return getString(STR_ABOUT_ITEM);
            case OPTION_EXIT:
                return getString(STR_EXIT);
            case OPTION_SOUND:
                return labelWithState(getString(STR_SOUND), isSoundOn());
            case OPTION_VIBRA:
                return labelWithState(getString(STR_VIBRA), isVibraOn());
            default:
                throw new IllegalArgumentException();
        }
    }

    /**
     * The position jumps straight to the row, so no slide animation plays.
     */
    private static final void setCursorRow(int val) {
        cursorRow = val;
        cursorPos = cursorRow << 8;
    }

    /**
     * index uses the full option numbering with Continue at 0; with Continue hidden it shifts up
     * by one row. Only main-menu mode is accepted.
     */
    public static final void setCursorIndex(int index) {
        switch (menuMode) {
            default:
                throw new IllegalStateException();
            case 0:
                setCursorRow(continueAvailable ? index : index - 1);
                break;
        }
    }

    /**
     * Only the target row changes here; tickMenu then slides cursorPos after it. A press during a
     * slide adds another row.
     */
    private static final void stepCursorDown() {
        if (cursorDirection() == DIR_NONE)
            setMusicMode(0);
        ++cursorRow;
    }

    private static final void stepCursorUp() {
        if (cursorDirection() == DIR_NONE)
            setMusicMode(0);
        --cursorRow;
    }

    /**
     * Runs the option under the target row. Every branch except Exit sets the music mode before
     * acting.
     */
    private static final void activateOption() {
        switch (optionAt(cursorRow)) {
            default:
                throw new IllegalStateException();
            case OPTION_CONTINUE:
                setMusicMode(1);
                instance.showGame();
                break;
            case OPTION_NEW_GAME:
                setMusicMode(1);
                instance.startNewGame();
                break;
            case OPTION_HISCORES:
                setMusicMode(1);
                instance.showHighScores(0);
                break;
            case OPTION_HELP:
                setMusicMode(1);
                instance.showHelp();
                break;
            case OPTION_ABOUT:
                setMusicMode(1);
                instance.showCredits();
                break;
            case OPTION_EXIT:
                instance.exitGame();
                break;
            case OPTION_SOUND:
                setMusicMode(1);
                GameUtil.toggleSound();
                setMusicMode(1);
                break;
            case OPTION_VIBRA:
                GameUtil.stopSounds();
                GameUtil.toggleVibra();
                GameUtil.stopSounds();
                break;
        }
    }

    /**
     * Showing Continue inserts a row at the top, so row and position both move down one to keep
     * the same option selected. Example: row 0 on New Game becomes row 1, still New Game.
     */
    private static final void enableContinueOption() {
        if (!continueAvailable) {
            if (menuMode == 0) {
                ++cursorRow;
                cursorPos += 256;
            }
            continueAvailable = true;
        }
    }

    /**
     * Hiding Continue removes the top row, so the cursor moves up one row to stay on its option.
     * If the cursor was on Continue itself it keeps its row, which now shows New Game.
     */
    private static final void disableContinueOption() {
        if (continueAvailable) {
            if (menuMode == 0 && optionAt(cursorRow) != OPTION_CONTINUE) {
                --cursorRow;
                cursorPos -= 256;
            }
            continueAvailable = false;
        }
    }

    public static final void setContinueAvailable(boolean flag) {
        if (flag)
            enableContinueOption();
        else
            disableContinueOption();
    }

    private static final boolean inRange(int val, int boundA, int boundB) {
        return val >= boundA && val <= boundB;
    }

    /**
     * While the cursor is sliding it moves 42 units (about 2.5 pixels) per tick and snaps to the
     * row once it reaches or passes it. Queued input is applied afterwards.
     */
    public static final void tickMenu() {
        if (cursorDirection() != 0) {
            ++shipAnimTick;
            boolean finishedMove = false;
            switch (cursorDirection()) {
                case DIR_UP:
                    cursorPos -= 42;
                    // Example from row 1 to row 0: 256, 214, … 4, then -38, which lies in [-42, 0]
                    // and snaps to 0. That is 7 ticks.
                    finishedMove = inRange(cursorPos, (cursorRow << 8) - 42,
                        cursorRow << 8);
                    break;
                case DIR_DOWN:
                    cursorPos += 42;
                    finishedMove = inRange(cursorPos, cursorRow << 8,
                        (cursorRow << 8) + 42);
                    break;
            }
            if (finishedMove)
                cursorPos = cursorRow << 8;
        }
        // A queued Fire is dropped if the cursor is still sliding.
        if ((pendingInput & PENDING_ACTION) != 0) {
            pendingInput &= ~PENDING_ACTION;
            if (cursorDirection() == DIR_NONE)
                activateOption();
        }
        // Direction bits are always consumed, so moves queued during a slide extend the target
        // immediately.
        if ((pendingInput & PENDING_UP) != 0) {
            pendingInput &= ~PENDING_UP;
            stepCursorUp();
        }
        if ((pendingInput & PENDING_DOWN) != 0) {
            pendingInput &= ~PENDING_DOWN;
            stepCursorDown();
        }
    }

    /**
     * Commands are ignored while the cursor slides. Back leaves the main menu for the title and
     * does nothing in settings mode.
     */
    public static final void onOptionAction(int m) {
        if (cursorDirection() == DIR_NONE) {
            if (m == CMD_SELECT)
                activateOption();
            else {
                switch (menuMode) {
                    default:
                        break;
                    case 0:
                        instance.showMainMenu();
                        break;
                }
            }
        }
    }

    /**
     * Left acts as up and right as down, so the menu also works with horizontal keys.
     */
    private static final int inputFlagFor(int key, int game) {
        switch (game) {
            case GameCanvas.UP:
            case GameCanvas.LEFT:
                return PENDING_UP;
            case GameCanvas.RIGHT:
            case GameCanvas.DOWN:
                return PENDING_DOWN;
            case GameCanvas.FIRE:
                return PENDING_ACTION;
            default:
                return 0;
        }
    }

    /**
     * Bits accumulate until tickMenu consumes them, so a press between two ticks is not lost.
     */
    public static final void setInputFlag(int key, int game) {
        pendingInput |= inputFlagFor(key, game);
    }

    /**
     * Font 1 is the title font that drawTitle uses.
     */
    public static final void preloadFont() {
        getFont(FONT_GAMEOVER);
    }

    /**
     * Cycles every three levels over three themes. Levels 1 to 3 give 0, levels 4 to 6 give 1,
     * levels 7 to 9 give 2, and level 10 starts over at 0.
     */
    public static final int levelTheme() {
        return (levelSeed - 1) / 3 % 3;
    }

    /**
     * Returns a value in [min, max) and needs max > min. Math.abs folds negative remainders back
     * into range. Example: (1, 13) returns 1 to 12.
     */
    private static final int randomRange(int min, int max) {
        return min + Math.abs(random.nextInt() % (max - min));
    }

    /**
     * Uses only the lowest bit of the next random int.
     */
    private static final boolean randomBoolean() {
        if (((random.nextInt()) & 1) == 1)
            return true;
        else
            return false;
    }

    /**
     * The world is 12 by 14 cells of 256 units, 3072 by 3584, and the whole rectangle must lie
     * inside it.
     */
    public static final boolean inBounds(int x, int y, int width, int height) {
        return y >= 0 && y <= 3584 - height
            && x >= 0 && x <= 3072 - width;
    }

    /**
     * Carves a straight tunnel of 3 to 5 cells into solid ground and adds a Player of the given
     * type at its middle. It returns false without changing anything when the tunnel would leave
     * the grid or the ground around it is not solid.
     */
    private static final boolean tryPlaceRun(int type) {
        boolean alignY = randomBoolean();
        // These ranges keep allSolid and the carving inside the grid. Columns minor - 1 .. minor +
        // 1 fall within 0..11, and rows major - 1 .. major + 1 fall within 0..13.
        final int major = randomRange(1, 13);
        final int minor = randomRange(1, 11);
        final int length = randomRange(3, 6);
        int paramMin, paramMax;
        // Vertical case. Example: major 4 and length 3 give rows 4 to 6; rows 3 to 7 and columns
        // minor - 1 to minor + 1 must be solid, and the actor goes to row 5.
        if (alignY) {
            paramMax = major + length - 1;
            if (paramMax >= 13)
                return false;
            if (!allSolid(major - 1, paramMax + 1, minor - 1, minor + 1))
                return false;
            carveColumnRun(minor, major << 8, (major + length) << 8);
            final int x = minor;
            final int y = (major + paramMax) / 2;
            final Actor a = new Player(type, x << 8, y << 8);
            GameCore.addSprite(a);
        } else {
            paramMin = minor + length - 1;
            if (paramMin >= 11)
                return false;
            if (!allSolid(major - 1, major + 1, minor - 1, paramMin + 1))
                return false;
            carveRowRun(major, minor << 8, (minor + length) << 8);
            final int x = (minor + paramMin) / 2;
            final int y = major;
            final Actor a = new Player(type, x << 8, y << 8);
            GameCore.addSprite(a);
        }
        return true;
    }

    /**
     * Makes up to 64 attempts and then stops without placing anything.
     */
    private static final void placeRun(int i)
    {
        int j = 64;
        do
        {
            if(j-- <= 0)
            {
                break;
            }
        } while(!tryPlaceRun(i));
    }

    /**
     * Every layout starts with a short horizontal tunnel in row 6, from column 4 to column 7. The
     * number and types of further tunnels repeat every 9 levels.
     */
    private static final void buildLevelLayout()
    {
        carveRowRun(6, 1024, 1792);
        // l runs from 0 to 8. The total is 4 + l / 3 tunnels: 4, 5 or 6.
        int l = (levelSeed - 1) % 9;
        int i = 4 + l / 3;
        // Type-2 tunnels start from l = 4: two for odd l, one for even l. Example: level 6 (l = 5)
        // gives 5 tunnels, two of type 2, two of type 1 and one of type 0.
        int type2Count = l >= 4 ? l % 2 != 0 ? 2 : 1 : 0;
        for(int j = 0; j < type2Count; j++)
        {
            placeRun(2);
        }

        int type1Count = l % 3;
        for(int k = 0; k < type1Count; k++)
        {
            placeRun(1);
        }

        // Type-0 tunnels take whatever remains of the total. Type 2 is placed first, so it gets
        // the most free ground.
        int type0Count = i - (type1Count + type2Count);
        for(int i1 = 0; i1 < type0Count; i1++)
        {
            placeRun(0);
        }

    }

    /**
     * Tries one random cell with column and row from 1 to 10. It places a Sequencer only when both
     * that cell and the one below are fully solid.
     */
    private static final boolean trySpawnSequencer()
    {
        int j = randomRange(1, 11);
        int i;
        // isSolidCell takes (column, row). The cell below must also be solid. j is at most 10, so
        // j + 1 stays inside the grid.
        if(isSolidCell(i = randomRange(1, 11), j) && isSolidCell(i, j + 1))
        {
            GameCore.placeSprite(new Sequencer(), i << 8, j << 8);
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * i Sequencers are wanted, but the 64 attempts are shared among them, so fewer may appear.
     */
    private static final void spawnSequencers(int i)
    {
        int j = 64;
        do
        {
            if(i <= 0 || j-- <= 0)
            {
                break;
            }
            if(trySpawnSequencer())
            {
                --i;
            }
        } while(true);
    }

    /**
     * Seeding with the level number gives the same layout every time a given level is generated.
     */
    public static final void generateLevel(int i)
    {
        levelSeed = i;
        random.setSeed(i);
        for(int j = 14; --j >= 0;)
        {
            for(int k = 12; --k >= 0;)
            {
                // Row 0 starts fully open. Every other cell gets all twelve wall bits set (4095):
                // segment bits 0 to 5 along y and bits 6 to 11 along x.
                grid[j][k] = (short)(j < 1 ? 0 : 4095);
            }

        }

        // The sprite table is cleared before carving because tryPlaceRun adds actors while it
        // carves.
        for(int l = GameCore.sprites.length; --l >= 0;)
        {
            GameCore.sprites[l] = null;
        }

        buildLevelLayout();
        // Between 4 and 6 Sequencers are requested.
        spawnSequencers(randomRange(4, 7));
        GameCore.regenerateMap();
    }

    private static final  boolean hitsSequencer(int x, int y, int width, int height)
    {
        for(int i = GameCore.sprites.length; --i >= 0;)
        {
            Actor a;
            if((a = GameCore.sprites[i]) != null && (a instanceof Sequencer) && a.collidesRect(x, y, width, height))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * False when a Sequencer or a TimedEffect overlaps the rectangle.
     */
    public static final boolean isFreeSpace(int x, int y, int width, int height)
    {
        for(int i = GameCore.sprites.length; --i >= 0;)
        {
            Actor a;
            if((a = GameCore.sprites[i]) != null && ((a instanceof Sequencer) || (a instanceof TimedEffect)) && a.collidesRect(x, y, width, height))
            {
                return false;
            }
        }

        return true;
    }

    public static final boolean isBlocked(int x, int y, int width, int height)
    {
        return hitsSequencer(x, y, width, height);
    }

    /**
     * Cells outside the 12 by 14 grid are ignored, so carving and digging at the edges need no
     * range checks.
     */
    private static final void clearWallBits(int x, int y, int mask)
    {
        if(y < 0 || y >= 14 || x < 0 || x >= 12)
        {
            return;
        }
        grid[y][x] &= ~mask;
        // When either interior group (bits 1 to 4 along y, bits 7 to 10 along x) is fully cleared,
        // both interiors are cleared, so a tunnel in one direction opens the cell in both. The
        // edge bits 0, 5, 6 and 11 stay.
        if((grid[y][x] & 0x1e) == 0 || (grid[y][x] & 0x780) == 0)
        {
            grid[y][x] &= ~0x79e;
        }
    }

    /**
     * Updates the grid first, then redraws that cell.
     */
    private static final void breakWall(int x, int y, int mask)
    {
        clearWallBits(x, y, mask);
        GameCore.drawCell(x, y);
    }

    /**
     * Positions are 8.8 values along y. Each cell has 6 segments, and a position maps to segment 6
     * * cell + (fraction >> 6), where the fraction selects quarter 0 to 3.
     */
    private static final void carveColumnRun(int x, int fromY, int toY)
    {
        int i = Math.max(6 * (fromY >> 8) + ((fromY & 0xff) >> 6), 0);
        // The ends are moved inward off segments 0 and 5, the cell edges, so the run's outer edge
        // bits stay set.
        for(; i % 6 == 0 || i % 6 == 5; i++) ;
        // Clamped to segment 83, the last segment of row 13.
        int j = Math.min(6 * (toY >> 8) + ((toY & 0xff) >> 6), 14 * 6 - 1);
        for(; j % 6 == 0 || j % 6 == 5; j--) ;
        // Example: fromY 4 << 8 and toY 7 << 8 give segments 25 to 40. Cell 4 loses bits 1 to 4,
        // cell 5 loses all six, and cell 6 loses bits 0 to 4.
        for(int k = i; k <= j; k++)
        {
            clearWallBits(x, k / 6, 1 << k % 6);
        }
    }

    /**
     * The same as carveColumnRun along x, working on the x bits (shifted by 6) and clamped to
     * segment 71, the last of column 11.
     */
    private static final void carveRowRun(int y, int fromX, int toX)
    {
        int i = Math.max(6 * (fromX >> 8) + ((fromX & 0xff) >> 6), 0);
        for(; i % 6 == 0 || i % 6 == 5; i++) ;
        int j = Math.min(6 * (toX >> 8) + ((toX & 0xff) >> 6), 12 * 6 - 1);
        for(; j % 6 == 0 || j % 6 == 5; j--) ;
        for(int k = i; k <= j; k++)
        {
            clearWallBits(k / 6, y, (1 << k % 6) << 6);
        }
    }

    /**
     * Checks each Sequencer against the cell directly below it, capped at row 13 (3328). It stays
     * put when that cell keeps bit 1 and some interior x bit, or when the player is close
     * underneath and overlaps it horizontally. Otherwise begin() is called on it.
     */
    private static final void dropLooseSequencers()
    {
        for(int i = GameCore.sprites.length; --i >= 0;)
        {
            Actor a;
            if((a = GameCore.sprites[i]) != null && (a instanceof Sequencer))
            {
                Sequencer s;
                int j = Math.min((s = (Sequencer)a).posY + 256, 3328);
                short word0;
                if(((word0 = grid[j >> 8][s.posX >> 8]) & 2) != 0 && (word0 & 0x780) != 0 || GameCore.player.posY <= j + 32 && GameCore.player.posX + GameCore.player.mapWidth > s.posX && GameCore.player.posX < s.posX + s.mapWidth)
                {
                    continue;
                }
                s.begin();
            }
        }

    }

    /**
     * x and y are 8.8 positions. On a vertical grid line it clears one cell length along y, split
     * between this cell and the next row; on a horizontal grid line it does the same along x. When
     * neither coordinate is aligned nothing is cleared.
     */
    public static final boolean dig(int x, int y)
    {
        int j = 0;
        boolean wasOpen = isCellOpen(x >> 8, y >> 8);
        if((x & 0xff) == 0)
        {
            // j is 0 for an aligned y and otherwise 1 plus the quarter. Example: a fraction of 128
            // gives j = 3, clearing bits 3 to 5 here (mask 56) and bits 0 to 2 below (mask 7).
            j = (y & 0xff) == 0 ? 0 : 1 + ((y & 0xff) >> 6);
            breakWall(x >> 8, y >> 8, wallMaskA[j]);
            if((y >> 8) + 1 < 14)
            {
                breakWall(x >> 8, (y >> 8) + 1, wallMaskB[j]);
            }
        } else
        if((y & 0xff) == 0)
        {
            j = (x & 0xff) == 0 ? 0 : 1 + ((x & 0xff) >> 6);
            breakWall(x >> 8, y >> 8, wallMaskA[j] << 6);
            if((x >> 8) + 1 < 12)
            {
                breakWall((x >> 8) + 1, y >> 8, wallMaskB[j] << 6);
            }
        }
        // The result is true only when this dig turns the cell at (x >> 8, y >> 8) from closed to
        // open. The Sequencer check runs after every call.
        boolean nowOpen = isCellOpen(x >> 8, y >> 8);
        dropLooseSequencers();
        if(!wasOpen && nowOpen)
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Takes (column, row). A cell is solid when all four interior y segments and all four interior
     * x segments are present.
     */
    public static final  boolean isSolidCell(int x, int y)
    {
        if((grid[y][x] & 0x1e) == 30 && (grid[y][x] & 0x780) == 1920)
        {
            return true;
        } else
        {
            return false;
        }
    }

    private static final boolean allSolid(int fromRow, int toRow, int fromColumn, int toColumn)
    {
        for(int row = fromRow; row <= toRow; row++)
        {
            for(int column = fromColumn; column <= toColumn; column++)
            {
                // Both ranges are inclusive.
                if(!isSolidCell(column, row))
                {
                    return false;
                }
            }

        }

        return true;
    }

    /**
     * Tests the x segments of row y >> 8 that lie strictly inside fromX to toX. The scan starts
     * one segment after fromX. It ends two segments before an aligned toX, or one past toX's
     * segment otherwise. With skipEdges, segments 0 and 5 of each cell are ignored.
     */
    private static final boolean hasWallHorizontal(int y, int fromX, int toX, boolean skipEdges)
    {
        int k = Math.max((6 * (fromX >> 8) + ((fromX & 0xff) >> 6)) + 1, 0);
        // Example: fromX 256 and toX 512 give k = 7 and l = 10, which is just bits 1 to 4 of cell
        // 1.
        int l = Math.min((6 * (toX >> 8) + ((toX & 0xff) == 0 ? -2 : ((toX & 0xff) >> 6) + 1)), 12 * 6 - 1);
        for(int i1 = k; i1 <= l; i1++)
        {
            if(skipEdges && (i1 % 6 == 0 || i1 % 6 == 5))
            {
                continue;
            }
            if((grid[y >> 8][i1 / 6] >> 6 & 1 << i1 % 6) != 0)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * The vertical twin of hasWallHorizontal, scanning the y segments of column x >> 8 and clamped
     * to segment 83.
     */
    private static final boolean hasWallVertical(int x, int fromY, int toY, boolean skipEdges)
    {
        int k = Math.max((6 * (fromY >> 8) + ((fromY & 0xff) >> 6)) + 1, 0);
        int l = Math.min((6 * (toY >> 8) + ((toY & 0xff) == 0 ? -2 : ((toY & 0xff) >> 6) + 1)), 14 * 6 - 1);
        for(int i1 = k; i1 <= l; i1++)
        {
            if(skipEdges && (i1 % 6 == 0 || i1 % 6 == 5))
            {
                continue;
            }
            if((grid[i1 / 6][x >> 8] & 1 << i1 % 6) != 0)
            {
                return true;
            }
        }

        return false;
    }

    public static final boolean isColumnOpen(int x, int fromY, int toY)
    {
        // True when hasWallVertical finds no wall bit on column x >> 8 over the span fromY..toY.
        if(!hasWallVertical(x, fromY, toY, false))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * True when no x wall bit lies between fromX and toX on row y >> 8.
     */
    public static final boolean isRowOpen(int y, int fromX, int toX)
    {
        if(!hasWallHorizontal(y, fromX, toX, false))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * A cell is open once either interior group is fully clear, which is the state clearWallBits
     * produces.
     */
    public static final boolean isCellOpen(int x, int y)
    {
        if((grid[y][x] & 0x1e) != 0 && (grid[y][x] & 0x780) != 0)
        {
            return false;
        } else
        {
            return true;
        }
    }

    /**
     * side selects the group and the side: 0 is the lower group measured from bit 0, 1 the upper
     * group from bit 0, 2 the lower group from bit 5, and 3 the upper group from bit 5. The result
     * is the largest depth whose mask holds no set bit. Example: with only bit 4 set and side 0,
     * mask 31 hits and mask 15 does not, so the result is 3. A set bit 0 gives 0.
     */
    public static final int wallDepth(int x, int y, int side)
    {
        short masks[];
        short bits;
        switch(side)
        {
        case 1:
            masks = cellMasksLow;
            bits = (short)(grid[y][x] >> 6);
            break;

        case 2:
            masks = cellMasksHigh;
            bits = grid[y][x];
            break;

        case 3:
            masks = cellMasksHigh;
            bits = (short)(grid[y][x] >> 6);
            break;

        default:
            masks = cellMasksLow;
            bits = grid[y][x];
            break;
        }
        // Tries the widest mask first, so the deepest free depth wins.
        for(int l = 3; l >= 0; l--)
        {
            if((bits & masks[l]) == 0)
            {
                return l + 1;
            }
        }

        return 0;
    }

    /**
     * Walls exist only on grid lines, so only edges aligned to a multiple of 256 are checked. A
     * rectangle aligned on neither axis never hits a wall here.
     */
    private static final boolean hasWallOnEdge(int x, int y, int width, int height, boolean skipEdges)
    {
        if((x & 0xff) == 0 && hasWallVertical(x, y, y + height, skipEdges))
        {
            return true;
        }
        return (y & 0xff) == 0 && hasWallHorizontal(y, x, x + width, skipEdges);
    }

    /**
     * Passable means inside the world and crossing no wall segment on an aligned edge.
     */
    public static final boolean isPassable(int x, int y, int width, int height)
    {
        if(inBounds(x, y, width, height) && !hasWallOnEdge(x, y, width, height, false))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Like isPassable, but the cell-edge segments 0 and 5 do not block.
     */
    public static final boolean isPassableIgnoringEdges(int x, int y, int width, int height)
    {
        if(inBounds(x, y, width, height) && !hasWallOnEdge(x, y, width, height, true))
        {
            return true;
        } else
        {
            return false;
        }
    }

    /**
     * Writes the level seed and then 168 shorts, row by row. load reads them back in the same
     * order, so the two must change together.
     */
    public static final  void        save(DataOutputStream dataoutputstream)
    {
        try
        {
            dataoutputstream.writeInt(levelSeed);
            for(int i = 0; i < 14; i++)
            {
                for(int j = 0; j < 12; j++)
                {
                    dataoutputstream.writeShort(grid[i][j]);
                }

            }

        }
        catch(Throwable throwable)
        {
            throw GameUtil.<RuntimeException>rethrow(throwable);
        }
    }

    public static final  void        load(DataInputStream datainputstream)
    {
        try
        {
            levelSeed = datainputstream.readInt();
            for(int i = 0; i < 14; i++)
            {
                for(int j = 0; j < 12; j++)
                {
                    grid[i][j] = datainputstream.readShort();
                }

            }

        }
        catch(Throwable throwable)
        {
            throw GameUtil.<RuntimeException>rethrow(throwable);
        }
    }

    private static final int FONT_SMALLSEL = 3;
    private static final int FONT_GAMEOVER = 1;
    /**
     * Centred on its baseline at (60, 19) in the title font.
     */
    public static final void drawTitle(Graphics g, String s)
    {
        getFont(FONT_GAMEOVER).drawString(g, s, 60, 19, 65);
    }

    // Etykieta na zaokrąglonym czarnym tle
    private static final void drawLabel(Graphics g, String s, int x, int y, int flags) {
        // Draws s in a black rounded box. A right anchor keeps a 5-pixel margin from x, a left
        // anchor moves the box 5 pixels right, and a bottom anchor lifts it 2 extra pixels.
        MultiTapFont font = (MultiTapFont) getFont(FONT_SMALLSEL);
        int width = font.stringWidth(s) + 4;
        int height = font.getBaseline() - font.getHeight() + 2;
        if ((flags & Graphics.RIGHT) != 0) {
            x -= width;
            x -= 5;
        } else if ((flags & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else {
            x += 5;
        }
        if ((flags & Graphics.BOTTOM) != 0) {
            y -= height;
            y -= 2;
        } else if ((flags & Graphics.VCENTER) != 0) {
            y -= height / 2;
        }
        g.setColor(0);
        g.fillRoundRect(x, y, width, height, 2, 2);
        // The text is centred on the box using anchor 3 (HCENTER | VCENTER).
        font.drawString(g, s, (2 * x + width) / 2, (2 * y + height) / 2, 3);
    }

    /**
     * TOP | LEFT.
     */
    private static final int ANCHOR_TOP_LEFT = 20;
    private static final int R_MAIN_TITLE = 0;
    private static final int R_LOGO = 2;
    private static final int R_TITLE = 1;
    private static final int FONT_SMALL = 2;
    private static final int FONT_TEXT = 4;
    private static final int GAME_FIRE = 8;
    /**
     * Indices into the table built by initStrings.
     */
    private static final int STR_MAIN_MENU = 0;
    private static final int STR_SETTINGS = 8;
    private static final int STR_SCORE = 13;
    private static final int STR_WELL_DONE = 22;
    private static final int STR_ENTER_NICK = 23;
    private static final int STR_CREDITS = 33;
    private static final int STR_INFO0 = 31;
    private static final int STR_INFO1 = 32;
    private static final int STR_BACK = 37;
    private static final int STR_NO = 46;
    private static final int OPTION_VIBRA = 7;
    /**
     * Bits in pendingInput, consumed by tickMenu.
     */
    private static final int PENDING_DOWN = 0x1;
    private static final int PENDING_UP = 0x2;
    private static final int PENDING_ACTION = 0x4;
    /**
     * The values cursorDirection returns.
     */
    private static final int DIR_UP = 0x1;
    private static final int DIR_DOWN = 0x2;
    private static final int DIR_NONE = 0;
    private static final int STR_EXIT = 7;
    private static final int OPTION_EXIT = 5;
    private static final int OPTION_ABOUT = 4;
    private static final int STR_ABOUT = 30;
    private static final int STR_ABOUT_ITEM = 6;
    private static final int OPTION_HELP = 3;
    private static final int STR_HELP = 34;
    private static final int STR_HELP_ITEM = 5;
    private static final int STR_HELP_TEXT = 35;
    private static final int HELP_VIEW_Y = 0x1d;
    private static final int STR_MORE = 44;
    private static final int OPTION_CONTINUE = 0;
    private static final int STR_CONTINUE = 1;
    private static final int OPTION_NEW_GAME = 1;
    private static final int STR_NEW = 2;
    private static final int OPTION_HISCORES = 2;
    private static final int STR_HISCORES = 3;
    private static final int STR_CLEAR = 39;
    private static final int STR_ACCEPT = 40;
    private static final int STR_SELECT = 36;
    private static final int STR_START = 41;
    private static final int STR_RESUME = 42;
    private static final int STR_MENU = 43;
    private static final int CMD_SELECT = 0;
    private static final int CMD_BACK = 1;
    private static final int OPTION_SOUND = 6;
    private static final int OPTION_STATE_ON = 11;
    private static final int STR_SOUND = 9;
    private static final int OPTION_STATE_OFF = 12;
    private static final int MUSIC_MENU = 1;
    private static final int STR_VIBRA = 10;
    private static final int HELP_KEY_DOWN = 0x2;
    private static final int HELP_KEY_UP = 0x1;
    /**
     * Left and right anchors are mirrored across the 120-pixel width. Example: BACK at x 120 with
     * BOTTOM | RIGHT (40) becomes x 0 with BOTTOM | LEFT, which drawLabel moves to x 5, so it
     * shows at the bottom left.
     */
    public static final void drawText(Graphics g, String s, int x, int y, int flags) {
        // Konwersja alignment: LEFT<->RIGHT
        if ((flags & Graphics.RIGHT) != 0) {
            flags &= ~Graphics.RIGHT;
            flags |= Graphics.LEFT;
            x = 120 - x;
        } else if ((flags & Graphics.LEFT) != 0) {
            flags &= ~Graphics.LEFT;
            flags |= Graphics.RIGHT;
            x = 120 - x;
        }

        drawLabel(g, s, x, y, flags);
    }
    /**
     * The array index is the resource id used by readResource, getImage and the sprite and frame
     * loaders. A "file:n" path names entry n of a packed file.
     */
    private static final String[] resourcePaths = {
            "/b", "/c", "/d", "/e", "/f", "/g", "/h", "/i", "/j", "/k",
            "/l:4", "/l:5", "/l:0", "/l:1",
            "/m",
            "/l:2", "/l:3",
            "/n", "/o", "/p", "/q", "/r", "/s", "/t",
            "/u:10", "/u:0", "/u:1", "/u:2", "/u:3", "/u:4",
            "/u:5", "/u:6", "/u:7", "/u:8", "/u:9"
    };
    /**
     * Paired by dig's j: mask A clears segments of the current cell and mask B the matching ones
     * of the next cell. For j from 1 to 4 the pair covers six consecutive segments; for j = 0 it
     * covers the four interior ones.
     */
    private static final short[] wallMaskA = {30, 62, 60, 56, 48};
    private static final short[] wallMaskB = {0, 1, 3, 7, 15};
    private static final short[] cellMasksLow = {3, 7, 15, 31};
    private static final short[] cellMasksHigh = {48, 56, 60, 62};
    /**
     * The platform calls this at start and again on every resume; launch tells the two apart.
     */
    public void startApp() {
        launch();
    }
    /**
     * Registers this MIDlet with ScreenManager before startApp can run.
     */
    public GameUtil ()
    {
        ScreenManager.midlet = this;
    }

    private static String   strings[];
    /**
     * Also fixes the high-score record layout: eight int and UTF pairs.
     */
    private static final int     MAX_HIGHSCORES = 8;
    private static final int    highScores[] = new int[MAX_HIGHSCORES];
    private static final String    highScoreNames[] = new String[MAX_HIGHSCORES];
    private static int pendingScore;
    private static String pendingName;
    private static boolean pendingScoreSet;
    private static boolean soundOn = true;
    private static boolean vibraOn = true;
    /**
     * Rows per sprite strip, indexed by id - 3. The -1 entries at 3, 5 and 6 are filled in by
     * createFont.
     */
    public static final int frameCounts[] = {
        25, 10, 12, -1, -1, -1, -1, -1
    };
    /**
     * Frame-index sequences. drawOptions plays entries 0 and 2 indexed by shipAnimTick modulo
     * their length.
     */
    public static final int animSequences[][] = {
        {
            4, 5
        }, {
            1, 0
        }, {
            6, 7
        }, {
            2, 3
        }
    };
    public static final int singleFrames[][] = {
        {
            4
        }, {
            1
        }, {
            6
        }, {
            2
        }
    };
    public static final int hitFrames[] = {
        7, 8, 9
    };
    public static final int stepPairsA[][] = {
        {
            0, 2
        }, {
            1, 0
        }, {
            1, 3
        }, {
            2, 3
        }
    };
    public static final int stepPairsB[][] = {
        {
            0, 2
        }, {
            1, 0
        }, {
            1, 3
        }, {
            2, 3
        }
    };
    public static final int altPairs[][] = {
        {
            3, 2
        }, {
            1, 0
        }, {
            1, 0
        }, {
            2, 3
        }
    };
    public static final int launchFrames[] = {
        6, 7, 6, 7
    };
    public static final int fireFrames[] = {
        7, 7
    };
    public static final int idleFrames[] = {
        6
    };
    public static final int fallFrames[] = {
        6
    };
    public static final int inflateFrames[] = {
        3, 4, 5, 6
    };
    public static final int flashFrames[] = {
        7, 7, 7, 7
    };
    public static final int landingFrames[] = {
        8, 8, 10, 11, 12
    };
    public static final int waveFrames[] = {
        14, 14, 13, 13, 15, 15, 13, 13
    };
    public static final int sparkFrames[] = {
        16, 16, 17, 17, 18, 18, 19, 19, 20, 20, 19, 19, 18, 18, 17, 17
    };
    public static final int alarmFrames[] = {
        21, 22, 21, 22, 21, 22
    };
    public static final int introFrames[] = {
        23, 24
    };
    public static final int aimFrames[] = {
        1, 2, 3, 4
    };
    private static Image images[];
    private static TextFont fonts[];
    /**
     * One frame set for each resource id from 17 to 20.
     */
    private static final Image frameImages[][] = new Image[4][];
    private static final short frameBounds[][] = new short[4][];
    /**
     * Seven slots for sprite ids 3 to 9.
     */
    private static final Image spriteImages[] = new Image[7];
    private static final int spriteWidths[] = new int[7];
    private static final int spriteHeights[] = new int[7];
    private static String creditLines[];
    /**
     * In 1/256 of a credit line.
     */
    private static int creditScroll;
    private static int selectedIndex;
    private static int subState;
    private static String helpLines[];
    /**
     * helpMaxScroll and helpScroll are pixel values shifted left by 8.
     */
    private static int helpMaxScroll;
    private static int helpScroll;
    /**
     * HELP_KEY_UP and HELP_KEY_DOWN bits for keys currently held.
     */
    private static int helpKeys;
    private static int animTick;
    private static int shipAnimTick;
    private static int menuMode = 0;
    /**
     * The target row. It can leave the option range because optionAt wraps it.
     */
    private static int cursorRow;
    /**
     * The animated position in 8.8 rows, sliding toward cursorRow << 8.
     */
    private static int cursorPos;
    private static boolean continueAvailable = false;
    /**
     * PENDING_ bits queued between menu ticks.
     */
    private static transient int pendingInput;
    /**
     * Reseeded with the level number by generateLevel.
     */
    private static final Random random = new Random();
    private static int levelSeed;
    /**
     * grid[row][column], 14 rows by 12 columns, each cell holding twelve wall-segment bits.
     */
    private static final short grid[][] = new short[14][12];
    private boolean             started;

    /**
     * The order matters: instance first, strings before the default high-score names, the image
     * and font arrays before any resource use, and GameCore.initGame before loadGame overwrites
     * its state. The cursor is set only after loading, once isPlaying is known.
     */
    public void boot()
    {
        instance = this;
        initStrings();
        allocateImages();
        loadSettings();
        loadHighScores();
        initCache();
        GameCore.initGame();
        loadGame();
        setCursorIndex(isPlaying() ? 0 : 1);
        showMainMenu();
    }

    /**
     * boot runs only on the first call.
     */
    public void launch()
    {
        if(!started)
        {
            started = true;
            boot();
        }
        // The first call creates and starts the canvas. Later calls, after a pause, show it again
        // and resume it.
        if(gameCanvas == null)
        {
            gameCanvas = new GameCanvas();
            ScreenManager.show(Display.getDisplay(this), gameCanvas);
            gameCanvas.start();
            return;
        }
        ScreenManager.show(Display.getDisplay(this), gameCanvas);
        gameCanvas.resume();
    }

    /**
     * The canvas is paused before saving, and the save happens on every pause.
     */
    public final void pauseApp()
    {
        if(gameCanvas != null)
        {
            gameCanvas.pause();
        }
        saveGame();
    }

    // Rzuca wyjątek dalej bez deklarowania go w sygnaturze
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so any Throwable, checked or not, is thrown
        // without callers declaring it. The RuntimeException return type only lets callers write
        // throw rethrow(t); the method never returns normally.
        throw (T) thrown;
    }

}
