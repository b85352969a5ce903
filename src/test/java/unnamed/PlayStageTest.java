/*
 * Plays stage 1's first wave. Waking unit 1 must scroll the view and bring it to strike the hero.
 * The hero's strikes then hurt it, show a move effect, fell it into its soul state 9 and finish it
 * so its slot empties. The score must then be the two killScores entries of row 1. Clearing the
 * rest and walking right must reach turn 2, whose units array holds waveSizes[1] enemies plus the
 * hero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayStageTest {
    @Test
    public void enemiesWalkUpAndStrikeTheHeroFellsThemAndWalksOnToTheNextWave() {
        GameScreen g = Phone.newGame();
        Creature hero = g.units[0];
        Creature deng = Phone.wake(g, 1);
        assertTrue("the view scrolls", g.scrollOffset > 0);
        Phone.waitFor("a strike on the hero", () -> hero.health < hero.maxHealth);

        Phone.strike(g, deng, () -> deng.health < deng.maxHealth);
        assertNotNull("hit effect", g.moveEffect);
        Phone.strike(g, deng, () -> deng.state == 5 || deng.state == 9);
        Phone.waitFor("the soul", () -> deng.state == 9);
        Phone.strike(g, deng, () -> g.units[1] != deng);
        assertEquals(GameData.killScores[1][0] + GameData.killScores[1][1], GameData.score);

        Phone.clearWave(g);
        Phone.hold(Phone.RIGHT, () -> g.turn == 2);
        Phone.playing(g);
        assertEquals(1, g.stage);
        assertEquals(GameData.waveSizes[1] + 1, g.units.length);
    }
}
