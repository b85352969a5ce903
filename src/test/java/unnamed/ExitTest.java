/*
 * Once the title music plays, menu item 6 must end the MIDlet, which MicroEmulator shows by no
 * longer reporting it as current. currentIndex must then be -1, which the tests read as silence.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitStopsTheSoundAndEndsTheMidlet() {
        Phone.title();
        Phone.waitFor("the title music", () -> SoundManager.getInstance().currentIndex == 0);
        Phone.choose(6);
        Phone.waitFor("the MIDlet's end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
        assertEquals(-1, SoundManager.getInstance().currentIndex);
    }
}
