/**
 * Draws framed panels and check boxes from line primitives and pieces of image 3. drawFrame nests
 * four one-pixel outlines inset 3 to 6, fills from inset 7, then lays four corner pieces over
 * them. drawTitledFrame adds a title piece above wide frames. Each method leaves the clip as its
 * last piece set it.
 */
public final class UiPainter {
   
    public static void drawFrame(SpriteDrawer drawer, int x, int y, int width, int height) {
        drawer.setARGBColor(-16777216);
        drawer.drawRect(x + 3, y + 3, width - 7, height - 7);
        drawer.setARGBColor(-9352701);
        drawer.drawRect(x + 4, y + 4, width - 9, height - 9);
        drawer.setARGBColor(-5079780);
        drawer.drawRect(x + 5, y + 5, width - 11, height - 11);
        drawer.setARGBColor(-16777216);
        drawer.drawRect(x + 6, y + 6, width - 13, height - 13);
        drawer.setARGBColor(-795729);
        drawer.fillRect(x + 7, y + 7, width - 14, height - 14);

        // A corner is 18 pixels when that side is at least 26, else half the side, so width 20
        // gives 10-pixel corners. The bottom-left and top-right corners are mirrored copies of
        // this top-left piece.
        drawer.drawClippedImage(3, x, y, 
            width >= 26 ? 18 : width / 2, 
            height >= 26 ? 18 : height / 2, 0, 0);
        drawer.drawFlippedImage(3, x, y + height - (height >= 26 ? 18 : height / 2), 
            width >= 26 ? 18 : width / 2, 
            height >= 26 ? 18 : height / 2, 0, 0, 16384);
        drawer.drawFlippedImage(3, x + width - (width >= 26 ? 18 : width / 2), y, 
            width >= 26 ? 18 : width / 2, 
            height >= 26 ? 18 : height / 2, 0, 0, 8192);
        // For a smaller corner the offset grows by the shortfall, so the far part of the 18-pixel
        // piece shows; width 20 gives offset -19 - 8 = -27.
        drawer.drawClippedImage(3, x + width - (width >= 26 ? 18 : width / 2), 
            y + height - (height >= 26 ? 18 : height / 2), 
            width >= 26 ? 18 : width / 2, 
            height >= 26 ? 18 : height / 2, 
            -19 - (18 - (width >= 26 ? 18 : width / 2)), 
            -(18 - (height >= 26 ? 18 : height / 2)));
    }

    public static void drawCheckBox(SpriteDrawer drawer, byte size, int x, int y) {
        // size 0, 1 or 2 selects a 12, 14 or 16 pixel box, and size 2 gets a second shade line.
        int[] dims = new int[]{12, 14, 16};
        drawer.setClip(x, y, dims[size], dims[size]);
        drawer.setARGBColor(-16777216);
        drawer.drawRect(x, y, dims[size] - 1, dims[size] - 1);
        drawer.setARGBColor(-2);
        drawer.fillRect(x + 1, y + 1, dims[size] - 2, dims[size] - 2);
        drawer.setARGBColor(-6447715);
        drawer.drawLine(x + 2, y + dims[size] - 2, x + dims[size] - 2, y + dims[size] - 2);
        drawer.drawLine(x + dims[size] - 2, y + 2, x + dims[size] - 2, y + dims[size] - 2);
        if (size == 2) {
            drawer.drawLine(x + 3, y + dims[size] - 3, x + dims[size] - 3, y + dims[size] - 3);
            drawer.drawLine(x + dims[size] - 3, y + 3, x + dims[size] - 3, y + dims[size] - 3);
        }
    }

    public final void drawTitledFrame(SpriteDrawer drawer, int x, int y, int width, int height) {
        drawFrame(drawer, x, y, width, height);
        // Frames wider than 102 get a 90-pixel title piece, or 156 when wider than 168, centred
        // and raised 8 pixels; width 140 places it 25 pixels in.
        if (width > 102) {
            drawer.drawClippedImage(3, 
                x + (width - (width <= 168 ? 90 : 156)) / 2, 
                y - 8, 
                width <= 168 ? 90 : 156, 19, 
                width <= 168 ? -33 : 0, -26);
        }
    }
}
