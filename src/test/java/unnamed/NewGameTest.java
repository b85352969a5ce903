/*
 * Pages through the new game's story with KEY_5. pageIndex is a line index that each press
 * advances by linesPerPage. The press after the last page must start stage 1 in its banner state
 * 0, with the hero in kind 0 at full health from healthTable.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void storyPagesLeadIntoStageOneWithItsBanner() {
        GameScene scene = Phone.choose(0);
        Phone.waitFor("the story", () -> scene.state == 6);
        // The page count rounds up: pageCount 10 with linesPerPage 4 gives (10 + 3) / 4 = 3 pages,
        // so two presses turn pages and the third starts the game.
        int pages = (scene.pageCount + scene.linesPerPage - 1) / scene.linesPerPage;
        for (int page = 1; page < pages; page++) {
            Phone.press(Phone.KEY_5);
            assertEquals(page * scene.linesPerPage, scene.pageIndex);
            assertEquals(6, scene.state);
        }
        Phone.press(Phone.KEY_5);
        Phone.waitFor("the stage", () -> Phone.canvas.gameScreen != null);
        GameScreen g = Phone.canvas.gameScreen;
        assertEquals(0, g.state); // the banner with the stage's name
        assertEquals(1, g.stage);
        Phone.playing(g);
        assertEquals(0, g.units[0].kind);
        assertEquals(GameData.healthTable[0][0], g.units[0].health);
    }
}
