/*
 * Opens High Scores and counts the pixels in rows 30 to 129 that differ from the background
 * colour. More than 500 means the table was written.
 */
package unnamed;

import org.junit.jupiter.api.Test;

class ScoresTest extends Play {
    @Test void theTableShowsAndBackLeaves() throws Throwable {
        Phone.run(ScoresTest.class, "scores");
    }

    static void scores() {
        press(LEFT_SOFT);
        choose(1);
        same(3, GameUtil.instance.getScreen(), "High Scores");
        int[] pixels = draw();
        int written = 0;
        for (int i = 30 * 120; i < 130 * 120; i++) {
            // Alpha is masked off before the comparison.
            if ((pixels[i] & 0xffffff) != 0x466e5a) {
                written++;
            }
        }
        expect(written > 500, "the table is written over the background");
        press(LEFT_SOFT);
        same(1, GameUtil.instance.getScreen(), "BACK returns to the menu");
    }
}
