/*
 * Pauses the MIDlet through MicroEmulator's MIDletAccess while DOWN is held on the title. The
 * canvas must clear the held key, stop the sound and paint a white box around the resume hint.
 * startApp alone must leave the game paused, and only the right soft key must bring the music
 * back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class PauseTest {
    @Test
    public void pauseReleasesTheKeyStopsTheSoundAndTheRightSoftKeyResumes() throws Exception {
        MainCanvas canvas = Phone.start();
        Phone.title();
        SoundManager sound = SoundManager.getInstance();
        Phone.waitFor("the title music", () -> sound.currentIndex == 0);
        canvas.keyPressed(Phone.DOWN);

        MIDletAccess phone = MIDletBridge.getMIDletAccess(Phone.midlet);
        phone.pauseApp();
        assertTrue(canvas.paused);
        assertEquals("the held key", 0, canvas.keyCode);
        assertEquals("the sound", -1, sound.currentIndex);
        // The hint is centred on the 176-pixel width, so the box's left border lies 2 pixels left
        // of where the text starts, on row 104.
        int border = Phone.pixel((176 - MainCanvas.hintFont.stringWidth("按右软键继续")) / 2 - 2, 104);
        assertEquals("the resume hint's box", 0xffffff, border);

        phone.startApp();
        Phone.sleep(1000);
        assertEquals("still paused", -1, sound.currentIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the game going on", () -> sound.currentIndex == 0);
    }
}
