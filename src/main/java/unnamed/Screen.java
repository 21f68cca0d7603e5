package unnamed;

import java.io.IOException;

/**
 * A bitmap font: frame i of its glyph sprite is the character 32 + i.
 */
public final class Screen {

    private Image glyphs;
    private SpriteData data;

    /** index, the font's number, is not kept: the resources that setFrames names give the font. */
    public Screen(int index) {
    }

    /** Loads the glyph sprite from the image resource imageId and the frames of dataId. */
    public final void setFrames(int imageId, int dataId) throws IOException {
        this.glyphs = Util.loadImage(imageId, false);
        this.data = Util.loadData(dataId);
    }

    /** Makes this the font that Factory lays out and draws text with. */
    public final void beginDraw() {
        Factory.font = this;
    }

    final int getHeight() {
        // The line height is the height of frame 0, the space.
        return this.data.frameHeight[0];
    }

    private int frameOf(char c) {
        int frame = c - 32;
        // A character outside the font falls back to the frame of '?', frame 31, so the sprite
        // needs at least 32 frames.
        return frame >= 0 && frame < this.data.frameWidth.length ? frame : '?' - 32;
    }

    final int charWidth(char c) {
        // Each glyph is followed by a one-pixel gap, and widths include it, even after the last
        // character.
        return this.data.frameWidth[frameOf(c)] + 1;
    }

    final int stringWidth(String s, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    final void drawChars(Painter painter, String s, int start, int end, int x, int y) {
        for (int i = start; i < end; i++) {
            int frame = frameOf(s.charAt(i));
            painter.drawRegion(this.glyphs, this.data.frameSrcX[frame], this.data.frameSrcY[frame],
                    this.data.frameWidth[frame], this.data.frameHeight[frame], 0, x, y, 20);
            x += this.data.frameWidth[frame] + 1;
        }
    }

    /** Draws the text's line centred on x, y. */
    public final void draw(DrawContext d, ItemSource text, int x, int y) {
        String s = text.toString();
        // Halving the width and height moves the text to its centre: a 41-pixel line drawn at x
        // 100 starts at 80.
        drawChars(d.painter, s, 0, s.length(), x + d.offsetX - (stringWidth(s, 0, s.length()) >> 1),
                y + d.offsetY - (getHeight() >> 1));
    }
}
