/*
 * Exits a running game through the pause menu and checks that the MIDlet has ended. It then starts
 * a fresh MIDlet and checks that CONTINUE on the title brings back the score held at exit. The
 * exit step returns the old MIDlet and that score, so the second run can compare against them.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertNull;

import javax.microedition.midlet.MIDlet;

import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

class ExitTest extends Play {
    @Test void exitSavesAndEndsTheMIDlet() throws Throwable {
        Object[] exited = (Object[]) Phone.run(ExitTest.class, "exit");
        // A context of null for the old MIDlet means the emulator no longer runs it.
        assertNull(MIDletBridge.getMIDletContext((MIDlet) exited[0]), "the MIDlet has ended");
        Phone.restart();
        Phone.run(ExitTest.class, "continueAfterExit", exited[1]);
    }

    static Object[] exit() {
        newGame();
        hold(DOWN, 8);
        press(LEFT_SOFT);
        // Exit is the last row: one up from Continue
        press(UP);
        // The cursor animates, so these 8 ticks let it settle on the Exit row before RIGHT_SOFT
        // picks it.
        tick(8);
        // The score is read before the exit key, while the game still runs.
        Object[] exited = {GameUtil.instance, Integer.valueOf(GameCore.getScore())};
        press(RIGHT_SOFT);
        return exited;
    }

    static void continueAfterExit(Integer score) {
        press(RIGHT_SOFT);
        same(2, GameUtil.instance.getScreen(), "CONTINUE on the title goes back to the game");
        same(score.intValue(), GameCore.getScore(), "the saved score");
    }
}
