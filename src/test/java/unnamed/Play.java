package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * What the tests' steps use inside the MIDlet: the phone's keys, the frame loop's tick, a drawn
 * frame and checks. Code loaded by MicroEmulator's class loader can hold no string + and no
 * lambdas, so messages are built with StringBuffer.
 */
class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -20, RIGHT_SOFT = -21;

    static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(GameUtil.instance).getCurrent();
    }

    static void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            GameUtil.instance.update();
        }
    }

    static void press(int key) {
        GameCanvas canvas = canvas();
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    /** Holds a key down for some ticks. */
    static void hold(int key, int ticks) {
        canvas().keyPressed(key);
        tick(ticks);
        canvas().keyReleased(key);
    }

    /** Paints the screen as the frame loop does and returns its pixels, 120 by 160. */
    static int[] draw() {
        Image image = Image.createImage(120, 160);
        canvas().paint(image.getGraphics());
        int[] pixels = new int[120 * 160];
        image.getRGB(pixels, 0, 120, 0, 0, 120, 160);
        return pixels;
    }

    /** Moves the menu's cursor down some rows, waits until it settles and selects that row. */
    static void choose(int rows) {
        for (int i = 0; i < rows; i++) {
            press(DOWN);
            tick(1);
        }
        tick(8 * rows);
        press(RIGHT_SOFT);
    }

    /** From the title: the menu, New Game, the zoom and the stage intro, into play. */
    static void newGame() {
        if (GameUtil.instance.getScreen() == 0) {
            press(LEFT_SOFT);
        }
        press(RIGHT_SOFT);
        tick(50);
        same(4, GameCore.getState(), "state after the intro");
    }

    static boolean onField(Actor actor) {
        for (int i = 0; i < GameCore.sprites.length; i++) {
            if (GameCore.sprites[i] == actor) {
                return true;
            }
        }
        return false;
    }

    /** The enemies on the field, in slot order. */
    static Player[] enemies() {
        Player[] found = new Player[GameCore.sprites.length];
        int count = 0;
        for (int i = 0; i < GameCore.sprites.length; i++) {
            if (GameCore.sprites[i] instanceof Player) {
                found[count++] = (Player) GameCore.sprites[i];
            }
        }
        Player[] enemies = new Player[count];
        System.arraycopy(found, 0, enemies, 0, count);
        return enemies;
    }

    static Player enemy() {
        return enemies()[0];
    }

    static Actor itemOnField() {
        for (int i = 0; i < GameCore.sprites.length; i++) {
            if (GameCore.sprites[i] instanceof TimedEffect) {
                return GameCore.sprites[i];
            }
        }
        return null;
    }

    /**
     * Puts the digger a cell above the enemy, facing it, and holds fire until it pops. Returns the
     * points scored while pumping.
     */
    static int pop(Player enemy) {
        GameCore.player.posX = enemy.posX;
        GameCore.player.posY = enemy.posY - 256;
        GameCore.player.direction = 2;
        tick(1);
        int score = GameCore.getScore();
        canvas().keyPressed(FIRE);
        for (int i = 0; i < 60 && onField(enemy); i++) {
            tick(1);
        }
        canvas().keyReleased(FIRE);
        expect(!onField(enemy), "the pumped enemy pops and leaves the field");
        return GameCore.getScore() - score;
    }

    /** Walks an enemy into the digger until a life is lost. */
    static void loseDigger() {
        int lives = GameCore.getLives();
        for (int i = 0; i < 100 && GameCore.getLives() == lives; i++) {
            enemy().posX = GameCore.player.posX;
            enemy().posY = GameCore.player.posY;
            tick(1);
        }
        same(lives - 1, GameCore.getLives(), "lives after the digger is caught");
    }

    static void expect(boolean ok, String what) {
        if (!ok) {
            throw new AssertionError(what);
        }
    }

    static void same(int expected, int actual, String what) {
        if (expected != actual) {
            throw new AssertionError(new StringBuffer(what).append(": expected ").append(expected)
                .append(", was ").append(actual).toString());
        }
    }
}
