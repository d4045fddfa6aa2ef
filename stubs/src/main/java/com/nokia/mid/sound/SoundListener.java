// Stand-in for the handset's Nokia sound API (com.nokia.mid.sound).
package com.nokia.mid.sound;

public interface SoundListener {

    void soundStateChanged(Sound sound, int event);
}
