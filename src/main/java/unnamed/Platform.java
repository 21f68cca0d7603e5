package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.rms.RecordStore;

/**
 * Timing hooks, resources, the record store and a small rectangle pool.
 */
public final class Platform {

    /**
     * Holds at most eight rectangles; the ones below pooled are free, and releaseRect drops any
     * extra.
     */
    private static final Rect[] rectPool = new Rect[8];
    private static int pooled;

    private Platform() {
    }

    /*
     * The loader marks the start, each frame, tick and step with the five calls below; nothing in
     * the game reads timing back from here, since its tick gets the time, so they keep nothing.
     */
    public static void startTimer() {
    }

    public static void resetFrame() {
    }

    public static void setTime(int now) {
    }

    public static void beginTick() {
    }

    public static void beginStep() {
    }

    /** Keeps a frame delta between 1 and 200 ms, so a stall or a clock jump is no big leap. */
    public static int frameDelta(int delta) {
        if (delta < 1) {
            return 1;
        }
        return delta > 200 ? 200 : delta;
    }

    /**
     * Reads the whole resource into memory and closes the stream even when a read fails; a missing
     * resource is an IOException, never null.
     */
    public static byte[] readResource(String name) throws IOException {
        InputStream in = Platform.class.getResourceAsStream(name);
        if (in == null) {
            throw new IOException("no resource " + name);
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int read;
            // The loop ends when read returns -1 at the end of the stream.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            close(in);
        }
    }

    /** The bytes of resource id, the file named by the number. */
    public static byte[] loadBytes(int id) throws IOException {
        // Resource names are a slash and the decimal id, so id 12 reads "/12" from the classpath
        // root.
        return readResource("/" + id);
    }

    /**
     * The store keeps a single record: the first write adds it, later writes overwrite record 1,
     * the id of the first record added to a new store. Any store failure comes back as an
     * IOException that carries its text.
     */
    public static void writeRecord(String name, byte[] data) throws IOException {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                // Each open must be matched by a close, so this runs even when the write fails.
                store.closeRecordStore();
            }
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    /** The record's bytes, or null when there is none. */
    public static byte[] readRecord(String name) {
        try {
            // With create false a missing store throws, and the catch turns that into null, as it
            // does any other failure.
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getNumRecords() == 0 ? null : store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Accepts null and ignores a failing close.
     */
    public static void close(InputStream in) {
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
            /* empty */
        }
    }

    public static void close(OutputStream out) {
        try {
            if (out != null) {
                out.close();
            }
        } catch (IOException e) {
            /* empty */
        }
    }

    /**
     * A rectangle from the pool keeps the fields of its last use, so the caller must set them all.
     */
    public static Rect obtainRect() {
        return pooled > 0 ? rectPool[--pooled] : new Rect();
    }

    /**
     * Once released, a rectangle must not be used or released again, or the pool hands it out
     * twice.
     */
    public static void releaseRect(Rect rect) {
        if (pooled < rectPool.length) {
            rectPool[pooled++] = rect;
        }
    }

    /**
     * 0x1234 becomes 0x3412; the mask after the shift drops the sign bits, so -128 (0xff80)
     * becomes 0x80ff.
     */
    public static short swapBytes(short value) {
        return (short) (((value & 0xff) << 8) | ((value >> 8) & 0xff));
    }
}
