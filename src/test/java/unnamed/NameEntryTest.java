/*
 * Loses a game holding 650 points and types the name on the name screen (6). It then checks that
 * the table keeps the name and score, both in this MIDlet and in a fresh one started after
 * restart.
 */
package unnamed;

import org.junit.jupiter.api.Test;

class NameEntryTest extends Play {
    @Test void aHighScoreAsksForANameAndTheTableKeepsIt() throws Throwable {
        Phone.run(NameEntryTest.class, "enterName");
        Phone.restart();
        Phone.run(NameEntryTest.class, "kept");
    }

    static void enterName() {
        newGame();
        // The defaults run 700 at index 3 and 600 at index 4, so 650 goes in at index 4.
        GameCore.addScore(650);
        for (int i = 0; i < 3; i++) {
            loseDigger();
            tick(2);
        }
        // After the third loss, 13 ticks reach the game over state that waits for a key, as
        // StageTest shows.
        tick(13);
        press(FIRE);
        same(6, GameUtil.instance.getScreen(), "a score for the table asks for a name");
        // Key 50 twice gives B, and 13 ticks commit it. Key 51 types D, and 52 commits D and
        // starts G. RIGHT_SOFT clears that G, and LEFT_SOFT accepts.
        press(50);
        press(50);
        draw();
        tick(13);
        press(51);
        press(52);
        press(RIGHT_SOFT);
        press(LEFT_SOFT);
        same(3, GameUtil.instance.getScreen(), "ACCEPT shows the table");
        kept();
        press(LEFT_SOFT);
        same(0, GameUtil.instance.getScreen(), "BACK goes to the title");
    }

    static void kept() {
        expect("BD".equals(GameUtil.getHighScoreName(4)), "B, then D; CLEAR dropped the G");
        same(650, GameUtil.getHighScore(4), "the score");
        same(600, GameUtil.getHighScore(5), "the scores below move down");
    }
}
