/*
 * Checks saveScore's top-five list and updateRage's kill counts. saveScore keeps the five best in
 * descending order and drops a score below the fifth. It also stores the list, so loadTopScores
 * restores it after the array is cleared.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

public class ScoreRulesTest {
    @Test
    public void saveScoreKeepsTheFiveBestInOrder() {
        Phone.start();
        for (int score : new int[] {50, 200, 100, 500, 300}) {
            GameData.saveScore(score);
        }
        assertArrayEquals(new int[] {500, 300, 200, 100, 50}, GameData.topScores);
        // 250 falls between 300 and 200, so it is inserted there and 50 drops off the end.
        GameData.saveScore(250);
        assertArrayEquals(new int[] {500, 300, 250, 200, 100}, GameData.topScores);
        GameData.saveScore(90);
        assertArrayEquals("below the lowest", new int[] {500, 300, 250, 200, 100}, GameData.topScores);
        GameData.topScores = new int[5];
        GameData.loadTopScores();
        assertArrayEquals(new int[] {500, 300, 250, 200, 100}, GameData.topScores);
    }

    @Test
    public void rageSlotsComeAfterFiveSevenTenAndFifteenKillsUpToFour() throws Exception {
        GameScreen g = Phone.newGame();
        // updateRage is called once per kill through reflection. Slots must come on the 5th kill,
        // then the 7th, 10th and 15th after each gain, so 5, 12, 22 and 37 kills in all. After 30
        // more kills rage stays at 4.
        Method kill = GameScreen.class.getDeclaredMethod("updateRage");
        kill.setAccessible(true);
        g.rage = 0;
        int[] kills = {5, 7, 10, 15};
        for (int slot = 0; slot < 4; slot++) {
            for (int k = 1; k < kills[slot]; k++) {
                kill.invoke(g);
            }
            assertEquals(slot, g.rage);
            kill.invoke(g);
            assertEquals(slot + 1, g.rage);
        }
        for (int k = 0; k < 30; k++) {
            kill.invoke(g);
        }
        assertEquals(4, g.rage);
    }
}
