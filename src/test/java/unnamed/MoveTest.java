/*
 * Steers the digger from its start, (1280, 1536), which is cell (5, 6). Each held tick moves it
 * 64, and each check below pins one rule of movement on the grid.
 */
package unnamed;

import org.junit.jupiter.api.Test;

class MoveTest extends Play {
    @Test void theDiggerMovesOnTheGrid() throws Throwable {
        Phone.run(MoveTest.class, "moves");
    }

    static void at(int x, int y, String what) {
        same(x, GameCore.player.posX, what);
        same(y, GameCore.player.posY, what);
    }

    static void moves() {
        newGame();
        at(1280, 1536, "start");
        hold(LEFT, 2);
        at(1152, 1536, "left");
        hold(DOWN, 1);
        // At 1152, half a cell off column 4, DOWN keeps the digger moving left by 64 rather than
        // turning.
        at(1088, 1536, "off a grid line, down first finishes the move left");
        hold(DOWN, 1);
        at(1024, 1536, "up to the line and no further");
        hold(UP, 4);
        at(1024, 1280, "up");
        // the rock at (4, 4) holds the digger back
        hold(UP, 2);
        // Row 5 (1280) lies right under the rock. Two more ticks up leave the digger there, still
        // facing up as direction 0.
        at(1024, 1280, "under the rock");
        same(0, GameCore.player.direction, "it still faces up");
        // Sixteen ticks reach x 0 from 1024, and the two extra ticks show it stops at the edge.
        hold(LEFT, 18);
        at(0, 1280, "the map's left edge");
    }
}
