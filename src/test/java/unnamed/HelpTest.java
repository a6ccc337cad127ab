/*
 * Opens Help from the menu and checks that DOWN scrolls the drawn text and that UP restores the
 * identical frame. It then pages with SELECT until Help is left, and checks that BACK leaves too.
 */
package unnamed;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class HelpTest extends Play {
    @Test void helpScrollsPagesAndLeaves() throws Throwable {
        Phone.run(HelpTest.class, "help");
    }

    static void help() {
        press(LEFT_SOFT);
        choose(2);
        same(4, GameUtil.instance.getScreen(), "Help");
        int[] top = draw();
        hold(DOWN, 3);
        expect(!Arrays.equals(top, draw()), "down scrolls the text");
        hold(UP, 3);
        expect(Arrays.equals(top, draw()), "up scrolls it back");
        int pages = 0;
        // SELECT is pressed at most 20 times. Needing more than one press proves there are several
        // pages.
        while (GameUtil.instance.getScreen() == 4 && pages < 20) {
            press(RIGHT_SOFT);
            pages++;
        }
        expect(pages > 1, "SELECT pages on before it leaves");
        same(1, GameUtil.instance.getScreen(), "SELECT on the last page leaves");
        choose(0);
        press(LEFT_SOFT);
        same(1, GameUtil.instance.getScreen(), "BACK leaves");
    }
}
