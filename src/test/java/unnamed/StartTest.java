/*
 * Boots to the title (screen 0) and checks a background pixel and the default table: scores from
 * 1000 down to 300 in steps of 100, with ROCKY first and DIGGA last.
 */
package unnamed;

import org.junit.jupiter.api.Test;

class StartTest extends Play {
    @Test void bootsToTheTitleWithTheDefaultScores() throws Throwable {
        Phone.run(StartTest.class, "boot");
    }

    static void boot() {
        same(0, GameUtil.instance.getScreen(), "screen");
        // Pixel (60, 80) is at 80 * 120 + 60 in a 120-wide frame.
        same(0x284678, draw()[80 * 120 + 60] & 0xffffff, "title background");
        for (int i = 0; i < 8; i++) {
            same(1000 - 100 * i, GameUtil.getHighScore(i), "default score");
        }
        expect("ROCKY".equals(GameUtil.getHighScoreName(0)) && "DIGGA".equals(GameUtil.getHighScoreName(7)), "default names");
    }
}
