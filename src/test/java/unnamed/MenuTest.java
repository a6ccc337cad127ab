/*
 * Drives the menu with keys. DOWN then SELECT reaches High Scores (screen 3), and UP then FIRE
 * starts a new game at level 1 with 3 lives. The state then runs from the zoom (1) through the
 * stage intro (2) to play (4).
 */
package unnamed;

import org.junit.jupiter.api.Test;

class MenuTest extends Play {
    @Test void menuMovesAndStartsANewGame() throws Throwable {
        Phone.run(MenuTest.class, "menu");
    }

    static void menu() {
        press(LEFT_SOFT);
        same(1, GameUtil.instance.getScreen(), "the left soft key opens the menu");
        draw();
        press(DOWN);
        // The cursor animates, and 8 ticks let it settle before the row is selected.
        tick(8);
        press(RIGHT_SOFT);
        same(3, GameUtil.instance.getScreen(), "the row below New Game is High Scores");
        press(LEFT_SOFT);
        press(UP);
        tick(8);
        press(FIRE);
        tick(1);
        same(2, GameUtil.instance.getScreen(), "New Game");
        same(1, GameCore.getLevel(), "level");
        same(3, GameCore.getLives(), "lives");
        same(1, GameCore.getState(), "the zoom");
        // After 25 ticks the zoom has become the intro, and 25 more reach play. Together these are
        // the 50 ticks newGame waits.
        tick(12);
        draw();
        tick(13);
        same(2, GameCore.getState(), "the stage intro");
        draw();
        tick(25);
        same(4, GameCore.getState(), "play");
        draw();
    }
}
