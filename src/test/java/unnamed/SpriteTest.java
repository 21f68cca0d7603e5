/*
 * Checks AnimatedSprite against frame data built in memory and against a sprite loaded through
 * Util. One helper writes the frame data in either byte order for SpriteData to parse, and another
 * draws a sprite into a 4x4 image and reads pixels back. Each test calls Host.load first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class SpriteTest {

    private static final int RED = 0xff0000;
    private static final int BLUE = 0x0000ff;

    /** One 2x1 frame at the image's origin, pivot on its left pixel; animation 0 shows it plain, animation 1 mirrored. */
    private static SpriteData data(boolean bigEndian) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The fourth header byte is the byte-order flag; when it is 0, every short written after
        // it goes through Platform.swapBytes.
        out.write(new byte[] {0, 0, 0, (byte) (bigEndian ? 1 : 0), 1, 2});
        int[] frame = {0, 0, 0, 2, 1, 0, 0, 0, 2, 1};
        for (int value : frame) {
            out.writeShort(bigEndian ? value : Platform.swapBytes((short) value));
        }
        // Eight more shorts follow, 0 for the first four and 2 for the rest, in the same byte
        // order as the frame.
        for (int i = 0; i < 8; i++) {
            out.writeShort(i >= 4 ? (bigEndian ? 2 : Platform.swapBytes((short) 2)) : 0);
        }
        out.write(new byte[] {1, 1, 0, 0});
        out.write(new byte[] {0, 0, 0, 0});
        out.write(new byte[] {0, 0, 0, 2});
        return new SpriteData(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    /**
     * Draws the sprite with its pivot at (1,1) on a fresh 4x4 image and returns row 1, columns 0
     * to 2. Alpha is masked off so the pixels compare against the plain RGB constants.
     */
    private static int[] drawn(AnimatedSprite sprite) {
        javax.microedition.lcdui.Image target = javax.microedition.lcdui.Image.createImage(4, 4);
        DrawContext d = new DrawContext(target.getGraphics(), 4, 4);
        sprite.draw(d, 1, 1);
        int[] rgb = new int[3];
        target.getRGB(rgb, 0, 3, 0, 1, 3, 1);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    @Test
    public void framesDrawPlainAndMirroredInEitherByteOrder() throws Exception {
        Host.load();
        Image image = new Image(javax.microedition.lcdui.Image.createRGBImage(new int[] {0xff000000 | RED, 0xff000000 | BLUE}, 2, 1, false));
        for (boolean bigEndian : new boolean[] {true, false}) {
            AnimatedSprite sprite = new AnimatedSprite(image, data(bigEndian));
            sprite.setFrame(0);
            assertEquals(2, sprite.getWidth());
            int[] plain = drawn(sprite);
            // With the pivot on the left pixel and drawn at x 1, red lands at column 1 and blue at
            // column 2.
            assertEquals(RED, plain[1]);
            assertEquals(BLUE, plain[2]);
            sprite.setFrame(1);
            // mirroring also mirrors the pivot, so the frame ends on the pivot's column
            int[] mirrored = drawn(sprite);
            // With the pivot at x 1, the mirrored pair spans columns 0 and 1, blue first.
            assertEquals(BLUE, mirrored[0]);
            assertEquals(RED, mirrored[1]);
        }
    }

    @Test
    public void anImageFlippedUpsideDownAndClippedAtTheTopShowsItsUpperRows() throws Exception {
        Host.load();
        Image image = new Image(javax.microedition.lcdui.Image.createRGBImage(new int[] {0xff000000 | RED, 0xff00ff00, 0xff000000 | BLUE}, 1, 3, false));
        javax.microedition.lcdui.Image target = javax.microedition.lcdui.Image.createImage(4, 4);
        // The image is red, green and blue from the top. Drawn with transform 0x40000000 at y -1,
        // its blue row falls above the target, which leaves green at row 0 and red at row 1 for
        // the one-column read at x 1.
        new AnimatedSprite(image, null).draw(new DrawContext(target.getGraphics(), 4, 4), 1, -1, 0x40000000);
        int[] rgb = new int[2];
        target.getRGB(rgb, 0, 1, 1, 0, 1, 2);
        assertEquals(0x00ff00, rgb[0] & 0xffffff);
        assertEquals(RED, rgb[1] & 0xffffff);
    }

    @Test
    public void shippedTileSpriteHasTheBoundsOfEachAnimation() throws Exception {
        Host.load();
        // Frames 65 and 14 have different bounds, so getWidth and getHeight follow whichever frame
        // is selected.
        AnimatedSprite tiles = Util.loadSprite(513, 512);
        tiles.setFrame(65);
        assertEquals(76, tiles.getWidth());
        assertEquals(59, tiles.getHeight());
        tiles.setFrame(14);
        assertEquals(7, tiles.getWidth());
        tiles.setFrame(500);
        assertEquals("an index past the animations keeps the frame", 7, tiles.getWidth());
    }
}
