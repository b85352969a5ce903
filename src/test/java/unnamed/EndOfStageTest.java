/*
 * Plays stage 1's last wave through to the save prompt and checks both answers. Key 1 stores the
 * next stage's record in the Tongling store. Key 0 goes on to stage 3 and leaves that record as it
 * was. The expected bytes are built with DataOutputStream in the game's order: stage byte, lives
 * byte, rage byte, then score as an int.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class EndOfStageTest {
    @Test
    public void lastWaveClearedEndsTheStageAndOneSavesTheNext() throws Exception {
        GameScreen g = Phone.story();
        g.turn = 2; // straight to stage 1's last wave
        Phone.playing(g);
        Phone.clearWave(g);
        // After the wave is cleared, walking right must pass through states 2 and 6 before the
        // prompt (state 4), by which point stage already reads 2.
        Phone.hold(Phone.RIGHT, () -> g.state == 2);
        Phone.waitFor("第 1 关结束", () -> g.state == 6);
        Phone.waitFor("the save prompt", () -> g.state == 4);
        assertEquals(2, g.stage);

        Phone.press(Phone.KEY_1);
        Phone.waitFor("the next stage", () -> g.state == 0);
        g.turn = 2;
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(saved);
        out.writeByte(2);
        out.writeByte(g.lives);
        out.writeByte(g.rage);
        out.writeInt(GameData.score);
        RecordStore rs = RecordStore.openRecordStore("Tongling", false);
        // The record is read at the first id the store's enumeration yields.
        assertArrayEquals(saved.toByteArray(), rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId()));
        rs.closeRecordStore();
        Phone.playing(g);
        assertEquals(2, g.stage);

        Phone.clearWave(g);
        Phone.hold(Phone.RIGHT, () -> g.state == 4);
        // Key 0 must reach stage 3 without writing, so the record still equals the bytes saved at
        // stage 2.
        Phone.press(Phone.KEY_0);
        Phone.waitFor("stage 3", () -> g.state == 0);
        assertEquals(3, g.stage);
        rs = RecordStore.openRecordStore("Tongling", false);
        assertArrayEquals("0 skips the save", saved.toByteArray(),
                rs.getRecord(rs.enumerateRecords(null, null, false).nextRecordId()));
        rs.closeRecordStore();
    }
}
