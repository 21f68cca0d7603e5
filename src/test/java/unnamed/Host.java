package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Boots MicroEmulator's headless host once and drives a ResourceLoader as GameCanvas does.
 */
final class Host {

    private static boolean started;
    /**
     * Static fields are set in order, so the emulator is running before the painter or any lcdui
     * image is made.
     */
    static final Image screen = start();
    static final Painter painter = new Painter();

    private static synchronized Image start() {
        if (!started) {
            started = true;
            // A resizable 240 by 320 device that runs HostMIDlet.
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
        // Loading into play takes these twelve frames; after six the bar is still filling.
        frames(loader, 12);
        return loader;
    }

    /** Runs count ticks, each followed by its paint. */
    static void frames(ResourceLoader loader, int count) {
        // The painter draws into the shared screen image again on every call.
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

    /** Seeds the game's random numbers so that the next throw shows these two faces. */
    static void dice(int first, int second) throws Exception {
        // Tries seeds from 0 until the first two nextInt(6) draws give the faces minus one. This
        // matches only if the throw draws twice in that order, and faces outside 1 to 6 never end
        // the loop.
        java.util.Random random = (java.util.Random) field(Util.class, "random").get(null);
        for (long seed = 0; ; seed++) {
            java.util.Random probe = new java.util.Random(seed);
            if (probe.nextInt(6) == first - 1 && probe.nextInt(6) == second - 1) {
                random.setSeed(seed);
                return;
            }
        }
    }

    /** A private field, opened to the tests. */
    static java.lang.reflect.Field field(Class type, String name) throws Exception {
        java.lang.reflect.Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** A level started on the shipped board, as the loader starts it. */
    static Container level(ResourceLoader loader) throws Exception {
        Container level = new Container(loader);
        // Half of the 240 by 320 screen.
        level.init(120, 160);
        level.start(new Menu(loader), 120, 160);
        return level;
    }

    /** A board of the shipped tiles, sorted, on a level of the loader's half screen. */
    static GameBoard board(ResourceLoader loader) throws Exception {
        Container level = new Container(loader);
        level.init(120, 160);
        GameBoard board = new GameBoard(new Menu(loader), level, loader);
        // Neighbours and hits are looked up only after the tiles are sorted.
        board.sortTiles();
        return board;
    }

    /** The view centred on each tile finds that tile under it. */
    static void assertEveryTileHits(GameBoard board) {
        for (int id = 0; id < Menu.slotCount(); id++) {
            board.snapToTile(id, true);
            org.junit.Assert.assertEquals(id, board.hitTest());
        }
    }

    /** Advances the level count times by 50 ms. */
    static void advance(Container level, int count) {
        for (int i = 0; i < count; i++) {
            level.advance(50);
        }
    }

    /** Advances the level in 50 ms steps until the turn has passed to the next piece. */
    static void playTurn(Container level) {
        int piece = Menu.startIndex();
        // At most 1000 steps, 50 seconds of game time, so a turn that never passes cannot hang the
        // test.
        for (int i = 0; i < 1000 && Menu.startIndex() == piece; i++) {
            level.advance(50);
        }
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so pixels compare as plain RGB.
        return rgb[0] & 0xffffff;
    }
}
