// Stand-in for the handset's Nokia UI API (com.nokia.mid.ui): ARGB colour and flipped image drawing.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    void setARGBColor(int argb);

    /** manipulation 8192 flips the image horizontally, 16384 vertically. */
    void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
