/*
 * Boots MicroEmulator once per JVM, then for each start stops any running GameMidlet, clears or
 * keeps the record stores, lets the test seed them, and starts the MIDlet again. Keys go through
 * the display access as press and release followed by settle, which queues a serial call behind
 * them and waits for it; waitFor polls a condition every 20 ms for up to a minute. The game's
 * classes come from the MIDlet class loader, so get, set and call reach fields and methods by name
 * through reflection, walking superclasses, and get follows dotted paths with array indices.
 * Record stores are read and written directly through the RMS API.
 */
import java.awt.image.BufferedImage;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Runs the real GameMidlet in MicroEmulator, headless, with record stores in memory and the
 * MIDlet class loader, presses its keys and reads its state. The game's classes live in that
 * loader, so its objects are read by field name.
 */
final class Handset {

    /**
     * Arrows, fire and soft keys use negative codes; digit and star keys use their character
     * codes, as Battle's NUM0 and STAR do.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Set on the first start; the emulator launched then is reused by every later start.
     */
    private static boolean emulatorStarted;
    final MIDlet midlet;
    final Object canvas;
    final Object core;

    private Handset(MIDlet midlet) {
        this.midlet = midlet;
        // Waits for the MIDlet to set a displayable, takes it as the game's canvas, and keeps its
        // loop field as the core that screen and game reads go through.
        waitFor(() -> Display.getDisplay(midlet).getCurrent() != null, "the game's canvas");
        this.canvas = Display.getDisplay(midlet).getCurrent();
        this.core = get(canvas, "loop");
    }

    /** Where the emulator keeps record stores, "memory" or "file" (under user.home): set it before the first start. */
    static String recordStores = "memory";

    /** Starts the game on fresh record stores, after {@code prepare} has written any. */
    static Handset start(Runnable prepare) throws Exception {
        return start(prepare, true);
    }

    /** Starts the game again; with {@code fresh} false, on the record stores the last run left. */
    static Handset start(Runnable prepare, boolean fresh) throws Exception {
        if (!emulatorStarted) {
            emulatorStarted = true;
            // Headless runs the emulator without a window at 176 by 208 pixels with GameMidlet;
            // recordStores must be set before this first start.
            Headless.main(new String[] {"--quiet", "--rms", recordStores, "--resizableDevice", "176", "208", "GameMidlet"});
        }
        MIDlet previous = MIDletBridge.getCurrentMIDlet();
        // A GameMidlet still running is stopped through its core's stopped flag, and the start
        // waits until its MIDlet context is gone before touching the stores.
        if (MIDletBridge.getMIDletContext(previous) != null && previous.getClass().getName().equals("GameMidlet")) {
            set(new Handset(previous).core, "stopped", true);
            new Handset(previous).waitFor(() -> MIDletBridge.getMIDletContext(previous) == null, "the game to end");
        }
        // fresh true deletes every store; false yields null, which orEmpty turns into no names, so
        // the stores stay. prepare runs after the deletion so what it writes survives.
        for (String name : orEmpty(fresh ? RecordStore.listRecordStores() : null)) {
            RecordStore.deleteRecordStore(name);
        }
        if (prepare != null) {
            prepare.run();
        }
        // Common's private static instance is read by reflection to call initMIDlet, which starts
        // the MIDlet anew in the running emulator.
        Field instance = Common.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((Common) instance.get(null)).initMIDlet(true);
        Handset handset = new Handset(MIDletBridge.getCurrentMIDlet());
        // Screen 0, the sound prompt, is the game's first screen.
        handset.waitFor(() -> handset.screen() == 0, "the sound prompt");
        return handset;
    }

    /** Sound prompt, splash and title, then the main menu. */
    static Handset toMainMenu(Runnable prepare) throws Exception {
        return answerPromptToMainMenu(start(prepare));
    }

    static Handset answerPromptToMainMenu(Handset handset) {
        // SOFT_RIGHT answers the prompt, turning sound off as MenuTest shows, then FIRE leaves the
        // title.
        handset.press(SOFT_RIGHT);
        handset.waitFor(() -> handset.screen() == 3, "the title");
        handset.press(FIRE);
        handset.waitFor(() -> handset.screen() == 4, "the main menu");
        return handset;
    }

    private static String[] orEmpty(String[] names) {
        return names == null ? new String[0] : names;
    }

    int screen() {
        // screenIndex is read through Number, so any numeric field type works.
        return ((Number) get(core, "screenIndex")).intValue();
    }

