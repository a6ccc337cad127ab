/*
 * Checks the level 1 rocks. The rock at (4, 4) holds while the digger is under it, then falls once
 * the digger leaves and crushes it. The rock at (7, 5) crushes two enemies in its path, scoring 10
 * and then 20.
 */
package unnamed;

import org.junit.jupiter.api.Test;

class RockTest extends Play {
    @Test void aRockFallsWhenUndugAndCrushes() throws Throwable {
        Phone.run(RockTest.class, "rocks");
    }

    /**
     * A rock is matched by exact position. Once it moves it no longer matches, so this is called
     * before it falls.
     */
    static Sequencer rockAt(int x, int y) {
        for (int i = 0; i < GameCore.sprites.length; i++) {
            Actor actor = GameCore.sprites[i];
            if (actor instanceof Sequencer && actor.posX == x && actor.posY == y) {
                return (Sequencer) actor;
            }
        }
        throw new AssertionError("no rock there");
    }

    static void rocks() {
        newGame();
        // Level 1 has a rock at cell (4, 4) over the digger's first tunnel, and one at (7, 5).
        Sequencer rock = rockAt(4 * 256, 4 * 256);
        // Four ticks left reach column 4, and four up reach row 5, right under the rock.
        hold(LEFT, 4);
        hold(UP, 4);
        tick(4);
        same(4 * 256, rock.posY, "a rock stays while the digger is under it");
        // Four ticks down bring the digger back to row 6, still beneath the rock's column, so the
        // falling rock reaches it.
        hold(DOWN, 4);
        tick(12);
        expect(rock.posY > 4 * 256, "the rock falls once the digger leaves the cell under it");
        tick(4);
        same(2, GameCore.getLives(), "the rock crushed the digger");
        // After the loss the digger returns from (5, 6), as StageTest shows.
        tick(2);
        same(4, GameCore.getState(), "the digger is back in play");

        rock = rockAt(7 * 256, 5 * 256);
        // From (5, 6), right to column 7 under the second rock, then back left. The loop waits up
        // to 10 ticks for the rock to start falling.
        hold(RIGHT, 8);
        hold(LEFT, 4);
        for (int i = 0; i < 10 && rock.posY == 5 * 256; i++) {
            tick(1);
        }
        // two enemies in the rock's way
        Player first = enemies()[0];
        Player second = enemies()[1];
        // Both enemies sit in (7, 6), directly under the falling rock, for the next tick.
        first.posX = second.posX = 7 * 256;
        first.posY = second.posY = 6 * 256;
        int score = GameCore.getScore();
        tick(1);
        expect(!onField(first) && !onField(second), "both enemies are crushed");
        same(score + 10 + 20, GameCore.getScore(), "the second enemy under the same rock scores double");
        draw();
    }
}
