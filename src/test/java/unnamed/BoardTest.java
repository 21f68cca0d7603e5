/*
 * Checks the shipped board's neighbour lookup and hit test, and how the level's keys move the
 * focus and scroll the view.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class BoardTest {

    /**
     * JUnit builds a new instance for each test, so each test starts from a freshly loaded game.
     */
    private final ResourceLoader loader = Host.load();

    @Test
    public void theShippedBoardSortsIntoNeighboursAndHits() throws Exception {
        GameBoard board = Host.board(this.loader);
        // tile 0 stands at column 1, row 0: tile 25 below it, tile 1 at its lower right
        assertEquals(25, board.findNeighbor(0, 1));
        assertEquals(1, board.findNeighbor(0, 5));
        // There is no neighbour in direction 0, so the lookup gives -1.
        assertEquals(-1, board.findNeighbor(0, 0));
        // tile 1, an even column, meets tile 0 up left and tile 25 down left
        assertEquals(0, board.findNeighbor(1, 2));
        assertEquals(25, board.findNeighbor(1, 4));
        Host.assertEveryTileHits(board);
    }

    @Test
    public void arrowsMoveTheFocusAndNumberKeysScroll() throws Exception {
        Container level = Host.level(this.loader);
        assertEquals(0, level.getFocus());
        level.keyPressed(8);
        assertEquals(1, level.getFocus());
        level.keyPressed(2);
        // Tile 1 has nothing below it, so key 2 leaves the focus where it is.
        assertEquals("no tile below", 1, level.getFocus());
        level.keyPressed(4);
        assertEquals(0, level.getFocus());
        level.keyPressed(32768);
        level.keyPressed(32768);
        // After two scrolls the focus lands on tile 25.
        assertEquals(25, level.getFocus());
    }

    @Test
    public void fireOffTheTilesSnapsToTheNearest() throws Exception {
        Container level = Host.level(this.loader);
        // Four presses of 8192 and two of 32768 leave the view over a free lot, with no focus.
        // Fire then gets 40 steps of 50 ms to snap to a tile.
        for (int i = 0; i < 4; i++) {
            level.keyPressed(8192);
        }
        level.keyPressed(32768);
        level.keyPressed(32768);
        assertEquals("a free lot under the view", -1, level.getFocus());
        level.keyPressed(16);
        Host.advance(level, 40);
        assertNotEquals(-1, level.getFocus());
    }
}
