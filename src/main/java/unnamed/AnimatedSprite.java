/*
 * Draws one image either whole or, with SpriteData, as frames cut from a sheet that can play as an
 * animation. setFrame picks an animation or falls back to a still frame. updateFrameIndex maps the
 * animation step to a sheet frame, and updateBounds then refreshes the frame and anchor rectangles
 * and the flip bits in transform. draw places the frame by its pivot, clips it against the
 * DrawContext target and paints it. The flags overload ORs extra transform bits in for a single
 * call and restores them afterward.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite {
  private Image image;
  private Rect drawArea;
  private SpriteData data;
  /**
   * animation is -1 when nothing plays; animFrame is then the still frame index, otherwise the
   * step within the animation. transform uses 0x80000000 for a horizontal mirror and 0x40000000
   * for a vertical flip.
   */
  private int transform, animation, animFrame, time, frameTime, frameIndex;

  public AnimatedSprite() {}

  public final int getWidth() { return this.frame.width; }
  public final int getHeight() { return this.frame.height; }

  /**
   * frame is the bounding box relative to the pivot; anchor is the current frame's rectangle with
   * its pivot at the origin, so draw can reuse it unchanged for position (0, 0).
   */
  public Rect frame, anchor;

  /**
   * Starts with no animation on frame 0, so the bounds come from the first frame's data, or from
   * the whole image when data is null.
   */
  public AnimatedSprite(Image image, SpriteData data) { drawArea = new Rect(); frame = new Rect(); anchor = new Rect();
    this.image = image; this.data = data;
    animation = -1; updateBounds();
  }

  // Places the current frame's image rectangle so that its pivot lands on (x, y).
  private void placeFrame(Rect rect, int x, int y) {
    if (data == null) { rect.set(x, y, image.getWidth(), image.getHeight()); return; }
    // offsetX/offsetY are the pivot's distance from the top-left of the cut-out frame rectangle.
    int offsetX = data.framePivotX[frameIndex] - data.frameOffsetX[frameIndex];
    int offsetY = data.framePivotY[frameIndex] - data.frameOffsetY[frameIndex];
    int width = data.frameWidth[frameIndex];
    int height = data.frameHeight[frameIndex];
    if (animation != -1) {
      // Example: pivot 10, offset 2 and width 20 give offsetX 8; mirrored it becomes 20 - 1 - 8 =
      // 11, so the rectangle starts at x - 11.
      if ((data.animFrameFlags[animation][animFrame] & 2) != 0) { offsetX = width - 1 - offsetX; }
      if ((data.animFrameFlags[animation][animFrame] & 1) != 0) { offsetY = height - 1 - offsetY; }
      offsetX -= data.animFrameOffsetX[animation][animFrame];
      offsetY -= data.animFrameOffsetY[animation][animFrame];
    }
    rect.set(x - offsetX, y - offsetY, width, height);
  }

  /**
   * Must run after animation, animFrame or frameIndex change, since frame, anchor and transform
   * are all derived from them.
   */
  private void updateBounds() {
    if (data == null) { frame.set(0, 0, image.getWidth(), image.getHeight()); }
    else {
      int px, py, w, h;
      if (animation == -1) { px = data.framePivotX[frameIndex]; py = data.framePivotY[frameIndex]; w = data.frameBoundsWidth[frameIndex]; h = data.frameBoundsHeight[frameIndex]; }
      else { px = data.animPivotX[animation]; py = data.animPivotY[animation]; w = data.animBoundsWidth[animation]; h = data.animBoundsHeight[animation]; }
      // Negating the pivot makes frame pivot-relative, e.g. pivot (8, 16) with bounds 16x16 gives
      // (-8, -16, 16, 16).
      frame.set(0 - px, 0 - py, w, h);
    }
    placeFrame(anchor, 0, 0);
    // transform is rebuilt from the step flags each time, so flip bits never carry over from a
    // previous frame; flag 2 sets the horizontal bit and flag 1 the vertical bit.
    transform = 0;
    if (data != null && animation != -1) {
      int flags = data.animFrameFlags[animation][animFrame];
      if ((flags & 2) != 0) { transform |= 0x80000000; }
      if ((flags & 1) != 0) { transform |= 0x40000000; }
    }
  }

  public void setFrame(int frameIndex) {
    int index = frameIndex;
    // Without sprite data, or for any index outside 0..animCount-1, animation is off, and the
    // current frameIndex is then kept as a plain frame.
    if (data == null || index < 0 || index >= data.animCount) { index = -1; }
    // animFrame copies frameIndex so a later updateFrameIndex maps back to the same sheet frame.
    if (index == -1) { animation = index; animFrame = this.frameIndex; frameTime = 0; updateBounds(); return; }
    animFrame = 0; frameTime = 0; animation = index;
    int t = time;
    if (animation != -1) {
      int previous = animFrame;
      time = t;
      // step = time * (animSpeed & 63) / 1000, e.g. time 500 at speed 20 gives step 10.
      int step = time * (data.animSpeed[animation] & 63) / 1000;
      // Bit 64 loops: the step wraps modulo the frame count, negative steps wrapping upward, so
      // with 4 frames step 10 gives 2 and step -1 gives 3. Without it the step is clamped to
      // 0..count-1, so step 10 gives 3.
      if ((data.animSpeed[animation] & 64) != 0) {
        int count = data.animFrameCounts[animation];
        if (step < 0) { animFrame = (step + 1) % count + count - 1; } else { animFrame = step % count; }
      } else if (step < 0) {
        animFrame = 0;
      } else if (step >= data.animFrameCounts[animation]) {
        animFrame = data.animFrameCounts[animation] - 1;
      } else {
        animFrame = step;
      }
      if (previous != animFrame) { updateFrameIndex(); updateBounds(); }
    }
    // Runs regardless of whether animFrame changed, so the new animation's frame and bounds are
    // always applied.
    updateFrameIndex();
    updateBounds();
  }

  public final boolean draw(DrawContext d, int x, int y) {
    // drawArea starts as anchor, the frame placed at the origin; any other position places it
    // again around (x, y).
    drawArea.set(anchor);
    if (x != 0 || y != 0) placeFrame(drawArea, x, y);
    if (data == null) {
      // Without data, transform can only be nonzero through the flags overload, because
      // updateBounds clears it.
      if (transform != 0) {
        x = drawArea.x + d.offsetX; y = drawArea.y + d.offsetY;
        d.clipArea.set(x, y, image.getWidth(), image.getHeight());
        if (!d.clipArea.intersect(d.target)) return false;
        int flip = 0, srcY = d.clipArea.y - y;
        // With vertical flip the source y is mirrored, so clipping at the top removes source rows
        // from the bottom.
        if ((transform & 0x40000000) != 0) srcY = image.getHeight() - d.clipArea.height - srcY;
        if ((transform & 0x80000000) != 0) {
          if ((transform & 0x40000000) != 0) flip = Sprite.TRANS_ROT180; else flip = Sprite.TRANS_MIRROR;
        } else { if ((transform & 0x40000000) != 0) flip = Sprite.TRANS_MIRROR_ROT180; else flip = Sprite.TRANS_NONE; }
        // Mirrored horizontally, the visible columns are read from the right end of the image.
        if ((transform & 0x80000000) != 0) {
          if (d.clipArea.x <= x) d.painter.drawRegion(image, image.getWidth() - d.clipArea.width, srcY, d.clipArea.width, d.clipArea.height, flip, d.clipArea.x, d.clipArea.y, Graphics.TOP | Graphics.LEFT);
          else d.painter.drawRegion(image, image.getWidth() - d.clipArea.width + x, srcY, d.clipArea.width, d.clipArea.height, flip, d.clipArea.x, d.clipArea.y, Graphics.TOP | Graphics.LEFT);
        } else d.painter.drawRegion(image, d.clipArea.x - x, srcY, d.clipArea.width, d.clipArea.height, flip, d.clipArea.x, d.clipArea.y, Graphics.TOP | Graphics.LEFT);
        return true;
      }
      return d.drawImage(image, drawArea.x, drawArea.y);
    }
    // bit 4 of the frame flags hides the frame
    if (animation != -1 && (data.animFrameFlags[animation][animFrame] & 4) != 0) { return false; }
    if (animation != -1) { drawArea.x -= data.animPivotX[animation]; drawArea.y -= data.animPivotY[animation]; }
    int nw = drawArea.width, nh = drawArea.height, sx = data.frameSrcX[frameIndex], sy = data.frameSrcY[frameIndex];
    x = drawArea.x + d.offsetX; y = drawArea.y + d.offsetY;
    // Width and height are cut so the region never reads past the sheet's right or bottom edge
    // starting at (sx, sy).
    if (nw > (image.getWidth() - sx)) nw = (image.getWidth() - sx); if (nh > (image.getHeight() - sy)) nh = (image.getHeight() - sy);
    d.clipArea.set(x, y, nw, nh);
    if (!d.clipArea.intersect(d.target)) return false;
    if (transform == 0) {
      d.painter.drawRegion(image, sx + d.clipArea.x - x, sy + d.clipArea.y - y, d.clipArea.width, d.clipArea.height, Sprite.TRANS_NONE, d.clipArea.x, d.clipArea.y, Graphics.TOP | Graphics.LEFT);
      return true;
    }
    // On a flipped axis, screen columns clipped at one edge come from the opposite source edge: nw
    // 20 with 5 columns clipped on the left under a mirror gives srcX = sx, dropping source
    // columns sx+15..sx+19.
    int flip, srcX, srcY;
    if ((transform & 0x80000000) != 0) {
      if ((transform & 0x40000000) != 0) {
        flip = Sprite.TRANS_ROT180;
        srcX = sx - d.clipArea.x - d.clipArea.width + x + nw;
        srcY = sy - d.clipArea.y - d.clipArea.height + y + nh;
      } else {
        flip = Sprite.TRANS_MIRROR;
        srcX = sx - d.clipArea.x - d.clipArea.width + x + nw;
        srcY = sy + d.clipArea.y - y;
      }
    } else if ((transform & 0x40000000) != 0) {
      flip = Sprite.TRANS_MIRROR_ROT180;
      srcX = sx + d.clipArea.x - x;
      srcY = sy - d.clipArea.y - d.clipArea.height + y + nh;
    } else {
      flip = Sprite.TRANS_NONE;
      srcX = sx + d.clipArea.x - x;
      srcY = sy + d.clipArea.y - y;
    }
    d.painter.drawRegion(image, srcX, srcY, d.clipArea.width, d.clipArea.height, flip, d.clipArea.x, d.clipArea.y, Graphics.TOP | Graphics.LEFT);
    return true;
  }

  /**
   * The 0x80000000 and 0x20000000 branches read framePivotX, so they require data.
   */
  public final boolean draw(DrawContext d, int x, int y, int flags) {
    int savedTransform = this.transform;
    // Minus binds before <<, so x moves by (pivotX - (width >> 1)) * 2; pivot 6 and width 20 give
    // -8.
    if ((flags & 0x80000000) != 0) { x += data.framePivotX[frameIndex] - (frame.width >> 1) << 1; }
    else {
      if ((flags & 0x20000000) != 0) {
        // 0x20000000 is replaced by the mirror bit, with x shifted using the frame and anchor
        // edges.
        flags = flags & 0xdfffffff | 0x80000000;
        x += frame.x + frame.width - (anchor.x + anchor.width + data.framePivotX[frameIndex]) - (anchor.x + data.framePivotX[frameIndex] - frame.x);
      } else {
        if ((flags & 0x10000000) != 0) {
          flags &= 0xefffffff;
          // Centres the frame on (x, y) by moving back the anchor offset plus half its size.
          x -= anchor.x + (anchor.width >> 1); y -= anchor.y + (anchor.height >> 1);
        }
      }
    }
    // Any remaining flag bits join transform for this one draw only; restoring the saved value
    // keeps them from persisting.
    this.transform |= flags;
    boolean r = draw(d, x, y);
    this.transform = savedTransform;
    return r;
  }

  private void updateFrameIndex() {
    if (animation == -1) { frameIndex = animFrame; return; }
    frameIndex = data.animFrameIds[animation][animFrame];
  }

}
