/*
 * Plays game sounds through one shared instance that picks one of two back ends when it is built.
 * It uses MIDI files in a looping Player when the platform reports a MIDI protocol, and otherwise
 * short clips built from the embedded soundData bytes. play records the sound index and starts
 * that sound, and stop tears it down. setPaused blocks later play calls and stops the current
 * sound. currentIndex and paused are the state these calls share.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundManager {
    /**
     * Sampled-mode clips, one per soundData row; never built in MIDI mode.
     */
    public Sound[] sounds;
    /**
     * Current MIDI player; null when none is loaded or after a completed stop.
     */
    public Player player;
    /**
     * Index passed to the last play call, set back to -1 when a stop completes without error.
     */
    public byte currentIndex = (byte) -1;
    /**
     * While true, play does nothing.
     */
    public boolean paused;
    /**
     * After init at most one of these flags is true: finding a MIDI protocol turns sampled mode
     * off, and later load failures clear midiSupported.
     */
    public boolean midiSupported;
    public boolean sampledSupported;
    public static SoundManager instance = null;
    public static final byte[][] soundData = new byte[][]{{(byte) 2, (byte) 74, (byte) 58, (byte) 64, (byte) 4, (byte) 0, (byte) 11, (byte) 28, (byte) -126, (byte) 116, (byte) 73, (byte) -70, (byte) 0, (byte) 0}, new byte[]{(byte) 2, (byte) 74, (byte) 58, (byte) 64, (byte) 4, (byte) 0, (byte) 27, (byte) 28, (byte) -126, (byte) -12, (byte) 81, (byte) 90, (byte) -96, (byte) -68, (byte) 20, (byte) 86, (byte) -120, (byte) 47, (byte) 69, (byte) 21, (byte) -96, (byte) 0}, new byte[]{(byte) 2, (byte) 74, (byte) 58, (byte) 64, (byte) 4, (byte) 0, (byte) 23, (byte) 28, (byte) -93, (byte) 20, (byte) 65, (byte) -86, (byte) 40, (byte) -44, (byte) 16, (byte) 82, (byte) -119, (byte) 57, (byte) 0, (byte) 0}, new byte[]{(byte) 2, (byte) 74, (byte) 58, (byte) 64, (byte) 4, (byte) 0, (byte) 15, (byte) 28, (byte) -77, (byte) 84, (byte) 65, (byte) -86, (byte) 44, (byte) -51, (byte) 0, (byte) 0}, new byte[]{(byte) 2, (byte) 74, (byte) 58, (byte) 64, (byte) 4, (byte) 0, (byte) 83, (byte) 26, (byte) -125, (byte) 80, (byte) 33, (byte) 3, (byte) -112, (byte) 33, (byte) 4, (byte) -111, (byte) -127, (byte) 8, (byte) 19, (byte) -127, (byte) 8, (byte) 17, (byte) -127, (byte) 8, (byte) 32, (byte) -28, (byte) 8, (byte) 65, (byte) 36, (byte) 96, (byte) 66, (byte) 8, (byte) 57, (byte) 2, (byte) 16, (byte) 53, (byte) 2, (byte) 16, (byte) 57, (byte) 2, (byte) 16, (byte) 73, (byte) 24, (byte) 16, (byte) -127, (byte) 56, (byte) 16, (byte) -127, (byte) 24, (byte) 16, (byte) -126, (byte) 14, (byte) 64, (byte) -124, (byte) 18, (byte) 70, (byte) 4, (byte) 32, (byte) -125, (byte) -112, (byte) 0}, new byte[]{(byte) 2, (byte) 74, (byte) 58, (byte) 64, (byte) 4, (byte) 0, (byte) 83, (byte) 26, (byte) -125, (byte) 80, (byte) 33, (byte) 3, (byte) -112, (byte) 33, (byte) 4, (byte) -111, (byte) -127, (byte) 8, (byte) 19, (byte) -127, (byte) 8, (byte) 17, (byte) -127, (byte) 8, (byte) 32, (byte) -28, (byte) 8, (byte) 65, (byte) 36, (byte) 96, (byte) 66, (byte) 8, (byte) 57, (byte) 2, (byte) 16, (byte) 53, (byte) 2, (byte) 16, (byte) 57, (byte) 2, (byte) 16, (byte) 73, (byte) 24, (byte) 16, (byte) -127, (byte) 56, (byte) 16, (byte) -127, (byte) 24, (byte) 16, (byte) -126, (byte) 14, (byte) 64, (byte) -124, (byte) 18, (byte) 70, (byte) 4, (byte) 32, (byte) -125, (byte) -112, (byte) 0}, new byte[]{(byte) 2, (byte) 74, (byte) 58, (byte) 64, (byte) 4, (byte) 0, (byte) 83, (byte) 26, (byte) -125, (byte) 80, (byte) 33, (byte) 3, (byte) -112, (byte) 33, (byte) 4, (byte) -111, (byte) -127, (byte) 8, (byte) 19, (byte) -127, (byte) 8, (byte) 17, (byte) -127, (byte) 8, (byte) 32, (byte) -28, (byte) 8, (byte) 65, (byte) 36, (byte) 96, (byte) 66, (byte) 8, (byte) 57, (byte) 2, (byte) 16, (byte) 53, (byte) 2, (byte) 16, (byte) 57, (byte) 2, (byte) 16, (byte) 73, (byte) 24, (byte) 16, (byte) -127, (byte) 56, (byte) 16, (byte) -127, (byte) 24, (byte) 16, (byte) -126, (byte) 14, (byte) 64, (byte) -124, (byte) 18, (byte) 70, (byte) 4, (byte) 32, (byte) -125, (byte) -112, (byte) 0}};
    /**
     * One MIDI file per sound index; only indices 0 to 2 have a file, while soundData has more
     * rows.
     */
    public String[] midiPaths = new String[]{"/start.mid", "/over.mid", "/pass.mid"};

    /**
     * Reflects only the MIDI player, so it returns false in sampled mode and when no player
     * exists; runtime errors from the player also give false.
     */
    public final boolean isPlaying() {
        try {
            if (this.player == null) {
                return false;
            }
            if (this.player.getState() == Player.STARTED) {
                return true;
            }
            return false;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Creates the single instance on first use; the constructor runs init, so platform probing and
     * clip building happen at that point.
     */
    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public SoundManager() {
        this.midiSupported = false;
        this.paused = false;
        this.sampledSupported = true;
        init();
    }

    private void init() {
        try {
            // An exception while querying leaves MIDI off and sampled mode on.
            String[] protocols = Manager.getSupportedProtocols("audio/midi");
            if (protocols.length > 0) {
                this.midiSupported = true;
                this.sampledSupported = false;
            }
        } catch (Exception e) {
        }
        int i;
        if (this.sampledSupported) {
            // Drops any earlier clips before rebuilding the array.
            if (this.sounds != null) {
                for (i = 0; i < this.sounds.length; i++) {
                    this.sounds[i] = null;
                }
                this.sounds = null;
            }
            try {
                this.sounds = new Sound[soundData.length];
                for (i = 0; i < soundData.length; i++) {
                    // Any failure while building a clip switches sampled mode off, after which
                    // play and stop skip the clips.
                    this.sounds[i] = new Sound(soundData[i], 1);
                    if (this.sounds[i] != null) {
                        this.sounds[i].setGain(200);
                    }
                }
            } catch (Exception e2) {
                this.sampledSupported = false;
            }
        }
    }

    /**
     * Reads the MIDI file for the index with a single read into a fixed 719-byte buffer and wraps
     * it in a Player that loops without end. On any failure it clears player and midiSupported,
     * and because sampled mode is already off in MIDI mode, later play calls then make no sound.
     */
    private void loadPlayer(byte index) {
        try {
            InputStream is = getClass().getResourceAsStream(this.midiPaths[index]);
            byte[] buffer = new byte[719];
            is.read(buffer);
            is.close();
            this.player = Manager.createPlayer(new ByteArrayInputStream(buffer), "audio/midi");
            if (this.player != null) {
                this.player.setLoopCount(-1);
            } else {
                this.midiSupported = false;
            }
        } catch (Exception e) {
            this.player = null;
            this.midiSupported = false;
        }
    }

    /**
     * Does nothing while paused. In MIDI mode any existing player is torn down, then a new one is
     * loaded and started for soundId. In sampled mode the clip is stopped first so it restarts
     * from the beginning and plays once. Exceptions, such as starting a null player after a failed
     * load, are swallowed.
     */
    public final void play(byte soundId) {
        if (!this.paused) {
            this.currentIndex = soundId;
            try {
                if (this.midiSupported) {
                    if (this.player != null) {
                        stop(0);
                    }
                    loadPlayer(soundId);
                    this.player.start();
                } else if (this.sampledSupported && this.sounds[soundId] != null) {
                    this.sounds[soundId].stop();
                    this.sounds[soundId].play(1);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * In MIDI mode soundId is ignored and the whole player is released; in sampled mode only that
     * clip stops. currentIndex is reset only when no exception occurs, so a stop with no MIDI
     * player leaves it unchanged.
     */
    public final void stop(int soundId) {
        try {
            if (this.midiSupported) {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
                this.player = null;
            } else if (this.sampledSupported && this.sounds[soundId] != null) {
                this.sounds[soundId].stop();
            }
            this.currentIndex = (byte) -1;
        } catch (Exception e) {
        }
    }

    /**
     * Pausing stops the sound at currentIndex; unpausing only lets later play calls through and
     * restarts nothing.
     */
    public final void setPaused(boolean paused) {
        this.paused = paused;
        if (this.paused) {
            stop(this.currentIndex);
        }
    }
}
