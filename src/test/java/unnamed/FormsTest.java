/*
 * Opens menu items 4 and 5, each of which must show a ReturnForm with the given title, and backs
 * out through its command. The menu must be in state 5 again and move its cursor on DOWN. UP puts
 * the cursor back on item 0 for later tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormsTest {
    static void formReturnsToTheMenu(int item, String title) {
        GameScene scene = Phone.choose(item);
        Phone.waitFor("the form", () -> Phone.current() instanceof ReturnForm);
        ReturnForm form = (ReturnForm) Phone.current();
        assertEquals(title, form.getTitle());
        Phone.back(form);
        assertEquals(5, scene.state);
        Phone.press(Phone.DOWN);
        assertEquals("the menu takes keys again", 1, scene.selectedIndex);
        Phone.press(Phone.UP);
    }

    @Test
    public void helpFormReturnsToTheMenu() {
        formReturnsToTheMenu(4, "帮助");
    }

    @Test
    public void aboutFormReturnsToTheMenu() {
        formReturnsToTheMenu(5, "关于");
    }
}
