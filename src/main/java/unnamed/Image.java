package unnamed;

/**
 * An lcdui image.
 */
public final class Image {

    final javax.microedition.lcdui.Image nativeImage;

    Image(javax.microedition.lcdui.Image nativeImage) {
        this.nativeImage = nativeImage;
    }

    public final int getWidth() {
        return this.nativeImage.getWidth();
    }

    public final int getHeight() {
        return this.nativeImage.getHeight();
    }

    public final Object getGraphics() {
        return this.nativeImage.getGraphics();
    }

    /** Copies w by h pixels from the top left corner into rgb, scan ints a row. */
    public final void getPixels(int[] rgb, int scan, int w, int h) {
        // lcdui needs scan >= w and room in rgb for (h - 1) * scan + w ints.
        this.nativeImage.getRGB(rgb, 0, scan, 0, 0, w, h);
    }
}
