// Stand-in for the handset's Nokia sound API (com.nokia.mid.sound): keeps its state and tells its
// listener when a play ends, but makes no noise.
package com.nokia.mid.sound;

public class Sound {

    private static final int SOUND_PLAYING = 0;
    private static final int SOUND_STOPPED = 1;
    private static final int SOUND_UNINITIALIZED = 3;

    private int state = SOUND_UNINITIALIZED;
    private SoundListener listener;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        state = SOUND_STOPPED;
    }

    public void setSoundListener(SoundListener listener) {
        this.listener = listener;
    }

    /** loop 0 plays until stopped; a play of a given count ends at once, as nothing is heard. */
    public void play(int loop) {
        setState(SOUND_PLAYING);
        if (loop != 0) {
            setState(SOUND_STOPPED);
        }
    }

    public void stop() {
        if (state == SOUND_PLAYING) {
            setState(SOUND_STOPPED);
        }
    }

    private void setState(int newState) {
        state = newState;
        if (listener != null) {
            listener.soundStateChanged(this, newState);
        }
    }
}
