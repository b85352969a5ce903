/*
 * Checks POUND's possession rule on unit 1. At one more than a fifth of its maximum health nothing
 * happens. At a fifth the hero becomes kind 1, takes its x position and empties its slot. A second
 * POUND returns him to kind 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class PossessionTest {
    @Test
    public void poundTakesOverAnEnemyAtAFifthOfItsHealthAndTurnsBack() {
        GameScreen g = Phone.newGame();
        Creature hero = g.units[0];
        Creature deng = Phone.wake(g, 1);
        Phone.waitFor("the hero at rest", () -> hero.state == 6);

        // Integer division rounds the fifth down: with maxHealth 100, 21 health is refused and 20
        // accepted.
        deng.health = (short) (deng.maxHealth / 5 + 1);
        Phone.reach(g, deng);
        Phone.press(Phone.POUND);
        Phone.waitFor("the hero at rest", () -> hero.state == 6);
        assertEquals("above a fifth", 0, hero.kind);
        assertSame(deng, g.units[1]);

        deng.health = (short) (deng.maxHealth / 5);
        Phone.act(g, deng, Phone.POUND, () -> hero.kind == 1);
        Phone.waitFor("the possession", () -> g.units[1] == null);
        assertEquals(deng.position.x, hero.position.x);

        Phone.waitFor("the hero at rest", () -> hero.state == 6);
        Phone.press(Phone.POUND);
        Phone.waitFor("the hero's own body", () -> hero.kind == 0);
    }
}
