/*
 * Forwards drawing calls to a MIDP Graphics, unwrapping each Image to its nativeImage; setGraphics
 * must supply the Graphics before any drawing call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Painter {

  Graphics g;

  public final void setGraphics(Object graphics) {
    this.g = (Graphics)graphics;
  }

  Painter() {}

  public final void drawLine(int x1, int y1, int x2, int y2) {
    g.drawLine(x1, y1, x2, y2);
  }

  public final void drawRect(int x, int y, int w, int h) {
    g.drawRect(x, y, w, h);
  }

  public final void drawRegion(Image source, int xSrc, int ySrc, int width, int height, int transform, int x, int y, int anchor) {
    g.drawRegion(source.nativeImage, xSrc, ySrc, width, height, transform, x, y, anchor);
  }

  public final void drawRgb(Object rgb, int scanLength, int width, int height) {
    // Draws from array offset 0 at the origin with alpha processing off.
    g.drawRGB((int[])rgb, 0, scanLength, 0, 0, width, height, false);
  }

  public final void fillRect(int x, int y, int width, int height) {
    g.fillRect(x, y, width, height);
  }

  public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
    g.fillTriangle(x1, y1, x2, y2, x3, y3);
  }

  public final void setClip(int x, int y, int width, int height) {
    g.setClip(x, y, width, height);
    // clipRect intersects the new clip with the same rectangle, so the clip ends up exactly this
    // rectangle.
    g.clipRect(x, y, width, height);
  }

  public final void setColor(int color) {
    g.setColor(color);
  }

  public final void drawImage(Image image, int x, int y, int anchor) {
    g.drawImage(image.nativeImage, x, y, anchor);
  }

}
