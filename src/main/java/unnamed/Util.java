package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

/**
 * 16.16 fixed point, interpolation, random numbers and sprite loading.
 */
public final class Util {

    private static final Random random = new Random();

    private Util() {
    }

    public static int toFixed(int value) {
        // 3 becomes 196608; only values within plus or minus 32767 fit.
        return value << 16;
    }

    public static int fromFixed(int value) {
        // The shift floors, so -0.5 (-32768) gives -1, not 0.
        return value >> 16;
    }

    public static int mul(int a, int b) {
        // The product is taken in long so it cannot overflow before the shift: 1.5 times 2.0 is
        // 98304 * 131072 >> 16 = 196608, which is 3.0.
        return (int) ((long) a * b >> 16);
    }

    public static int div(int a, int b) {
        // A zero b throws ArithmeticException.
        return (int) (((long) a << 16) / b);
    }

    public static int sqrt(int value) {
        // sqrt(v / 65536) * 65536 equals sqrt(v * 65536), so 4.0 (262144) gives 2.0 (131072).
        return (int) Math.sqrt((double) value * 65536.0);
    }

    public static int invert(int value) {
        return div(65536, value);
    }

    /** Length of the vector (a, b), both fixed point, computed in double so it cannot overflow. */
    public static int hypot(int a, int b) {
        return (int) Math.sqrt((double) a * a + (double) b * b);
    }

    /** a at t 0, b at t total, on the straight line between. */
    public static int lerp(int a, int b, int t, int total) {
        if (total == 0) {
            return b;
        }
        // A t beyond total goes past b, and the division truncates toward zero.
        return a + (int) ((long) (b - a) * t / total);
    }

    /** 0 to n - 1. */
    public static int random(int n) {
        // n must be positive. Host.dice reaches this field by its name through reflection.
        return random.nextInt(n);
    }

    public static void collectGarbage() {
        System.gc();
    }

    /** A sprite from the image resource imageId and the SpriteData resource dataId. */
    public static AnimatedSprite loadSprite(int imageId, int dataId) throws IOException {
        return new AnimatedSprite(loadImage(imageId, false), loadData(dataId));
    }

    /** The frames and animations of the SpriteData resource id. */
    static SpriteData loadData(int id) throws IOException {
        return new SpriteData(new DataInputStream(new ByteArrayInputStream(Platform.loadBytes(id))));
    }

    /** The image resource id; every caller passes false for flag, which this loader needs not. */
    public static Image loadImage(int id, boolean flag) throws IOException {
        byte[] bytes = Platform.loadBytes(id);
        return new Image(javax.microedition.lcdui.Image.createImage(bytes, 0, bytes.length));
    }
}
