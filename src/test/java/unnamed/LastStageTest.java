/*
 * Plays a final encounter. enter(4, 3, 1, 5000) sets up a field whose slot 3 holds kind 5. The
 * hero possesses unit 1, fells that unit, is back in kind 0 and sees lvmao felled. In the next
 * turn he walks to the kind-6 unit, which must start music index 2. The game then ends in state 6,
 * the score heads topScores, and KEY_5 pages through the ending (state 7) to the title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LastStageTest {
    @Test
    public void theBossFellsAllAndTheGirlEndsTheGame() {
        GameScreen g = Phone.story();
        g.turn = 2;
        g.enter((byte) 4, (byte) 3, (byte) 1, 5000);
        Phone.playing(g);
        Creature hero = g.units[0];
        Creature lvmao = g.units[2];
        Creature boss = g.units[3];
        assertEquals(5, boss.kind);

        // possessed as deng, the hero fells the boss: the others fall and he turns back
        Creature deng = Phone.wake(g, 1);
        deng.health = (short) (deng.maxHealth / 5);
        // Unit 1 at a fifth of its maximum health lets POUND possess it, as PossessionTest checks.
        Phone.act(g, deng, Phone.POUND, () -> hero.kind == 1);
        Phone.wake(g, 3);
        Phone.wake(g, 2);
        boss.health = 1;
        // The strike loop ends once slot 3 no longer holds the boss.
        Phone.strike(g, boss, () -> g.units[3] != boss);
        assertEquals(0, hero.kind);
        Phone.waitFor("the others felled", () -> lvmao.state == 10);

        Phone.hold(Phone.RIGHT, () -> g.turn == 3);
        Phone.playing(g);
        Creature girl = g.units[1];
        assertEquals(6, girl.kind);
        // The hero is placed 40 pixels left of the girl, so a short walk right reaches her and
        // sets g.effect.
        hero.position.setPosition((short) (girl.position.x - 40), girl.position.y);
        Phone.hold(Phone.RIGHT, () -> g.effect != null);
        assertEquals("the hearts music", 2, SoundManager.getInstance().currentIndex);
        int score = GameData.score;

        Phone.waitFor("通关", () -> g.state == 6);
        Phone.waitFor("the ending", () -> Phone.canvas.menuScreen != null && Phone.canvas.menuScreen.state == 7);
        assertEquals(score, GameData.topScores[0]);
        GameScene scene = Phone.canvas.menuScreen;
        // Each KEY_5 press must advance the ending until the scene leaves state 7.
        while (scene.state == 7) {
            Phone.press(Phone.KEY_5);
        }
        Phone.waitFor("the title", () -> scene.state == 4);
    }
}
