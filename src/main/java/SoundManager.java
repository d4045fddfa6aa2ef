/*
 * Plays one sound at a time from lazily loaded clips and keeps the sound and vibration switches in
 * a record store. All state is static. The constructor sizes the clip table, loads the settings
 * and registers itself as listener, so it must run before any play call. A looping clip is
 * restarted from soundStateChanged when it reports state 1.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;

public final class SoundManager implements SoundListener {
    
    private static boolean soundEnabled = true;
    private static boolean vibrationEnabled = false;
    private static Sound[] sounds = null;
    private static int currentIndex = -1;
    private static SoundManager instance = null;
    private static boolean looping = false;

    public SoundManager(short size) {
        sounds = new Sound[size];
        loadSettings();
        instance = this;
    }

    private static void loadSound(int index) {
        try {
            DataInputStream in = Storage.openResource("/sound.dat");
            // sound.dat begins with a count and count + 1 offsets. Clip index spans offsets[index]
            // to offsets[index + 1], counted from the end of that header, where skipBytes starts.
            int[] offsets = new int[in.readInt() + 1];
            for (int i = 0; i < offsets.length; i++) offsets[i] = in.readInt();
            
            byte[] data = new byte[offsets[index + 1] - offsets[index]];
            in.skipBytes(offsets[index]);
            in.readFully(data);
            
            sounds[index] = new Sound(data, 1);
            sounds[index].init(data, 1);
            sounds[index].setSoundListener(instance);
            in.close();
        } catch (Exception e) {
            // ignore load errors
        }
    }

    public static final void playSound(int index, boolean loop) {
        if (!soundEnabled) return;
        try {
            // A looping clip that is already current keeps running instead of restarting.
            if (currentIndex == index && loop) return;
            if (currentIndex != -1) stopSound(currentIndex);
            
            // If loading fails the slot stays null, so play throws. The catch swallows the
            // exception, and currentIndex stays -1.
            if (sounds[index] == null) loadSound(index);
            
            looping = loop;
            if (loop) sounds[index].play(0);
            else sounds[index].play(1);
            
            currentIndex = index;
        } catch (Exception e) {
            // ignore play errors
        }
    }

    private static void stopSound(int i) {
        if (i != -1 && currentIndex == i) {
            if (sounds[i] != null) {
                looping = false;
                sounds[i].stop();
            }
        }
        // currentIndex is cleared even when i is not the current clip.
        currentIndex = -1;
    }

    public static final void stopAll() {
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) {
                looping = false;
                sounds[i].stop();
            }
        }
        currentIndex = -1;
    }

    public static final void vibrate() {
        if (!vibrationEnabled) return;
        try {
            DeviceControl.startVibra(100, 200L);
        } catch (Exception e) {
            // ignore
        }
    }

    private static void loadSettings() {
        if (Storage.storeExists("GameEffect")) {
            // Record 1 holds the sound switch and record 2 the vibration switch. A failed read
            // returns {-1}, which counts as on, and each setter writes its value back.
            byte[] soundRec = Storage.readRecord("GameEffect", 1);
            byte[] vibRec = Storage.readRecord("GameEffect", 2);
            setSoundEnabled(soundRec[0] != 0);
            setVibrationEnabled(vibRec[0] != 0);
        } else {
            Storage.createStore("GameEffect");
            // The first run stores sound on and vibration off.
            Storage.appendRecord("GameEffect", new byte[]{1});
            Storage.appendRecord("GameEffect", new byte[1]);
        }
    }

    public static final boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static final void setSoundEnabled(boolean enabled) {
        Storage.writeRecord("GameEffect", 1, new byte[]{(byte) (enabled ? 1 : 0)});
        soundEnabled = enabled;
        // Turning sound off stops the current clip at once.
        if (!enabled) stopSound(currentIndex);
    }

    private static void setVibrationEnabled(boolean enabled) {
        Storage.writeRecord("GameEffect", 2, new byte[]{(byte) (enabled ? 1 : 0)});
        vibrationEnabled = enabled;
    }

    public final void soundStateChanged(Sound sound, int state) {
        if (looping && state == 1 && currentIndex != -1 && sounds[currentIndex] != null) {
            if (sound.equals(sounds[currentIndex])) {
                sound.play(0);
            }
        }
    }
}
