package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Boots MicroEmulator's headless host once and drives a ResourceLoader as GameCanvas does.
 */
final class Host {

    private static boolean started;
    static final Image screen = start();
    static final Painter painter = new Painter();

    private static synchronized Image start() {
        if (!started) {
            started = true;
            org.microemu.app.Headless.main(new String[] {"--resizableDevice", "240", "320", "unnamed.HostMIDlet"});
        }
        return Image.createImage(240, 320);
    }

    /** A game on a 240x320 canvas, started as GameCanvas starts it. */
    static ResourceLoader loader() {
        ResourceLoader loader = new ResourceLoader(new GameCanvas());
        loader.init();
        return loader;
    }

    /** A game run through its loading steps into play. */
    static ResourceLoader load() {
        ResourceLoader loader = loader();
        frames(loader, 12);
        return loader;
    }

    /** Runs count ticks, each followed by its paint. */
    static void frames(ResourceLoader loader, int count) {
        painter.setGraphics(screen.getGraphics());
        for (int i = 0; i < count; i++) {
            loader.tick(System.currentTimeMillis());
            loader.render(painter);
        }
    }

    /** A key press and release. */
    static void key(ResourceLoader loader, int key) {
        loader.keyPressed(key);
        loader.keyReleased(key);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
