/*
 * Base game loop: start() runs update() on its own thread at a fixed rate while the canvas
 * repaints on a second thread. Every dispatch to the active screen is synchronized on the loop, so
 * updates, paints, key events and screen changes never overlap. The stopped flag ends both
 * threads, and the update thread then destroys the MIDlet.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameLoop implements Runnable {
    
    public byte screenIndex = 0;
    public GameScreen[] screens = null;
    public GameCanvas canvas = null;
    public SpriteDrawer drawer = null;
    private static Random random = null;
    public int frameDelay = 0;
    private MIDlet midlet = null;
    public boolean stopped = false;
    public boolean paused = false;

    public GameLoop(MIDlet midlet, short spriteCount, short soundCount) {
        this.frameDelay = 40;
        this.midlet = midlet;
        this.drawer = new SpriteDrawer(spriteCount);
        this.canvas = new GameCanvas(this);
        // The instance is not kept here, since SoundManager stores itself and its sound table in
        // static fields.
        new SoundManager(soundCount);
    }

    public final void start() {
        new Thread(this).start();
        new Thread(this.canvas).start();
        Display.getDisplay(this.midlet).setCurrent(this.canvas);
    }

    public abstract void changeScreen(byte index);

    public final synchronized void pause() {
        this.screens[this.screenIndex].pause();
    }

    public final synchronized void paint() {
        this.screens[this.screenIndex].paint(this.drawer);
    }

    public final synchronized void keyReleased(int keyCode) {
        this.screens[this.screenIndex].onKeyReleased();
    }

    public final synchronized void keyPressed(int keyCode) {
        this.screens[this.screenIndex].onKeyPressed(keyCode);
    }

    public final synchronized void update() {
        try {
            this.screens[this.screenIndex].update();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void run() {
        while (!this.stopped) {
            long startTime = System.currentTimeMillis();
            if (!this.paused) {
                this.update();
            }
            // Sleeps only for the rest of the frame. For example, a 120 ms update with frameDelay
            // 300 sleeps 180 ms, and an update that overruns skips the sleep.
            long elapsed = System.currentTimeMillis() - startTime;
            try {
                if (elapsed < this.frameDelay) {
                    Thread.sleep(this.frameDelay - elapsed);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        this.midlet.notifyDestroyed();
    }

    public static final int randomInt(int max) {
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        int value;
        // Draws a value from 0 to max, rejects 0, then subtracts one, so the result lies in 0 to
        // max - 1; max 3 gives 0, 1 or 2.
        do {
            value = Math.abs(random.nextInt()) % (max + 1);
        } while (value == 0);
        
        return value - 1;
    }

    public final void stop() {
        this.stopped = true;
    }
}
