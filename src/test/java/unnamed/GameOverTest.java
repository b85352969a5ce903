/*
 * With no lives left, the hero is set to 1 health and enemy 1 is woken to strike him. The game
 * must reach state 3 with music index 1, then return to the title in state 4, where the score 777
 * set earlier heads topScores.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void theLastLifeLostEndsTheGameAndEntersTheScore() {
        GameScreen g = Phone.newGame();
        GameData.score = 777;
        g.lives = 0;
        Phone.wake(g, 1);
        g.units[0].health = 1;
        Phone.waitFor("游戏结束", () -> g.state == 3);
        assertEquals("game over music", 1, SoundManager.getInstance().currentIndex);

        Phone.waitFor("the title", () -> Phone.canvas.gameScreen == null && Phone.canvas.menuScreen != null
                && Phone.canvas.menuScreen.state == 4);
        assertEquals(777, GameData.topScores[0]);
    }
}
