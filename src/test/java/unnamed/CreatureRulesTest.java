/*
 * Calls Creature's methods directly to check its damage, death, possession and attack-chain rules.
 * Each test first makes sure a game is running, through Phone.game() or by taking that game's
 * hero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CreatureRulesTest {
    /**
     * Builds a creature of the given kind with equal health and maximum, and puts it in state 6. A
     * creature left in its first state takes no damage, as the asleep case below shows.
     */
    static Creature standing(int kind, int health) {
        Creature c = new Creature((byte) kind);
        c.maxHealth = c.health = (short) health;
        c.setState((byte) 6);
        return c;
    }

    @Test
    public void damageFallsBetweenTheAtdBoundsAndZeroHealthKills() {
        Phone.game();
        int lo = GameData.minDamage[0][3], hi = GameData.maxDamage[0][3];
        Creature tiejia = standing(3, 30000);
        int least = Integer.MAX_VALUE, most = 0;
        // Three hundred hits from attacker kind 0 let the damage reach both ends of the range
        // minDamage[0][3] to maxDamage[0][3]. With 30000 health the creature survives them all and
        // stays in state 6.
        for (int hit = 0; hit < 300; hit++) {
            int before = tiejia.health;
            tiejia.applyDamage((byte) 0, true, 1);
            least = Math.min(least, before - tiejia.health);
            most = Math.max(most, before - tiejia.health);
        }
        assertEquals(lo, least);
        assertEquals(hi, most);
        assertEquals(6, tiejia.state);
        // With health equal to the least possible damage lo, the next hit brings it to zero or
        // below, which must switch the state to 5.
        tiejia.health = (short) lo;
        tiejia.applyDamage((byte) 0, true, 1);
        assertEquals("dying", 5, tiejia.state);
        int dead = tiejia.health;
        tiejia.applyDamage((byte) 0, true, 1);
        assertEquals("no damage while dying", dead, tiejia.health);

        // Arguments false and 10 must scale one hit by ten, so the loss lies between 10 × lo and
        // 10 × hi. With lo 4 and hi 9, that is 40 to 90.
        Creature skilled = standing(3, 30000);
        skilled.applyDamage((byte) 0, false, 10);
        assertTrue(30000 - skilled.health >= 10 * lo && 30000 - skilled.health <= 10 * hi);
        assertEquals("turned to the hit's side", 1, skilled.moveFlags);
        Creature asleep = new Creature((byte) 3);
        asleep.health = 50;
        asleep.applyDamage((byte) 0, true, 1);
        assertEquals("inactive", 50, asleep.health);
    }

    @Test
    public void aPossessedHeroDiesInHisOwnBody() {
        GameScreen g = Phone.game();
        Creature hero = g.units[0];
        // evolve with 1 makes the hero kind 1, and a fatal hit must put him back to kind 0 in
        // state 5.
        hero.evolve((byte) 1, g.stage);
        hero.health = 1;
        hero.applyDamage((byte) 1, true, 1);
        assertEquals(0, hero.kind);
        assertEquals(5, hero.state);
    }

    /**
     * Starts an attack (state 2) with the given combo length and steps update() until the state
     * leaves 2, keeping the highest getAttackTier seen. The 200-tick bound only stops a loop that
     * never ends. A length of 4 must give tier 1 alone.
     */
    static int lastTier(int count) {
        Creature hero = standing(0, 100);
        hero.setState((byte) 2);
        hero.setComboLength((byte) count);
        int tier = 0;
        for (int tick = 0; tick < 200 && hero.state == 2; tick++) {
            tier = Math.max(tier, hero.getAttackTier());
            hero.update();
        }
        assertEquals(6, hero.state);
        return tier;
    }

    @Test
    public void theHerosAttackChainsUpToThreeTiers() {
        Phone.game();
        assertEquals(1, lastTier(1));
        assertEquals(2, lastTier(2));
        assertEquals(3, lastTier(3));
        assertEquals("no fourth tier", 1, lastTier(4));
    }
}
