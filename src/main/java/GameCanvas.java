/*
 * Full-screen canvas that repaints the game from its own thread and can centre the 176 by 208 game
 * area in a larger display, filling the borders. Key events and show and hide notices go straight
 * to the game loop. Painting runs the loop's paint between a translate into the game area and its
 * undo.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    
    private GameLoop loop = null;
    public int frameDelay = 0;
    public static final Font defaultFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int offsetX = 0;
    private int offsetY = 0;
    private int backgroundColor = 0;

    public GameCanvas(GameLoop loop) {
        this.frameDelay = 40;
        this.loop = loop;
    }

    public final void hideNotify() {
        this.loop.paused = true;
        this.loop.pause();
    }

    public final void showNotify() {
        if (this.loop.paused) {
            this.loop.paused = false;
        } else {
            // A show that does not follow a hide turns the letterbox on with background 16777215.
            setLetterbox(true, 16777215);
        }
    }

    public final void paint(Graphics g) {
        g.setFont(defaultFont);
        SpriteDrawer drawer = this.loop.drawer;
        drawer.setGraphics(g);
        drawer.translate(this.offsetX, this.offsetY);
        
        this.loop.paint();
        
        if (this.offsetY > 0 || this.offsetX > 0) {
            drawer.translate(-this.offsetX, -this.offsetY);
            drawer.setClip(0, 0, this.getWidth(), this.getHeight());
            drawer.setColor(this.backgroundColor);
        }
        
        if (this.offsetY > 0) {
            drawer.fillRect(0, 0, this.loop.canvas.getWidth(), this.offsetY);
            // The bottom and right bars are one pixel larger than the top and left bars, which
            // covers the odd pixel left when the margin is halved.
            drawer.fillRect(0, 208 + this.offsetY, this.loop.canvas.getWidth(), this.offsetY + 1);
        }
        
        if (this.offsetX > 0) {
            drawer.fillRect(0, this.offsetY, this.offsetX, 208);
            drawer.fillRect(this.offsetX + 176, this.offsetY, this.offsetX + 1, 208);
        }
    }

    public final void keyReleased(int keyCode) {
        this.loop.keyReleased(keyCode);
    }

    public final void keyPressed(int keyCode) {
        this.loop.keyPressed(keyCode);
    }

    public final void setLetterbox(boolean enabled, int bgColor) {
        if (enabled) {
            // Each margin is half the spare space, so a 240 by 320 screen gives offsets 32 and 56.
            this.offsetX = (this.getWidth() - 176) / 2;
            this.offsetY = (this.getHeight() - 208) / 2;
            this.backgroundColor = bgColor;
        } else {
            this.offsetX = 0;
            this.offsetY = 0;
        }
    }

    public final void run() {
        while (!this.loop.stopped) {
            if (!this.loop.paused) {
                // serviceRepaints waits for paint to finish, so frames do not pile up; paint takes
                // the loop's lock inside loop.paint.
                this.repaint();
                this.serviceRepaints();
            }
            try {
                Thread.sleep(this.frameDelay);
            } catch (Exception e) {
            }
        }
    }
}
