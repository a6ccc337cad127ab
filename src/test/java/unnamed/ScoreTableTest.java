/*
 * Fills the high-score table through the pending-score calls and checks its ordering rules,
 * starting from the default scores of 1000 down to 300.
 */
package unnamed;

import org.junit.jupiter.api.Test;

class ScoreTableTest extends Play {
    @Test void scoresGoInHighestFirstAndTheLastDrops() throws Throwable {
        Phone.run(ScoreTableTest.class, "table");
    }

    static void add(int score, String name) {
        GameUtil.setPendingScore(score, true);
        GameUtil.setPendingName(name);
        GameUtil.commitPendingScore();
    }

    static void table() {
        // A score that would not enter gives -1. 300 only ties the last place, while 301 takes
        // index 7.
        same(-1, GameUtil.findRank(300), "a tie with the last place");
        same(7, GameUtil.findRank(301), "just above the last place");
        add(1000, "TIE");
        // 1000 ties first place, so TIE goes in at index 1 under ROCKY. 900 moves to index 2, and
        // 300 falls off, leaving 400 last.
        expect("ROCKY".equals(GameUtil.getHighScoreName(0)) && "TIE".equals(GameUtil.getHighScoreName(1)), "a tie goes below");
        same(900, GameUtil.getHighScore(2), "the rest move down");
        same(400, GameUtil.getHighScore(7), "the last one drops");
        add(5000, "TOP");
        same(5000, GameUtil.getHighScore(0), "first");
        same(1000, GameUtil.getHighScore(1), "second");
        same(500, GameUtil.getHighScore(7), "last");
        // Committing again with no new pending score changes nothing.
        GameUtil.commitPendingScore();
        same(1000, GameUtil.getHighScore(2), "a pending score goes in once");
        add(200, "LOW");
        same(500, GameUtil.getHighScore(7), "a score under the table stays out");
    }
}
