/*
 * Menu item 2 opens the sound setting. FIRE turns sound off and LEFT_SOFT turns it on, each
 * writing a boolean to the Tongling_opt store at once. The test checks SoundManager's paused flag
 * and that record after each key. A new MainCanvas, built after instance is set to null, must read
 * the off setting back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SoundSettingTest {
    /**
     * Reads the first byte of the record the enumeration yields first as a boolean; true goes with
     * paused, that is sound off.
     */
    static boolean stored() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("Tongling_opt", false);
        byte[] record = rs.getRecord(rs.enumerateRecords(null, null, true).nextRecordId());
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record)).readBoolean();
    }

    @Test
    public void soundOffIsSavedKeepsTheGameSilentAndIsReadAtTheNextStart() throws Exception {
        Phone.title();
        SoundManager sound = SoundManager.getInstance();
        Phone.waitFor("the title music", () -> sound.currentIndex == 0);
        GameScene scene = Phone.choose(2);
        Phone.waitFor("the sound setting", () -> scene.pendingChoice == 2);

        Phone.press(Phone.FIRE);
        assertTrue(sound.paused);
        assertTrue(stored());
        Phone.sleep(1500);
        assertEquals("nothing plays", -1, sound.currentIndex);

        Phone.press(Phone.LEFT_SOFT);
        assertFalse(sound.paused);
        assertFalse(stored());
        Phone.waitFor("the title music again", () -> sound.currentIndex == 0);
        // FIRE turns sound off again before leaving, so the new start below has off to read back.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(5, scene.state);

        SoundManager.instance = null;
        new MainCanvas(Phone.midlet);
        assertTrue("read back at the next start", SoundManager.getInstance().paused);
    }
}
