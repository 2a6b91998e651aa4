/*
 * Sets the trick challenge mode on the MIDlet's canvas, chooses a level, calls startRun, changes
 * at most one field, then runs the private checkGoals through reflection. goalsMet becomes one "+"
 * or "-" per goal, so each case states exactly which goals one feat meets and that it meets no
 * others. Further tests cover the score thresholds, the no-crash goal and the star-key restart
 * after the last level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The trick challenge's goal checks per level, and the restart from the last level. */
public class RacingScreenGoalsTest {
    private RacingScreen game;
    private boolean[] goals;

    @Before
    public void startMidlet() throws Exception {
        game = (RacingScreen) Phone.get(new Phone().midlet, "gameCanvas");
        // Mode 2 is the trick challenge, the second entry of the mode list plus one.
        Phone.set(game, "gameMode", 2);
    }

    private void check(int level, String field, Object value) throws Exception {
        Phone.set(game, "level", level);
        // The field is set after startRun prepares the level, and goalsMet is fetched after
        // startRun as well, in case startRun replaces the array.
        game.startRun();
        goals = (boolean[]) Phone.get(game, "goalsMet");
        if (field != null) {
            Phone.set(game, field, value);
        }
        Method check = RacingScreen.class.getDeclaredMethod("checkGoals");
        check.setAccessible(true);
        check.invoke(game);
    }

    private String met() {
        String s = "";
        for (boolean goal : goals) {
            s += goal ? "+" : "-";
        }
        return s;
    }

    @Test
    public void eachLevelGoalIsMetByItsOwnFeat() throws Exception {
        // Each row holds a level, a field, its value and the expected marks. Level 5 shows "++---"
        // because goal 1 there is the no-crash goal, which stays met until a crash.
        Object[][] feats = {
            {1, "trickCount", 10, "+----"}, {1, "grindDone", true, "--+--"}, {1, "boostPadHit", true, "---+-"},
            {2, "grabGoalState", 3, "+----"}, {2, "boxReached", true, "-+---"}, {2, "starCount", 1, "--+--"},
            {3, "bestCombo", 3, "+----"}, {3, "starCount", 2, "-+---"}, {3, "railSwitched", true, "--+--"},
            {4, "bestCombo", 8, "+----"}, {4, "starCount", 3, "-+---"}, {4, "railToBoxDone", true, "--+--"},
            {5, "bestCombo", 10, "++---"}, {6, "longFlipState", 2, "+----"}, {6, "bestCombo", 12, "-+---"},
            {7, "flipSpinState", 3, "+----"}, {7, "boxToRailDone", true, "-+---"},
            {8, "spinGrabState", 3, "+----"}, {8, "railSwitched", true, "-+---"},
            {9, "grabStreakDone", true, "+----"}, {9, "railFlipDone", true, "-+---"},
            {10, "boxSpinDone", true, "+----"}, {10, "bestCombo", 15, "-+---"},
        };
        for (Object[] feat : feats) {
            check((Integer) feat[0], (String) feat[1], feat[2]);
            assertEquals("level " + feat[0] + " " + feat[1], feat[3], met());
        }
        // A combo of 2 on level 3, one below the 3 that meets goal 0, must meet nothing.
        check(3, "bestCombo", 2);
        assertEquals("-----", met());
    }

    @Test
    public void scoreGoalsNeedMoreThanTheirPoints() throws Exception {
        int[] points = {2000, 4000, 5000, 6000, 8000, 9000, 10000, 12000, 13000, 15000};
        // points[i] is the threshold for level i + 1, and goal[i] is the index of that level's
        // score goal. The score is stored shifted left 8, so exactly 2000 << 8 = 512,000 fails on
        // level 1 and 512,001 passes.
        int[] goal = {4, 3, 3, 3, 2, 2, 2, 2, 2, 2};
        for (int level = 1; level <= 10; level++) {
            check(level, "score", points[level - 1] << 8);
            assertFalse("level " + level, goals[goal[level - 1]]);
            check(level, "score", (points[level - 1] << 8) + 1);
            assertTrue("level " + level, goals[goal[level - 1]]);
        }
    }

    @Test
    public void aCrashLosesTheNoCrashGoalOfLevelFive() throws Exception {
        check(5, null, null);
        assertTrue(goals[1]);
        // A crash must clear the no-crash goal without starting goalLostTimer, and it leaves
        // goalsComplete(3) false.
        check(5, "crashed", true);
        assertFalse(goals[1]);
        assertEquals(0, Phone.get(game, "goalLostTimer"));
        assertFalse(game.goalsComplete(3));
    }

    @Test
    public void starRestartsFromLevelOneAfterTheLastLevel() throws Exception {
        check(11, null, null);
        assertTrue(goals[0]);
        Phone.set(game, "screenState", 1);
        // Key 5 on level 11 leaves the level unchanged. Key 42, the star key, while the game is
        // frozen restarts from level 1.
        game.onKeyPressed(Phone.NUM5, 0);
        assertEquals(11, Phone.get(game, "level"));
        Phone.set(game, "screenState", 1);
        Phone.set(game, "frozen", true);
        game.onKeyPressed(42, 0);
        assertEquals(1, Phone.get(game, "level"));
    }
}
