/*
 * Checks the level grid, whose positions are in 1/256 of a cell, so 5 * 256 is column 5. It covers
 * carved and solid cells and walls dug a quarter at a time. It checks edges that block enemies but
 * not rocks. It also checks that generating the same level number twice gives the same layout.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class GridTest extends Play {
    @Test void carvingDiggingAndWallsOnCellEdges() throws Throwable {
        Phone.run(GridTest.class, "grid");
    }

    @Test void aLevelRepeatsForTheSameNumber() throws Throwable {
        Phone.run(GridTest.class, "repeat");
    }

    /**
     * A game starts only when the screen is not 2, the play screen. This lets grid() and the three
     * layout calls in repeat() share one running game and only regenerate the level.
     */
    static void level(int number) {
        if (GameUtil.instance.getScreen() != 2) {
            newGame();
        }
        GameUtil.generateLevel(number);
    }

    static void grid() {
        level(1);
        // every level opens row 6 from column 4 to 6
        expect(GameUtil.isCellOpen(4, 6) && GameUtil.isCellOpen(6, 6) && GameUtil.isCellOpen(3, 0), "carved");
        expect(GameUtil.isSolidCell(3, 6) && GameUtil.isSolidCell(7, 6) && GameUtil.isSolidCell(5, 7), "solid around");
        // The last argument picks the side of the cell. These checks read 0 as north, 1 as west
        // and 3 as east. A depth of 0 is a full wall and 4 is no wall.
        same(0, GameUtil.wallDepth(4, 6, 1), "the run keeps its west end");
        same(4, GameUtil.wallDepth(5, 6, 1), "no wall between carved cells");
        same(0, GameUtil.wallDepth(6, 6, 3), "the run keeps its east end");

        // Digging returns true only when it opens a cell. A second dig at the same place returns
        // false.
        expect(GameUtil.dig(5 * 256, 7 * 256), "digging a solid cell opens it");
        expect(GameUtil.isCellOpen(5, 7) && !GameUtil.dig(5 * 256, 7 * 256), "only once");
        // the edge between (5, 6) and (5, 7) still stands
        expect(!GameUtil.isPassable(5 * 256, 6 * 256 + 64, 256, 256), "an enemy can't pass the edge");
        // At y 6 * 256 + 64, a 256-high body spans rows 6 and 7. It therefore crosses the standing
        // edge between (5, 6) and (5, 7).
        expect(GameUtil.isPassableIgnoringEdges(5 * 256, 6 * 256 + 64, 256, 256), "a rock ignores edges");
        // This dig opens no cell and returns false, yet it takes down the edge. The next line then
        // finds the place passable.
        expect(!GameUtil.dig(5 * 256, 6 * 256 + 64), "nothing new opens");
        expect(GameUtil.isPassable(5 * 256, 6 * 256 + 64, 256, 256), "the digger passing takes the edge down");

        // At y 7 * 256 + 64 the body reaches a quarter into row 8, so one quarter of (5, 8) is dug
        // from the north. At 7 * 256 + 192 it reaches three quarters.
        GameUtil.dig(5 * 256, 7 * 256 + 64);
        same(1, GameUtil.wallDepth(5, 8, 0), "a quarter dug from the north");
        GameUtil.dig(5 * 256, 7 * 256 + 192);
        same(3, GameUtil.wallDepth(5, 8, 0), "three quarters");
        expect(!GameUtil.isCellOpen(5, 8), "not open yet");
        expect(GameUtil.dig(5 * 256, 8 * 256), "open");
        // This position lies between grid lines on both axes. Nothing is dug there, and (5, 9)
        // stays solid.
        expect(!GameUtil.dig(5 * 256 + 64, 9 * 256 + 64) && GameUtil.isSolidCell(5, 9), "off the grid on both axes nothing is dug");
    }

    /**
     * Serialises the grid through save(). It then writes the kind and place of each non-null
     * actor, so two level layouts compare as byte arrays.
     */
    static byte[] layout(int number) throws Exception {
        level(number);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        GameUtil.save(out);
        for (int i = 0; i < GameCore.sprites.length; i++) {
            Actor actor = GameCore.sprites[i];
            // Enemies are reset before their places are written, so each recorded place is the one
            // reset gives.
            if (actor instanceof Player) {
                ((Player) actor).reset();
            }
            if (actor != null) {
                out.writeInt(actor.getKind());
                out.writeInt(actor.posX);
                out.writeInt(actor.posY);
            }
        }
        return bytes.toByteArray();
    }

    static void repeat() throws Exception {
        byte[] third = layout(3);
        // Level 3 is built twice around level 2. Equal bytes show the layout depends on the number
        // and not on what was built before.
        expect(!Arrays.equals(third, layout(2)), "another level, another layout");
        expect(Arrays.equals(third, layout(3)), "the same level, the same layout");
    }
}
