/*
 * Checks the loading bar's colours midway through loading, then the board and start tile once
 * loading ends.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class LoadingTest {

    private static final int BOARD = 0xba7d3d;

    @Test
    public void loadingFillsTheBarThenShowsTheBoard() {
        ResourceLoader loader = Host.loader();
        Host.frames(loader, 6);
        // After six frames the bar is filled at its left end but not at its right.
        assertEquals("the filled part of the bar", 0x007dc1, Host.pixel(20, 150));
        assertEquals("the bar still to fill", 0x2d2d2d, Host.pixel(200, 150));
        Host.frames(loader, 6);
        assertEquals(BOARD, Host.pixel(0, 0));
        assertEquals(BOARD, Host.pixel(200, 150));
        assertNotEquals("the start tile under the view", BOARD, Host.pixel(90, 160));
    }
}
