/*
 * With one rage slot, STAR must spend it and damage the awake unit 1 by at least ten times
 * minDamage[0][1]. Slot 3, not yet on screen, keeps full health. With rage 0, a second STAR must
 * leave the hero standing in state 6.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SkillTest {
    @Test
    public void starSpendsARageSlotAndStrikesEveryActiveEnemyTenfold() {
        GameScreen g = Phone.newGame();
        Creature deng = Phone.wake(g, 1);
        Creature asleep = g.units[3];
        Phone.waitFor("the hero at rest", () -> g.units[0].state == 6);
        assertEquals(1, g.rage);

        Phone.press(Phone.STAR);
        assertEquals(0, g.rage);
        Phone.waitFor("the blast", () -> g.hitEffect != null);
        assertTrue(deng.maxHealth - deng.health >= 10 * GameData.minDamage[0][1]);
        assertEquals("an enemy not yet on screen", asleep.maxHealth, asleep.health);

        Phone.waitFor("the hero at rest", () -> g.units[0].state == 6);
        Phone.press(Phone.STAR);
        assertEquals(0, g.rage);
        assertEquals("no slot left", 6, g.units[0].state);
    }
}
