/*
 * Drops the rock at (7, 5) and defeats two enemies, checking that an item appears only after the
 * second defeat. It then moves the digger onto the item for its points. Items of kinds 1 and 2,
 * placed on the digger, speed its steps and add a life.
 */
package unnamed;

import org.junit.jupiter.api.Test;

class ItemTest extends Play {
    @Test void everyThirdDefeatPlacesAnItemThatHelpsTheDigger() throws Throwable {
        Phone.run(ItemTest.class, "items");
    }

    static void items() {
        newGame();
        // dig under the rock at (7, 5) and step back: it falls and lands
        Actor rock = RockTest.rockAt(7 * 256, 5 * 256);
        // From the start at (5, 6), eight ticks right digs under the rock. Four ticks left step
        // back out from beneath it.
        hold(RIGHT, 8);
        hold(LEFT, 4);
        for (int i = 0; i < 20 && onField(rock); i++) {
            tick(1);
        }
        expect(!onField(rock), "the rock has landed");
        GameCore.onEnemyDefeated(enemy());
        expect(itemOnField() == null, "no item after two");
        GameCore.onEnemyDefeated(enemy());
        Actor item = itemOnField();
        expect(item != null, "an item after the landed rock and two enemies");
        draw();

        PlayerShip digger = GameCore.player;
        // The item gives 20 points. One more point comes when the cell under the item is still
        // solid, since stepping there digs it. posX >> 8 gives the column.
        int points = GameCore.getScore() + 20 + (GameUtil.isCellOpen(item.posX >> 8, item.posY >> 8) ? 0 : 1);
        digger.posX = item.posX;
        digger.posY = item.posY;
        tick(1);
        same(points, GameCore.getScore(), "the level 1 item gives 20 points");
        expect(!onField(item), "the item is taken");

        // back in the first tunnel, where nothing is in the way
        digger.posX = 5 * 256;
        digger.posY = 6 * 256;
        // An item placed on the digger is taken on the next tick.
        GameCore.placeSprite(new TimedEffect(1), digger.posX, digger.posY);
        tick(1);
        hold(RIGHT, 1);
        // A step is 64 without the item, as MoveTest shows, and 85 with it.
        same(5 * 256 + 85, digger.posX, "a speed item makes each step 85 instead of 64");

        int lives = GameCore.getLives();
        GameCore.placeSprite(new TimedEffect(2), digger.posX, digger.posY);
        tick(1);
        same(lives + 1, GameCore.getLives(), "the third kind of item gives a life");
    }
}
