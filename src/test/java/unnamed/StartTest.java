/*
 * Follows the boot sequence. Menu states 1 and 3 are logo screens, state 4 is the title with music
 * index 0, and state 5 is the menu. On the menu, a white border appears at pixel (2, 200). The
 * cursor over seven items wraps both ways. RIGHT_SOFT closes the menu back to the title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void logosThenTitleWithMusicThenMenuWithWrappingCursor() {
        MainCanvas canvas = Phone.start();
        GameScene scene = canvas.menuScreen;
        Phone.waitFor("logo 1", () -> scene.state == 1);
        Phone.waitFor("logo 3", () -> scene.state == 3);
        Phone.title();
        Phone.waitFor("the title music", () -> SoundManager.getInstance().currentIndex == 0);
        // (2, 200) lies on the left edge of the menu box's white border
        assertNotEquals("no menu box on the title", 0xffffff, Phone.pixel(2, 200));

        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the menu", () -> scene.state == 5);
        assertEquals("the menu box", 0xffffff, Phone.pixel(2, 200));
        // UP from item 0 wraps to item 6, and DOWN from item 6 back to 0.
        Phone.press(Phone.UP);
        assertEquals(6, scene.selectedIndex);
        Phone.press(Phone.DOWN);
        assertEquals(0, scene.selectedIndex);
        // 56 and 50 are the ASCII codes of number keys 8 and 2, which must move the cursor like
        // DOWN and UP.
        Phone.press(56);
        assertEquals(1, scene.selectedIndex);
        Phone.press(50);
        assertEquals(0, scene.selectedIndex);

        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(4, scene.state);
    }
}
