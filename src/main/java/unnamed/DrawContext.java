package unnamed;

/**
 * A drawing target: a Painter on its graphics, the drawable area and a translation that its own
 * drawing adds.
 */
public final class DrawContext {

    public final Painter painter = new Painter();
    /**
     * fillRect, drawLine, fillTriangle and drawImage add these offsets; clear and setClip do not.
     */
    public int offsetX;
    public int offsetY;
    public final Rect target;
    public final Rect clipArea = new Rect();

    public DrawContext(Object graphics, int width, int height) {
        this.painter.setGraphics(graphics);
        this.target = new Rect(width, height);
    }

    /**
     * Replaces the offset rather than adding to it: translate(5, 0) then translate(3, 0) leaves
     * offsetX at 3.
     */
    public final void translate(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public final void setClip(int x, int y, int width, int height) {
        this.painter.setClip(x, y, width, height);
    }

    /** Fills the rectangle, or the whole target when it is null, ignoring the translation. */
    public final void clear(Rect rect, int color) {
        Rect area = rect == null ? this.target : rect;
        this.painter.setColor(color);
        this.painter.fillRect(area.x, area.y, area.width, area.height);
    }

    public final void fill(Rect rect, int color) {
        fillRect(rect.x, rect.y, rect.width, rect.height, color);
    }

    public final void fillRect(int x, int y, int width, int height, int color) {
        this.painter.setColor(color);
        this.painter.fillRect(x + this.offsetX, y + this.offsetY, width, height);
    }

    public final void drawLine(int x1, int y1, int x2, int y2, int color) {
        this.painter.setColor(color);
        this.painter.drawLine(x1 + this.offsetX, y1 + this.offsetY, x2 + this.offsetX, y2 + this.offsetY);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int color) {
        this.painter.setColor(color);
        this.painter.fillTriangle(x1 + this.offsetX, y1 + this.offsetY, x2 + this.offsetX,
                y2 + this.offsetY, x3 + this.offsetX, y3 + this.offsetY);
    }

    /** Draws the image with its top left corner at x, y; false when it lies outside the target. */
    public final boolean drawImage(Image image, int x, int y) {
        // Visibility is tested on the translated rectangle against the target.
        this.clipArea.set(x + this.offsetX, y + this.offsetY, image.getWidth(), image.getHeight());
        if (!this.clipArea.intersect(this.target)) {
            return false;
        }
        // 20 is Graphics.TOP | Graphics.LEFT (16 + 4), placing the corner at x, y.
        this.painter.drawImage(image, x + this.offsetX, y + this.offsetY, 20);
        return true;
    }
}
