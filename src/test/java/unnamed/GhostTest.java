/*
 * Ticks a new game until an enemy takes on the ghost frames and checks the ghost's own hit offset.
 * It then waits until the enemy leaves those frames and checks that its full enemy hit box is
 * back.
 */
package unnamed;

import org.junit.jupiter.api.Test;

class GhostTest extends Play {
    @Test void aGhostBackOnTheGridHasItsOwnHitBoxAgain() throws Throwable {
        Phone.run(GhostTest.class, "ghost");
    }

    static void ghost() {
        newGame();
        Player ghost = null;
        // Up to 200 ticks. If several enemies match in one tick, the inner loop keeps the last one
        // in slot order.
        for (int i = 0; i < 200 && ghost == null; i++) {
            tick(1);
            Player[] enemies = enemies();
            for (int k = 0; k < enemies.length; k++) {
                // The frames are compared by reference, so an enemy counts as a ghost only while
                // it uses the alarmFrames array itself.
                if (enemies[k].frames == GameUtil.alarmFrames) {
                    ghost = enemies[k];
                }
            }
        }
        expect(ghost != null, "an enemy turns into a ghost");
        same(18, ghost.hitOffsetX, "the ghost's hit box");
        // it snaps back onto the grid, or is reset when it catches the digger
        for (int i = 0; i < 600 && ghost.frames == GameUtil.alarmFrames; i++) {
            // This loop is capped at 600 ticks.
            tick(1);
        }
        expect(ghost.frames != GameUtil.alarmFrames, "the ghost is an enemy again");
        same(36, ghost.hitOffsetX, "hit box x");
        same(36, ghost.hitOffsetY, "hit box y");
        same(182, ghost.hitWidth, "hit box width");
        same(182, ghost.hitHeight, "hit box height");
    }
}
