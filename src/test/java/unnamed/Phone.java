/*
 * Holds the helpers all tests share. start launches the MIDlet once per JVM and keeps it and its
 * canvas in static fields, so each test goes on from whatever screen the previous one left. The
 * other helpers steer the game by calling the canvas's key methods directly. They poll game fields
 * every 20 ms until a condition holds, and fail the test after 30 seconds. title, choose, story,
 * newGame and game build on one another, each reusing the screen already showing where it can.
 */
package unnamed;

import static org.junit.Assert.fail;

import Engine.MyMidlet;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MyMidlet in MicroEmulator's headless mode with in-memory record stores, one MIDlet a
 * test JVM, and plays it through the phone's keys.
 */
final class Phone {
    /**
     * The soft and direction keys take negative codes. The number keys take their ASCII
     * characters: 48 is '0', 53 '5', 42 '*' and 35 '#'.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5;
    static final int KEY_0 = 48, KEY_1 = 49, KEY_5 = 53, STAR = 42, POUND = 35;

    /**
     * Both are set only by the first start call and are never cleared.
     */
    static MyMidlet midlet;
    static MainCanvas canvas;

    static MainCanvas start() {
        if (midlet == null) {
            // MyMidlet is launched headless with record stores kept in memory. The poll below
            // reads the MIDlet only once it is current and its canvas is set.
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Engine.MyMidlet"});
            waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() instanceof MyMidlet
                    && ((MyMidlet) MIDletBridge.getCurrentMIDlet()).canvas != null);
            midlet = (MyMidlet) MIDletBridge.getCurrentMIDlet();
            canvas = midlet.canvas;
        }
        return canvas;
    }

    /** The title with its opening finished. */
    static GameScene title() {
        start();
        waitFor("the title", () -> canvas.menuScreen != null && canvas.menuScreen.state == 4
                && canvas.menuScreen.titlePhase == 4);
        return canvas.menuScreen;
    }

    /** Opens the main menu and picks item index (0 新游戏 .. 6 退出游戏). */
    static GameScene choose(int index) {
        start();
        // An open menu (state 5) is reused. Otherwise title() waits for the finished title, and
        // LEFT_SOFT opens the menu from there. The cursor is taken to be on item 0, so index DOWN
        // presses reach the chosen item.
        GameScene scene = canvas.menuScreen != null && canvas.menuScreen.state == 5 ? canvas.menuScreen : title();
        if (scene.state == 4) {
            press(LEFT_SOFT);
            waitFor("the menu", () -> scene.state == 5);
        }
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(FIRE);
        return scene;
    }

    /** New game: the story paged through, then the game on stage 1's banner. */
    static GameScreen story() {
        // The wait also passes when a game already exists. KEY_5 is then pressed until a
        // GameScreen appears, paging through the story.
        GameScene scene = choose(0);
        waitFor("the story", () -> scene.state == 6 || canvas.gameScreen != null);
        while (canvas.gameScreen == null) {
            press(KEY_5);
        }
        return canvas.gameScreen;
    }

    /** New game, with stage 1's first wave on the field. */
    static GameScreen newGame() {
        return playing(story());
    }

    /** The game under way, or a new one. */
    static GameScreen game() {
        // An existing GameScreen is returned as it stands, whatever its state.
        start();
        return canvas.gameScreen != null ? canvas.gameScreen : newGame();
    }

    static GameScreen playing(GameScreen g) {
        // A wave counts as on the field once the state is 1 and the last slot of units holds a
        // creature.
        waitFor("the wave", () -> g.state == 1 && g.units != null && g.units[g.units.length - 1] != null);
        return g;
    }

    /** Walks right until the unit is on screen and awake. */
    static Creature wake(GameScreen g, int i) {
        Creature unit = g.units[i];
        hold(RIGHT, () -> unit.state != 0);
        return unit;
    }

    /** Puts the hero in striking reach of the unit, facing right. */
    static void reach(GameScreen g, Creature unit) {
        // The hero is placed 12 pixels left of the unit at its height, and move flag 2 turns him.
        g.units[0].position.setPosition((short) (unit.position.x - 12), unit.position.y);
        g.units[0].setMoveFlags((byte) 2);
    }

    /** Strikes (5) the unit until done holds, keeping the hero in reach. */
    static void strike(GameScreen g, Creature unit, BooleanSupplier done) {
        act(g, unit, KEY_5, done);
    }

    /** Presses the key on the unit, whenever the hero stands or walks, until done holds. */
    static void act(GameScreen g, Creature unit, int key, BooleanSupplier done) {
        // The deadline is 30 seconds, after which the test fails, naming the key.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("key " + key + " did not finish its work");
            }
            // The hero is moved into reach again before each press, since units move. In any other
            // state the loop only sleeps 20 ms.
            if (g.units[0].state == 6 || g.units[0].state == 1) {
                reach(g, unit);
                press(key);
            } else {
                sleep(20);
            }
        }
    }

    /** Fells every enemy of the wave (lowered to 1 health first) and finishes each soul. */
    static void clearWave(GameScreen g) {
        for (int i = 1; i < g.units.length; i++) {
            Creature unit = g.units[i];
            // Empty slots and kind 6 are skipped. Kind 6 is the girl of the last stage, who is
            // never struck.
            if (unit == null || unit.kind == 6) {
                continue;
            }
            wake(g, i);
            unit.health = 1;
            int slot = i;
            // A finished unit may also leave its slot, so a slot that no longer holds it also ends
            // each strike.
            strike(g, unit, () -> unit.state == 9 || unit.state == 10 || g.units[slot] != unit);
            strike(g, unit, () -> unit.state == 10 || g.units[slot] != unit);
        }
    }

    /** Holds the key until done, pressing it again now and then, as a hit stops a walk. */
    static void hold(int key, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out holding key " + key);
            }
            canvas.keyPressed(key);
            // The key stays down for up to 15 × 20 = 300 ms per round, then is released and
            // pressed again.
            for (int i = 0; i < 15 && !done.getAsBoolean(); i++) {
                sleep(20);
            }
            canvas.keyReleased(key);
        }
    }

    static void press(int key) {
        canvas.keyPressed(key);
        // A press takes 180 ms in all: 120 ms held and 60 ms after the release.
        sleep(120);
        canvas.keyReleased(key);
        sleep(60);
    }

    static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** Chooses the form's 返回 command, as the phone does. */
    static void back(ReturnForm form) {
        // The command handler is called directly with the form's back command. The wait then lasts
        // until the canvas is shown and running again.
        form.commandAction(form.backCommand, form);
        waitFor("the canvas", () -> current() == canvas && canvas.running);
    }

    /** The RGB of one pixel of the canvas as it paints now. */
    static int pixel(int x, int y) {
        // The canvas paints into an off-screen 176×208 image, so the frame is read without the
        // display.
        Image shot = Image.createImage(176, 208);
        canvas.paint(shot.getGraphics());
        int[] rgb = new int[1];
        shot.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The mask drops the alpha byte, so results compare with plain RGB values such as
        // 0xffffff.
        return rgb[0] & 0xffffff;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt is rethrown unchecked, so callers need not declare it.
            throw new RuntimeException(e);
        }
    }

    /**
     * Polls every 20 ms. After 30 seconds the test fails, naming what was awaited.
     */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            sleep(20);
        }
    }
}
