// Stand-in for the handset's Nokia UI API (com.nokia.mid.ui): DirectGraphics on the MIDP 2 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void setARGBColor(int argb) {
                // MIDP 2 primitives have no alpha: the colour is drawn opaque.
                g.setColor(argb & 0xFFFFFF);
            }

            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                // Only the two flip bits are read, so the rotation values 90, 180 and 270 are
                // ignored here, unlike Nokia's DirectGraphics, which rotates by them.
                switch (manipulation & (8192 | 16384)) {
                    case 8192:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case 16384:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case 8192 | 16384:
                        transform = Sprite.TRANS_ROT180;
                        break;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }
        };
    }
}
