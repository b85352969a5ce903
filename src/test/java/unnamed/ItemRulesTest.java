/*
 * Checks the heal from items that fallen enemies leave. Variant -1 is the small item, which slot 2
 * already holds, and -2 is the large one. The test sets those variants on slots 1 and 3 before any
 * unit falls.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ItemRulesTest {
    /** Fells the unit, finishes its soul, then strikes the item it leaves with the hero at heroHealth. */
    static int healed(GameScreen g, int i, int heroHealth) {
        // Two strikes: the first fells the unit into state 9 or 10, and the second finishes its
        // soul (state 10). The item counts as lying once variant turns positive and the hero can
        // act again.
        Creature unit = g.units[i];
        Creature hero = g.units[0];
        Phone.wake(g, i);
        unit.health = 1;
        Phone.strike(g, unit, () -> unit.state == 9 || unit.state == 10);
        Phone.strike(g, unit, () -> unit.state == 10);
        Phone.waitFor("the item", () -> unit.variant > 0 && (hero.state == 6 || hero.state == 1));
        assertEquals("an item lies", 1, GameData.itemsOnGround);
        Phone.reach(g, unit);
        hero.health = (short) heroHealth;
        // Health is read between the key's press and release, so the heal is seen before the game
        // can change it further.
        Phone.canvas.keyPressed(Phone.KEY_5);
        int health = hero.health;
        Phone.canvas.keyReleased(Phone.KEY_5);
        assertEquals("used", 0, unit.variant);
        assertEquals(0, GameData.itemsOnGround);
        return health;
    }

    @Test
    public void theSmallItemHealsAThirdUpToTheMaximumAndTheLargeOneFully() {
        GameScreen g = Phone.newGame();
        int max = g.units[0].maxHealth;
        assertEquals("1.cd gives the lvmao the small item", -1, g.units[2].variant);
        // Example: with max 300, the small item must raise 1 health to 1 + 300 / 3 = 101, while
        // the large one restores 300.
        g.units[1].variant = -1;
        g.units[3].variant = -2;
        // in slot order, so that no lower slot is in reach when an item is struck
        assertEquals(1 + max / 3, healed(g, 1, 1));
        assertEquals(max, healed(g, 2, max - 1));
        assertEquals(max, healed(g, 3, 1));
    }
}
