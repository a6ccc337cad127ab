/*
 * Opens About from the menu, compares two drawn frames 20 ticks apart to see the credits move, and
 * checks that BACK returns to the menu (screen 1).
 */
package unnamed;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class AboutTest extends Play {
    @Test void creditsScrollAndBackLeaves() throws Throwable {
        Phone.run(AboutTest.class, "about");
    }

    static void about() {
        press(LEFT_SOFT);
        choose(3);
        same(5, GameUtil.instance.getScreen(), "About");
        int[] before = draw();
        tick(20);
        expect(!Arrays.equals(before, draw()), "the credits scroll");
        press(LEFT_SOFT);
        same(1, GameUtil.instance.getScreen(), "BACK returns to the menu");
    }
}
