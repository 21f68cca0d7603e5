/*
 * Tests text wrapping through Factory.measureItems, and paging and drawing in ListMenu, both fed
 * by ItemSource strings in which a bar separates items. The loader field runs Host.load for each
 * test instance and supplies font 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TextTest {

    private final ResourceLoader loader = Host.load();

    /**
     * Runs measureItems into a 250-short buffer. The asserts read slot 0 as the line count and the
     * slots after it as character offsets where lines start and end.
     */
    private static short[] wrap(String text, int width) {
        short[] lines = new short[250];
        Factory.measureItems(new ItemSource(text), lines, width, 124);
        return lines;
    }

    @Test
    public void wrapsAtSpacesBarsAndOverlongWords() {
        this.loader.getFont(0).beginDraw();
        // glyphs are 6 pixels wide with their gap, a space 4
        short[] lines = wrap("aaa bbb|ccc", 100);
        assertEquals(2, lines[0]);
        assertEquals(0, lines[1]);
        assertEquals(7, lines[2]);
        assertEquals(8, lines[3]);
        // At width 30, "aaa" takes 18 pixels, and adding the space and "bbb" makes 40, so the
        // break falls at the space: the first line ends at 3 and the next starts at 4.
        lines = wrap("aaa bbb ccc", 30);
        assertEquals(3, lines[0]);
        assertEquals(3, lines[2]);
        assertEquals(4, lines[3]);
        // Five glyphs use exactly 30 pixels, so a word with no space is cut after its fifth
        // letter.
        lines = wrap("aaaaaaaaaa", 30);
        assertEquals(2, lines[0]);
        assertEquals(5, lines[2]);
    }

    @Test
    public void listScrollsByPagesAndDrawsItsLines() {
        ListMenu list = new ListMenu();
        Rect area = new Rect(100, 40);
        // Ten items in a 40-pixel-high area need two scrollDown calls before isAtEnd reports true.
        list.init(this.loader.getFont(0), new ItemSource("1|2|3|4|5|6|7|8|9|10"), area, 0, false);
        assertFalse(list.isAtEnd());
        list.scrollDown();
        assertFalse(list.isAtEnd());
        list.scrollDown();
        assertTrue(list.isAtEnd());
        list.scrollUp();
        assertFalse(list.isAtEnd());

        javax.microedition.lcdui.Image target = javax.microedition.lcdui.Image.createImage(100, 40);
        DrawContext d = new DrawContext(target.getGraphics(), 100, 40);
        d.clear(null, 0);
        list.draw(d);
        int[] rgb = new int[100 * 10];
        target.getRGB(rgb, 0, 100, 0, 0, 100, 10);
        // The target is cleared before drawing, and any white pixel in the top ten rows counts as
        // the first line being drawn.
        boolean white = false;
        for (int pixel : rgb) {
            white |= (pixel & 0xffffff) == 0xffffff;
        }
        assertTrue("the first line's glyphs", white);
    }
}
