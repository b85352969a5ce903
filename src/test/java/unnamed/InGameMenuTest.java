/*
 * Walks the in-game menu the left soft key opens. FIRE on its first item closes it. DOWN then FIRE
 * opens the help form, and backing out of that form leaves the menu open. UP then FIRE from there
 * must bring back the title screen in state 4.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InGameMenuTest {
    @Test
    public void leftSoftKeyMenuContinuesShowsHelpAndReturnsToTheTitle() {
        GameScreen g = Phone.newGame();
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(g.menuOpen);
        Phone.press(Phone.FIRE);
        assertFalse("继续游戏", g.menuOpen);

        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the help form", () -> Phone.current() instanceof ReturnForm);
        Phone.back((ReturnForm) Phone.current());
        assertTrue(g.menuOpen);

        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the title", () -> Phone.canvas.gameScreen == null && Phone.canvas.menuScreen != null
                && Phone.canvas.menuScreen.state == 4);
    }
}
