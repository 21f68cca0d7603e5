/*
 * A mutable rectangle with public position and size. It is set in place from four values or from
 * another rectangle, and intersect clips it in place. Platform pools instances through obtainRect
 * and releaseRect.
 */
package unnamed;

public final class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void set(Rect other) {
        set(other.x, other.y, other.width, other.height);
    }

    /**
     * Clips this rectangle to the other one; true when anything is left.
     */
    public final boolean intersect(Rect other) {
        // The right and bottom edges are taken before x and y are overwritten. For example, x 0,
        // width 10 against x 5, width 10 gives right 10, x 5 and width 5.
        int right = Math.min(this.x + this.width, other.x + other.width);
        int bottom = Math.min(this.y + this.height, other.y + other.height);
        this.x = Math.max(this.x, other.x);
        this.y = Math.max(this.y, other.y);
        this.width = right - this.x;
        this.height = bottom - this.y;
        return this.width > 0 && this.height > 0;
    }
}
