/*
 * Lays out and draws a scrolling list of items from an ItemSource inside a rectangle, with
 * optional up and down arrow sprites. init or setSource runs layout, where Factory measures the
 * items into the items array and the number of lines that fit and the painted height are derived.
 * scrollUp and scrollDown move top, and draw paints the visible range and the arrows. items[0]
 * serves as the item count and top as a 1-based index, so the lines shown are
 * top..top+visibleCount-1.
 */
package unnamed;

public final class ListMenu {

  /**
   * contentHeight is the height of the visible lines plus 4 pixels of padding.
   */
  private int hAlign, vAlign, upArrow, downArrow, arrowX, top, visibleCount, contentHeight;
  private boolean hasUp, hasDown, mirrorDownArrow, scrollByLine, expand;
  private short[] items = new short[250];
  private short measureLimit = 124;
  private ItemSource source;
  private Screen font;
  private Rect bounds = new Rect(), paint = new Rect();
  private AnimatedSprite arrows;

  public final void init(Screen font, ItemSource source, Rect area, int hint, boolean expand) { init(font, source, area, null, -1, -1, hint, expand); }

  public final void init(Screen font, ItemSource source, Rect area, AnimatedSprite arrows, int upFrame, int downFrame, int hint, boolean expand) {
    this.expand = expand;
    this.source = source;
    this.font = font;
    this.bounds.set(area);
    this.paint.set(this.bounds);
    this.top = 1;
    this.hasUp = false;
    this.hasDown = false;
    this.contentHeight = 0;
    // hint bits: 0-1 horizontal alignment (1 centre, other nonzero right), 2-3 vertical centring,
    // 0x60 line-by-line scrolling, 256 drawing the down arrow as a flipped up arrow.
    this.hAlign = hint & 3;
    this.vAlign = hint & 12;
    this.mirrorDownArrow = (hint & 256) != 0;
    if (arrows != null && upFrame >= 0 && downFrame >= 0) {
      this.arrows = arrows;
      this.upArrow = upFrame;
      this.downArrow = downFrame;
      this.arrows.setFrame(this.upArrow);
      // The arrow column sits against the area's right edge, sized from the up frame.
      this.arrowX = this.bounds.x + this.bounds.width - this.arrows.getWidth();
    } else {
      this.arrows = null;
      this.upArrow = -1;
      this.downArrow = -1;
    }
    if (this.source != null) {
      this.layout(0);
    }
    if ((hint & 0x60) != 0) {
      this.scrollByLine = true;
    } else this.scrollByLine = false;
  }

  public final void setSource(ItemSource source) {
    this.source = source;
    this.top = 1;
    this.layout(0);
  }

  public final void scrollDown() {
    // Example: 10 items, 4 visible, paging from top 5: top becomes 9, then is pulled back to 10 -
    // 4 + 1 = 7 so the last page shows items 7..10.
    if (this.top + this.visibleCount < this.items[0] + 1) {
      if (this.scrollByLine) { this.top++; } else { this.top += this.visibleCount; }
      if (this.top + this.visibleCount > this.items[0] + 1) { this.top = this.items[0] - this.visibleCount + 1; }
    }
  }

  public final void scrollUp() {
    if (this.top > 1) {
      if (this.scrollByLine) { this.top--; } else { this.top -= this.visibleCount; }
      // Paging can overshoot below the first item, so top is clamped to 1.
      if (this.top <= 0) this.top = 1;
    }
  }

  /**
   * widthOffset is 0 on the first pass; a negative value narrows the measuring width to leave room
   * for the arrow column.
   */
  private void layout(int widthOffset) {
    this.font.beginDraw();
    this.paint.set(this.bounds);
    int w = this.paint.width - 4 + widthOffset;
    Factory.measureItems(this.source, this.items, w, this.measureLimit);
    // Example: an area 54 high with items 10 high fits (54 - 4) / 10 = 5 lines.
    this.visibleCount = (this.paint.height - 4) / Factory.getItemHeight();
    // expand shows every item and grows the painted height to match; otherwise the count is
    // clamped to the items and the painted area only shrinks.
    if (this.expand) this.visibleCount = this.items[0];
    else  if (this.visibleCount > this.items[0]) this.visibleCount = this.items[0];
    this.contentHeight = this.visibleCount * Factory.getItemHeight() + 4;
    if (this.expand) this.paint.height = this.contentHeight;
    else if (this.paint.height > this.contentHeight) this.paint.height = this.contentHeight;
    // items do not all fit: measure again leaving room for the arrows
    if (!this.isAtEnd() && widthOffset == 0 && this.arrows != null && this.upArrow >= 0) {
      // Recursion stops after one level because widthOffset is then nonzero; the second pass
      // resets paint from bounds.
      this.arrows.setFrame(this.upArrow);
      this.layout(-(this.arrows.getWidth() + 4));
    }
    this.hasUp = this.top != 1 && this.arrows != null && this.upArrow >= 0;
    this.hasDown = this.top + this.visibleCount <= this.items[0] && this.arrows != null && this.downArrow >= 0;
  }

  public final Rect getArea() {
    return this.paint;
  }

  public final void draw(DrawContext d) {
    int x = this.paint.x + 2, y = this.paint.y + 2, align = 0, w = 0;
    x += d.offsetX; y += d.offsetY;
    // Recomputed here because scrolling changes top without running layout.
    this.hasUp = this.top != 1 && this.arrows != null && this.upArrow >= 0;
    this.hasDown = this.top + this.visibleCount <= this.items[0] && this.arrows != null && this.downArrow >= 0;
    if (this.arrows != null && (this.hasUp || this.hasDown)) {
      this.arrows.setFrame(this.upArrow);
      w = this.arrows.getWidth() + 4;
    }
    Factory.setPainter(d.painter);
    if (this.hAlign != 0) {
      if (this.hAlign == 1) { x += (this.paint.width - w - 4) >> 1; } else { x += this.paint.width - w - 4; }
      // 1 and 8 equal Graphics.HCENTER and Graphics.RIGHT.
      if (this.hAlign == 1) { align = 1; } else { align = 8; }
    }
    // Vertical centring applies only when the content fits within bounds.
    if ((this.vAlign & 0xc) != 0 && this.bounds.height - this.contentHeight >= 0) {
      y = this.bounds.y + 2 + d.offsetY + ((this.bounds.height - this.contentHeight) >> 1);
    }
    this.font.beginDraw();
    Factory.drawItems(this.source, this.items, this.top, this.visibleCount, x, y, align);
    if (this.hasUp) {
      this.arrows.setFrame(this.upArrow);
      // Passing arrowX - anchor.x puts the frame's left edge at arrowX, since draw places the
      // frame at x + anchor.x.
      this.arrows.draw(d, this.arrowX - this.arrows.anchor.x, this.paint.y + (this.arrows.getHeight() >> 1));
    }
    if (this.hasDown) {
      if (this.mirrorDownArrow) {
        // the up arrow drawn flipped vertically
        this.arrows.setFrame(this.upArrow);
        this.arrows.draw(d, this.arrowX - this.arrows.anchor.x, this.paint.y + this.paint.height - (this.arrows.getHeight() >> 1) - 1, 0x40000000);
        return;
      }
      this.arrows.setFrame(this.downArrow);
      this.arrows.draw(d, this.arrowX - this.arrows.anchor.x, this.paint.y + this.paint.height - (this.arrows.getHeight() >> 1) - 1);
    }
  }

  public final boolean isAtEnd() {
    // True once the last item, index items[0], falls inside the visible range.
    if (this.top + this.visibleCount >= this.items[0] + 1) return true;
    return false;
  }

}
