/*
 * Digs four cells down from the start, scoring a point per new cell and none when walking back
 * through the tunnel. It then pumps the first enemy until it pops for 5 points.
 */
package unnamed;

import org.junit.jupiter.api.Test;

class PlayTest extends Play {
    @Test void diggingScoresAndThePumpPopsAnEnemy() throws Throwable {
        Phone.run(PlayTest.class, "play");
    }

    static void play() {
        newGame();
        // Sixteen ticks at 64 each move 1024, taking y from 6 * 256 to 10 * 256.
        hold(DOWN, 16);
        same(10 * 256, GameCore.player.posY, "four cells down");
        same(4, GameCore.getScore(), "a point for each cell dug");
        expect(GameUtil.isCellOpen(5, 10), "the cell is dug");
        hold(UP, 8);
        same(4, GameCore.getScore(), "no points in a dug tunnel");

        same(5, pop(enemy()), "points for popping an enemy of kind 0");
        draw();
    }
}
