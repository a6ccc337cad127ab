/*
 * Clears level 1 by removing three enemies and popping the fourth, then checks stage clear (5),
 * the level 2 intro and play. It then loses all three lives: the digger returns to (5, 6), the
 * third loss brings game over (7, then 8), and FIRE returns to the title.
 */
package unnamed;

import org.junit.jupiter.api.Test;

class StageTest extends Play {
    @Test void stagesClearAndTheGameEnds() throws Throwable {
        Phone.run(StageTest.class, "stages");
    }

    static void stages() {
        newGame();
        // Within 61 ticks of play an enemy turns into a ghost: three are taken off as the game does.
        for (int i = 0; i < 3; i++) {
            // Going through onEnemyDefeated counts each enemy as the game would.
            GameCore.onEnemyDefeated(enemy());
        }
        same(4, GameCore.getState(), "play goes on while an enemy is left");
        pop(enemy());
        same(5, GameCore.getState(), "the last enemy clears the stage");
        draw();
        // Thirty-seven ticks of stage clear reach level 2's intro, and 25 more reach play.
        tick(37);
        same(2, GameCore.getLevel(), "the next level");
        same(2, GameCore.getState(), "its intro");
        tick(25);
        same(4, GameCore.getState(), "play");

        loseDigger();
        tick(2);
        same(4, GameCore.getState(), "play again");
        same(5 * 256, GameCore.player.posX, "the digger is back at its start");
        same(6 * 256, GameCore.player.posY, "the digger is back at its start");
        loseDigger();
        tick(2);
        loseDigger();
        // The third loss is checked without extra ticks, while the state is still 7.
        same(7, GameCore.getState(), "game over");
        tick(13);
        same(8, GameCore.getState(), "game over, waiting for a key");
        draw();
        press(FIRE);
        same(0, GameUtil.instance.getScreen(), "a score under the table's leads to the title");
    }
}
