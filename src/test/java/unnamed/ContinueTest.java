/*
 * Checks that menu item 1 resumes a game from the record saveProgress writes. A first continue
 * with no save gives stage 1, 3 lives, rage 1 and score 0. The test then changes those values,
 * saves them through reflection, and leaves through the in-game menu. Continuing again must bring
 * the changed values back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class ContinueTest {
    /**
     * The wait for a GameScreen other than before keeps the second call from returning the screen
     * of the game just left.
     */
    static GameScreen continueGame(GameScreen before) {
        GameScene scene = Phone.choose(1);
        Phone.waitFor("the loading bar", () -> scene.loadProgress > 50);
        Phone.waitFor("the game", () -> Phone.canvas.gameScreen != null && Phone.canvas.gameScreen != before);
        return Phone.playing(Phone.canvas.gameScreen);
    }

    @Test
    public void continueStartsFromTheSavedStageLivesRageAndScore() throws Exception {
        GameScreen g = continueGame(null);
        assertEquals("no save: stage 1", 1, g.stage);
        assertEquals(3, g.lives);
        assertEquals(1, g.rage);
        assertEquals(0, GameData.score);

        g.stage = 3;
        g.lives = 1;
        g.rage = 2;
        GameData.score = 4321;
        Method save = GameScreen.class.getDeclaredMethod("saveProgress");
        save.setAccessible(true);
        save.invoke(g);
        // These presses open the in-game menu and pick its return to the title, as InGameMenuTest
        // does with the menu's cursor.
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.title();

        GameScreen resumed = continueGame(g);
        assertEquals(3, resumed.stage);
        assertEquals(1, resumed.lives);
        assertEquals(2, resumed.rage);
        assertEquals(4321, GameData.score);
        // For the saved stage 3, the hero's maximum health must come from row 2 of healthTable.
        assertTrue(resumed.units[0].maxHealth == GameData.healthTable[2][0]);
    }
}
