/*
 * Stand-in for the Nokia phone's own sound device, com.nokia.mid.sound.Sound, which no registry
 * serves: it takes the calls SoundManager makes and plays nothing.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    /**
     * The gain is ignored here, whereas the Nokia class sets the volume.
     */
    public void setGain(int gain) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
