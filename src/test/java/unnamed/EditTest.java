/*
 * Drives a level through its editing commands and checks the board through Menu's static state.
 * Tile positions come from collectTiles, indexed by tile id. Free lots come from fillPathArrays,
 * up to maxPathIndex. The shipped board has 26 tiles, so a newly built tile takes id 26.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EditTest {

    private final ResourceLoader loader = Host.load();
    /**
     * Both arrays hold 46 entries, the size used by every Menu call in this class.
     */
    private final int[] columns = new int[46];
    private final int[] rows = new int[46];

    private int tiles() {
        return Menu.collectTiles(this.columns, this.rows, new int[46], new int[46]);
    }

    /**
     * A cell is a free lot when it is among the first maxPathIndex entries that fillPathArrays
     * writes.
     */
    private static boolean isLot(int column, int row) {
        int[] columns = new int[46];
        int[] rows = new int[46];
        Menu.fillPathArrays(columns, rows, new int[46]);
        for (int i = 0; i < Menu.maxPathIndex(); i++) {
            if (columns[i] == column && rows[i] == row) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the level 3 seconds, in 50 ms steps, before the board is read.
     */
    private static void settle(Container level) {
        Host.advance(level, 60);
    }

    @Test
    public void buildPutsANewTileOnTheChosenLot() throws Exception {
        Container level = Host.level(this.loader);
        level.dispatch(551);
        level.keyPressed(8);
        level.keyPressed(16);
        settle(level);
        assertEquals(27, tiles());
        assertEquals(5, Menu.maxPathIndex());
        assertEquals("the lot right of the first one", 5, this.columns[26]);
        assertEquals(1, this.rows[26]);
        // A built tile takes the level's default kind.
        assertEquals(level.defaultValue(), Menu.kindAt(26));
    }

    @Test
    public void keysThatAreNoDirectionLeaveTheNewTileWhereItIs() throws Exception {
        Container level = Host.level(this.loader);
        level.dispatch(551);
        // the left soft key, then 0, 1, 3, 5, 7 and 9
        for (int key : new int[] {32, 128, 256, 1024, 4096, 16384, 65536}) {
            level.keyPressed(key);
        }
        level.keyPressed(16);
        settle(level);
        tiles();
        assertEquals("the first lot", 3, this.columns[26]);
        assertEquals(1, this.rows[26]);
    }

    @Test
    public void moveTakesATileToALotAndFreesItsCell() throws Exception {
        Container level = Host.level(this.loader);
        level.keyPressed(8);
        assertEquals(1, level.getFocus());
        level.dispatch(552);
        // Key 2 sends tile 1 to the lot lying most downward, (4, 2). Its old cell (2, 0) becomes a
        // free lot.
        level.keyPressed(2);
        level.keyPressed(16);
        settle(level);
        assertEquals(26, tiles());
        assertTrue(isLot(2, 0));
        assertTrue(!isLot(this.columns[1], this.rows[1]));
        assertEquals("the lot that lies most downward", 4, this.columns[1]);
        assertEquals(2, this.rows[1]);
    }

    @Test
    public void theCounterItemPreviewsThenAddsItsKind() throws Exception {
        Container level = Host.level(this.loader);
        level.keyPressed(8);
        level.keyPressed(16);
        settle(level);
        for (int i = 0; i < 3; i++) {
            level.keyPressed(2);
        }
        // With the cursor shown, the kind is only previewed through extraAt. Fire adds it to
        // countAt, and key 64 closes the cursor.
        level.keyPressed(8);
        assertTrue(Menu.hasCursor());
        assertEquals(1, Menu.extraAt(1, 1));
        assertEquals(0, Menu.extraAt(1, 0));
        level.keyPressed(16);
        assertEquals(1, Menu.countAt(1, 1));
        level.keyPressed(64);
        assertTrue(!Menu.hasCursor());
    }

    @Test
    public void mapShowsOverTheBoard() throws Exception {
        Container level = Host.level(this.loader);
        // panelPixels counts pixels of the map panel's colour. The first dispatch shows many of
        // them, and the second dispatch leaves none.
        javax.microedition.lcdui.Image target = javax.microedition.lcdui.Image.createImage(120, 160);
        DrawContext d = new DrawContext(target.getGraphics(), 120, 160);
        level.dispatch(554);
        level.paint(d);
        assertTrue("the map's panel", panelPixels(target) > 1000);
        level.dispatch(554);
        level.paint(d);
        assertEquals(0, panelPixels(target));
    }

    private static int panelPixels(javax.microedition.lcdui.Image image) {
        int[] rgb = new int[120 * 160];
        image.getRGB(rgb, 0, 120, 0, 0, 120, 160);
        int count = 0;
        for (int pixel : rgb) {
            if ((pixel & 0xffffff) == 0x2d2d2d) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void theTemporaryTileKeepsEveryIdAndSteeringFollowsTheKey() throws Exception {
        GameBoard board = Host.board(this.loader);
        int count = Menu.maxPathIndex();
        int[] columns = new int[count];
        int[] rows = new int[count];
        Menu.fillPathArrays(columns, rows, new int[count]);
        // The temporary tile starts on the first lot, column 3. Steering 8 takes it to column 5,
        // and steering 2 takes it to row 2. Every id still hits its own tile while the path is
        // loaded and after it is cleared.
        board.loadPath(columns, rows, new int[count], count, true, false);
        assertEquals(3, board.pathColumn());
        board.steerToward(8);
        assertEquals(5, board.pathColumn());
        board.steerToward(2);
        assertEquals(2, board.pathRow());
        Host.assertEveryTileHits(board);
        board.clearPath();
        Host.assertEveryTileHits(board);
    }

    @Test
    public void withNoLotsLeftBuildDoesNothing() throws Exception {
        Container level = Host.level(this.loader);
        // Builds until no free lot is left. Each pass must use a lot, or the loop does not end.
        while (Menu.maxPathIndex() > 0) {
            level.dispatch(551);
            level.keyPressed(16);
            settle(level);
        }
        // With no lots, the build leaves key 8 to move the focus as usual.
        level.dispatch(551);
        level.keyPressed(8);
        assertEquals("the arrow moves the focus again", 1, level.getFocus());
    }
}
