/*
 * Standing at x 130 facing right must not end a wave while enemies stand. It must also not end it
 * after they are felled while lvmao's item still lies. Only holding RIGHT past that point advances
 * the turn. The hero must then stand at x 160 − 88 = 72.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WaveRulesTest {
    @Test
    public void aWaveEndsOnlyWhenAllAreDownAndTheHeroWalksOffTheRightEdge() {
        GameScreen g = Phone.newGame();
        Creature hero = g.units[0];
        hero.position.setPosition((short) 130, hero.position.y);
        hero.setMoveFlags((byte) 2);
        Phone.sleep(1000);
        assertEquals("enemies stand", 1, g.turn);

        Phone.clearWave(g);
        assertEquals("the lvmao's item lies", 1, GameData.itemsOnGround);
        hero.position.setPosition((short) 130, hero.position.y);
        hero.setMoveFlags((byte) 2);
        Phone.sleep(1000);
        assertEquals("an item lies: only the far edge ends the wave", 1, g.turn);
        Phone.hold(Phone.RIGHT, () -> g.turn == 2);
        assertEquals(160 - 88, hero.position.x);
    }
}
