/**
 * Draws and measures text with a proportional bitmap font whose glyphs lie side by side in one
 * strip image, in character-table order. Drawing clips to one glyph cell at a time and shifts the
 * strip so that glyph shows. Aligned drawing measures the text first to move the start x, and
 * wrapText breaks a char array into lines no wider than a limit.
 */
public final class BitmapFont {
   
    private byte[] glyphWidths;
    private short[] glyphOffsets;
    public byte lineHeight;
    private char[] characters;
    private short imageIndex;
    public int spacing = 0;

    public BitmapFont(short imageIndex, byte[] glyphWidths, byte lineHeight, char[] characters) {
        this.imageIndex = imageIndex;
        this.glyphWidths = glyphWidths;
        this.lineHeight = lineHeight;
        this.characters = characters;
        // glyphOffsets is a running sum of widths: for widths {5,3,4} the loop yields {0,5,8}. The
        // += works as plain assignment because the new array starts at zero.
        this.glyphOffsets = new short[this.glyphWidths.length];
        for (int i = 1; i < this.glyphWidths.length; i++) {
            this.glyphOffsets[i] += this.glyphOffsets[i - 1] + this.glyphWidths[i - 1];
        }
    }

    public final void drawText(SpriteDrawer drawer, int x, int y, String text) {
        char[] chars = text.toCharArray();
        drawChars(drawer, x, y, chars, 0, text.length());
    }

    private void drawChars(SpriteDrawer drawer, int x, int y, char[] chars, int start, int end) {
        int offsetX = 0;
        for (int i = start; i < end; i++) {
            int index = indexOf(chars[i]);
            if (index == -1) continue;
            
            // The clip is one glyph wide and lineHeight tall at the pen position, so only this
            // glyph of the strip is visible.
            drawer.setClip(x + offsetX, y, this.glyphWidths[index], this.lineHeight);
            drawer.drawImage(this.imageIndex, x + offsetX - this.glyphOffsets[index], y);
            // A positive spacing pulls glyphs closer. Characters missing from the table were
            // skipped above and add no advance.
            offsetX = offsetX + this.glyphWidths[index] - this.spacing;
        }
        // Resets the clip to the fixed 176 by 208 area so later drawing is not confined to the
        // last glyph.
        drawer.setClip(0, 0, 176, 208);
    }

    public final void drawAlignedText(SpriteDrawer drawer, int x, int y, String text, byte align) {
        char[] chars = text.toCharArray();
        drawAlignedChars(drawer, x, y, chars, 0, text.length(), align);
    }

    private void drawAlignedChars(SpriteDrawer drawer, int x, int y, char[] chars, int start, int end, byte align) {
        // align 1 centres the text on x, 2 ends it at x, and any other value draws from x.
        switch (align) {
            case 1:
                x = x - measureRange(chars, start, end) / 2;
                break;
            case 2:
                x = x - measureRange(chars, start, end);
                break;
        }
        drawChars(drawer, x, y, chars, start, end);
    }

    private int indexOf(char c) {
        for (int i = 0; i < this.characters.length; i++) {
            if (this.characters[i] == c) return i;
        }
        return -1;
    }

    private int advanceOf(char c) {
        int index = indexOf(c);
        if (index != -1) return this.glyphWidths[index];
        return -1;
    }

    private int measureChars(char[] chars) {
        return measureRange(chars, 0, chars.length);
    }

    private int measureRange(char[] chars, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            int advance = advanceOf(chars[i]);
            if (advance != -1) width += advance;
        }
        // One spacing is removed per gap between the characters of the whole array. For example,
        // two glyphs of widths 5 and 3 with spacing 1 measure 8 - 1 = 7.
        if (chars.length > 0) width -= (chars.length - 1) * this.spacing;
        return width;
    }

    public final int measureText(String text) {
        return measureChars(text.toCharArray());
    }

    /**
     * Each lineEnds entry is an exclusive end index into chars. The array is changed in place: a
     * newline becomes a space and stays at the end of its line.
     */
    public final String[] wrapText(char[] chars, int maxWidth) {
        int[] lineEnds = new int[chars.length];
        int lineCount = 0;
        int pos = 0;
        
        while (pos < chars.length) {
            int lineWidth = 0;
            int breakPos = 0;
            int i = pos;
            
            while (i < chars.length) {
                if (chars[i] == '\n') {
                    chars[i] = ' ';
                    lineEnds[lineCount++] = i + 1;
                    pos = i + 1;
                    break;
                }
                
                lineWidth += advanceOf(chars[i]) - this.spacing;
                if (lineWidth > maxWidth) {
                    // If a space was seen after the line start, the line ends just after it;
                    // otherwise the word is cut before the overflowing character. For example, "ab
                    // cd" with 4-pixel glyphs, spacing 0 and maxWidth 12 overflows at 'c' and
                    // yields "ab " and "cd".
                    if (breakPos > pos) {
                        lineEnds[lineCount++] = breakPos + 1;
                        pos = breakPos + 1;
                    } else {
                        lineEnds[lineCount++] = i;
                        pos = i;
                    }
                    break;
                }
                
                if (chars[i] == ' ') breakPos = i;
                i++;
            }
            
            if (i == chars.length) break;
        }
        
        // Adds the trailing line unless the last break fell exactly at the end, as after a final
        // newline.
        if (pos != chars.length) lineEnds[lineCount++] = chars.length;
        
        String[] result = new String[lineCount];
        int start = 0;
        for (int i = 0; i < lineCount; i++) {
            int end = lineEnds[i];
            result[i] = new String(chars, start, end - start);
            start = end;
        }
        return result;
    }
}
