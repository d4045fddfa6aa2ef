/*
 * Caches images by index and wraps the Graphics of the frame being painted, adding clipped,
 * windowed and mirrored sprite drawing. An image is loaded on first use from /<index>.png, or
 * failing that from the packed /image.dat, and then stays cached. setGraphics must be called with
 * each paint's Graphics before any drawing method.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDrawer {
    
    private Image[] images = null;
    private Graphics graphics = null;
    private DirectGraphics directGraphics = null;

    public SpriteDrawer(short size) {
        graphics = null;
        directGraphics = null;
        images = new Image[size];
    }

    public final void loadImage(int index) {
        try {
            if (images[index] == null) {
                images[index] = Image.createImage(
                    new StringBuffer().append("/").append(index).append(".png").toString()
                );
            }
        } catch (Exception e) {
            try {
                DataInputStream in = Storage.openResource("/image.dat");
                int[] offsets = new int[in.readInt() + 1];
                // image.dat uses the same header as sound.dat, a count then count + 1 offsets. An
                // index past the count returns with the slot still empty.
                if (index >= offsets.length - 1) { in.close(); return; }
                for (int i = 0; i < offsets.length; i++) offsets[i] = in.readInt();
                
                byte[] data = new byte[offsets[index + 1] - offsets[index]];
                // Offsets are measured from the end of the header, where the stream stands after
                // the reads above.
                in.skipBytes(offsets[index]);
                in.readFully(data);
                in.close();
                
                images[index] = Image.createImage(data, 0, data.length);
            } catch (Exception ex) {
                // ignore
            }
        }
    }

    private Image getImage(int index) {
        if (images[index] == null) {
            loadImage(index);
        }
        return images[index];
    }

    public final int getImageWidth(int index) {
        return getImage(index).getWidth();
    }

    public final int getImageHeight(int index) {
        return getImage(index).getHeight();
    }

    public final void setGraphics(Graphics g) {
        graphics = g;
        directGraphics = DirectUtils.getDirectGraphics(g);
    }

    public final void drawImage(int index, int x, int y) {
        graphics.drawImage(getImage(index), x, y, 0);
    }

    public final void drawClippedImage(int index, int clipX, int clipY, int clipW, int clipH, int offsetX, int offsetY) {
        // Only a clipW by clipH window at clipX, clipY shows. offsetX and offsetY move the image
        // under it, so negative values pick a region further into a sheet; for example, -19 shows
        // image columns from 19 on.
        setClip(clipX, clipY, clipW, clipH);
        drawImage(index, clipX + offsetX, clipY + offsetY);
    }

    public final void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
        graphics.clipRect(x, y, w, h);
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void setARGBColor(int argb) {
        directGraphics.setARGBColor(argb);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }

    public final void drawFlippedImage(int index, int clipX, int clipY, 
                                         int clipW, int clipH, int offsetX, int offsetY, int flip) {
        setClip(clipX, clipY, clipW, clipH);
        // With flip 8192 the image's right edge meets the clip's right edge and offsetX counts
        // back from there. Otherwise its bottom edge meets the clip's bottom and offsetY counts up
        // from it.
        if (flip == 8192) {
            directGraphics.drawImage(getImage(index), 
                clipX - offsetX - getImage(index).getWidth() + clipW, 
                clipY + offsetY, 0, flip);
        } else {
            directGraphics.drawImage(getImage(index), 
                clipX + offsetX, 
                clipY - offsetY - getImage(index).getHeight() + clipH, 0, flip);
        }
    }
}
