/*
 * Stores 300 and 500, then clears the in-memory topScores and opens menu item 3. The ranking must
 * read the stored list back as 500, 300 and three zeros. RIGHT_SOFT then clears pendingChoice and
 * returns to the menu in state 5.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RankingTest {
    @Test
    public void rankingShowsTheStoredTopFive() {
        Phone.title();
        GameData.saveScore(300);
        GameData.saveScore(500);
        GameData.topScores = new int[5];

        GameScene scene = Phone.choose(3);
        Phone.waitFor("the ranking", () -> scene.pendingChoice == 3 && GameData.topScores[0] != 0);
        assertArrayEquals(new int[] {500, 300, 0, 0, 0}, GameData.topScores);

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(-1, scene.pendingChoice);
        assertEquals(5, scene.state);
    }
}