    Object game() {
        return get(core, "game");
    }

    Object menu() {
        // Indices into the core's screens array match what screen() returns: 4 the main menu, 10
        // the battle.
        return get(core, "screens[4]");
    }

    Object battle() {
        return get(core, "screens[10]");
    }

    /** A field of the game, by path: "game.state", "screens[10].playerUnits[0].posX". */
    Object game(String path) {
        return get(core, path);
    }

    int num(Object root, String path) {
        return ((Number) get(root, path)).intValue();
    }

    void press(int key) {
        // Press and release then settle, so the next line sees the game after the key; keys the
        // game reads only while held need holdUntil.
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        access.keyPressed(key);
        access.keyReleased(key);
        settle();
    }

    /** From the main menu, its third entry: the settings. */
    void openSettings() {
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor(() -> screen() == 5, "the settings");
    }

    /** Waits until the handset has handled every key sent so far: its events run in order. */
    void settle() {
        // callSerially runs the countdown after the events queued before it; await gives up after
        // five seconds without failing, so a stalled handset shows in a later assertion or
        // waitFor.
        CountDownLatch handled = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(handled::countDown);
        try {
            handled.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Holds a key down until the condition holds (keys the game reads while held). */
    void holdUntil(int key, BooleanSupplier condition, String what) {
        DisplayAccess access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        access.keyPressed(key);
        try {
            waitFor(condition, what);
        } finally {
            access.keyReleased(key);
            settle();
        }
    }

    /** Another screen takes the display, as a call would, and gives it back. */
    void interrupt() {
        Display display = Display.getDisplay(midlet);
        Object current = display.getCurrent();
        // A Form hides the canvas for 300 ms, then the same canvas is set again, followed by
        // another 300 ms before the caller goes on.
        display.setCurrent(new Form("call"));
        pause(300);
        display.setCurrent((javax.microedition.lcdui.Displayable) current);
        pause(300);
    }

    void waitFor(BooleanSupplier condition, String what) {
        // Polls every 20 ms; past 60 seconds it throws AssertionError, which JUnit reports as a
        // failure naming what was awaited.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            pause(20);
        }
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** What the handset's screen shows now. */
    static BufferedImage screenshot() {
        // The headless display component keeps its frame in a J2SE image, reached through the
        // device's emulator context.
        NoUiDisplayComponent display = (NoUiDisplayComponent)
                ((DeviceImpl) DeviceFactory.getDevice()).getEmulatorContext().getDisplayComponent();
        return (BufferedImage) ((J2SEMutableImage) display.getDisplayImage()).getImage();
    }

    static byte[] record(String store, int id) {
        try {
            // Opened without create, so the store must exist; record ids start at 1, and any RMS
            // error becomes an IllegalStateException.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                return rs.getRecord(id);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void writeStore(String store, byte[]... records) {
        try {
            // Creates the store if needed and appends in order, so in a new store the first array
            // gets id 1 and the second id 2.
            RecordStore rs = RecordStore.openRecordStore(store, true);
            for (byte[] data : records) {
                rs.addRecord(data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(Object root, String path) {
        Object value = root;
        // Each dot-separated part is a field name with optional indices: "a[2][3]" reads field a,
        // then element 2, then element 3 of that. Array.get boxes primitives, which is why num
        // casts to Number.
        for (String part : path.split("\\.")) {
            String name = part;
            int bracket = part.indexOf('[');
            if (bracket >= 0) {
                name = part.substring(0, bracket);
            }
            value = field(value, name);
            while (bracket >= 0) {
                int close = part.indexOf(']', bracket);
                value = Array.get(value, Integer.parseInt(part.substring(bracket + 1, close)));
                bracket = part.indexOf('[', close);
            }
        }
        return value;
    }

    static void set(Object target, String name, Object value) {
        try {
            // The value must suit the field's type: a byte field needs a Byte, which is why
            // callers pass (byte) casts, while int fields such as posX take an Integer.
            Field f = findField(target.getClass(), name);
            f.set(target, value);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Object call(Object target, String name, Object... args) {
        // Takes the first declared method with that name and argument count, searching from the
        // runtime class upward. An int[] argument must be cast to Object so varargs passes it as
        // one argument.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Object field(Object target, String name) {
        try {
            return findField(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field findField(Class<?> type, String name) {
        // Searches the class and then each superclass for a declared field of any access; an
        // unknown name fails with the class and field name.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(type.getName() + "." + name);
    }
}
