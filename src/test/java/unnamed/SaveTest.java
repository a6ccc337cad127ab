/*
 * Plays, pauses into the menu and resumes, then digs on and presses RIGHT_SOFT. After a restart in
 * a fresh MIDlet, CONTINUE from the title must bring back the score, the digger's y, the enemy
 * count and the dug tunnel, and play must carry on.
 */
package unnamed;

import org.junit.jupiter.api.Test;

class SaveTest extends Play {
    @Test void pauseContinuesAndANewStartRestoresTheGame() throws Throwable {
        Object saved = Phone.run(SaveTest.class, "pause");
        Phone.restart();
        Phone.run(SaveTest.class, "restore", saved);
    }

    static int[] pause() {
        newGame();
        // Eight ticks down dig rows 7 and 8, a point each.
        hold(DOWN, 8);
        press(LEFT_SOFT);
        same(1, GameUtil.instance.getScreen(), "a soft key in play opens the menu");
        draw();
        press(RIGHT_SOFT);
        same(2, GameUtil.instance.getScreen(), "the first row, Continue, resumes");
        same(4, GameCore.getState(), "play");
        hold(DOWN, 4);
        // Four more ticks dig row 9, giving 3.
        same(3, GameCore.getScore(), "score");
        press(RIGHT_SOFT);
        return new int[] {GameCore.getScore(), GameCore.player.posY, enemies().length};
    }

    static void restore(int[] saved) {
        same(0, GameUtil.instance.getScreen(), "a new start shows the title");
        press(LEFT_SOFT);
        // On the title, LEFT_SOFT opens the menu and RIGHT_SOFT picks its first row, Continue.
        press(RIGHT_SOFT);
        same(2, GameUtil.instance.getScreen(), "the menu offers Continue first");
        same(saved[0], GameCore.getScore(), "score");
        same(saved[1], GameCore.player.posY, "the digger's place");
        same(saved[2], enemies().length, "enemies");
        expect(GameUtil.isCellOpen(5, 9), "the tunnel dug before");
        draw();
        hold(DOWN, 4);
        // Four ticks dig row 10, one more point.
        same(saved[0] + 1, GameCore.getScore(), "the game goes on");
    }
}
