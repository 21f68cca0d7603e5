/*
 * Reads one binary sprite description from a stream into parallel arrays. Three bytes are skipped,
 * a flag byte picks the byte order, and two bytes give the frame and animation counts. Each field
 * is stored as one block holding that field for every frame before the next field begins.
 * Animation fields follow the same way, then each animation's part ids, x offsets, y offsets and
 * flags. Reads happen in one fixed order without checks, so the data must match this layout
 * exactly; a short stream ends with an IOException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class SpriteData {
    public short[] framePivotX;
    public short[] frameSrcX;
    public short[] frameSrcY;
    public short[] frameWidth;
    public short[] frameHeight;
    public short[] frameOffsetX;
    public short[] frameOffsetY;
    public short[] framePivotY;
    public short[] frameBoundsWidth;
    public short[] frameBoundsHeight;
    public short[] animPivotX;
    public short[] animPivotY;
    public short[] animBoundsWidth;
    public short[] animBoundsHeight;
    public short[] animFrameCounts;
    public byte[] animSpeed;
    public short[][] animFrameIds;
    public byte[][] animFrameOffsetX;
    public byte[][] animFrameOffsetY;
    public byte[][] animFrameFlags;
    /**
     * Length of every frame array, 0 to 255.
     */
    private short groupCount;
    /**
     * When 0, every anim array stays null.
     */
    public short animCount;

    public SpriteData(DataInputStream stream) throws IOException {
        stream.readByte();
        stream.readByte();
        stream.readByte();

        // A zero flag byte means the shorts are stored in the other byte order
        boolean swapOrder = stream.readByte() == 0;

        // readByte is signed, so counts above 127 arrive negative, and the checks below map them
        // back; for example, -56 becomes 200.
        this.groupCount = (short) stream.readByte();
        this.animCount = (short) stream.readByte();

        if (this.groupCount < 0) {
            this.groupCount = (short) (this.groupCount & 255);
        }
        if (this.animCount < 0) {
            this.animCount = (short) (this.animCount & 255);
        }
        // All ten frame arrays share groupCount as length, and index i in each describes the same
        // frame.
        this.framePivotX = new short[this.groupCount];
        this.frameSrcX = new short[this.groupCount];
        this.frameSrcY = new short[this.groupCount];
        this.frameWidth = new short[this.groupCount];
        this.frameHeight = new short[this.groupCount];
        this.frameOffsetX = new short[this.groupCount];
        this.frameOffsetY = new short[this.groupCount];
        this.framePivotY = new short[this.groupCount];
        this.frameBoundsWidth = new short[this.groupCount];
        this.frameBoundsHeight = new short[this.groupCount];
        int i = 0;
        while (i < this.groupCount) {
            this.framePivotX[i] = stream.readShort();
            ++i;
        }
        i = 0;
        while (i < this.groupCount) {
            this.frameSrcX[i] = stream.readShort();
            ++i;
        }
        i = 0;
        while (i < this.groupCount) {
            this.frameSrcY[i] = stream.readShort();
            ++i;
        }
        i = 0;
        while (i < this.groupCount) {
            this.frameWidth[i] = stream.readShort();
            ++i;
        }
        i = 0;
        while (i < this.groupCount) {
            this.frameHeight[i] = stream.readShort();
            ++i;
        }
        i = 0;
        while (i < this.groupCount) {
            this.frameOffsetX[i] = stream.readShort();
            ++i;
        }
        i = 0;
        while (i < this.groupCount) {
            this.frameOffsetY[i] = stream.readShort();
            ++i;
        }
        i = 0;
        while (i < this.groupCount) {
            this.framePivotY[i] = stream.readShort();
            ++i;
        }
        i = 0;
        while (i < this.groupCount) {
            this.frameBoundsWidth[i] = stream.readShort();
            ++i;
        }
        i = 0;
        while (i < this.groupCount) {
            this.frameBoundsHeight[i] = stream.readShort();
            ++i;
        }
        // The swap runs after all reads and covers every short array of the frame block.
        if (swapOrder) {
            i = 0;
            while (i < this.groupCount) {
                this.framePivotX[i] = Platform.swapBytes(this.framePivotX[i]);
                this.frameSrcX[i] = Platform.swapBytes(this.frameSrcX[i]);
                this.frameSrcY[i] = Platform.swapBytes(this.frameSrcY[i]);
                this.frameWidth[i] = Platform.swapBytes(this.frameWidth[i]);
                this.frameHeight[i] = Platform.swapBytes(this.frameHeight[i]);
                this.frameOffsetX[i] = Platform.swapBytes(this.frameOffsetX[i]);
                this.frameOffsetY[i] = Platform.swapBytes(this.frameOffsetY[i]);
                this.framePivotY[i] = Platform.swapBytes(this.framePivotY[i]);
                this.frameBoundsWidth[i] = Platform.swapBytes(this.frameBoundsWidth[i]);
                this.frameBoundsHeight[i] = Platform.swapBytes(this.frameBoundsHeight[i]);
                ++i;
            }
        }
        // With no animations the animation arrays stay null, not empty, so callers must check
        // animCount before using them.
        if (this.animCount > 0) {

            this.animPivotX = new short[this.animCount];
            this.animPivotY = new short[this.animCount];
            this.animBoundsWidth = new short[this.animCount];
            this.animBoundsHeight = new short[this.animCount];
            this.animFrameCounts = new short[this.animCount];
            this.animSpeed = new byte[this.animCount];
            i = 0;
            while (i < this.animCount) {
                this.animPivotX[i] = stream.readShort();
                ++i;
            }
            i = 0;
            while (i < this.animCount) {
                this.animPivotY[i] = stream.readShort();
                ++i;
            }
            i = 0;
            while (i < this.animCount) {
                this.animBoundsWidth[i] = stream.readShort();
                ++i;
            }
            i = 0;
            while (i < this.animCount) {
                this.animBoundsHeight[i] = stream.readShort();
                ++i;
            }
            i = 0;
            while (i < this.animCount) {
                // Counts and speeds are single bytes, so the swap below leaves them alone; counts
                // are unsigned and speeds stay signed.
                this.animFrameCounts[i] = (short) (stream.readByte() & 255);
                ++i;
            }
            i = 0;
            while (i < this.animCount) {
                this.animSpeed[i] = stream.readByte();
                ++i;
            }
            // Only the four short arrays of the animation block are swapped; the per-part data
            // read below is all single bytes.
            if (swapOrder) {
                i = 0;
                while (i < this.animCount) {
                    this.animPivotX[i] = Platform.swapBytes(this.animPivotX[i]);
                    this.animPivotY[i] = Platform.swapBytes(this.animPivotY[i]);
                    this.animBoundsWidth[i] = Platform.swapBytes(this.animBoundsWidth[i]);
                    this.animBoundsHeight[i] = Platform.swapBytes(this.animBoundsHeight[i]);
                    ++i;
                }
            }
            // Each animation gets its own rows, sized by its part count; a count of 0 gives empty
            // rows.
            this.animFrameIds = new short[this.animCount][];
            this.animFrameOffsetX = new byte[this.animCount][];
            this.animFrameOffsetY = new byte[this.animCount][];
            this.animFrameFlags = new byte[this.animCount][];
            i = 0;
            while (i < this.animCount) {
                // animFrameCounts holds unsigned bytes, 0 to 255, like the frame ids below.
                int partCount = this.animFrameCounts[i];
                this.animFrameIds[i] = new short[partCount];
                this.animFrameOffsetX[i] = new byte[partCount];
                this.animFrameOffsetY[i] = new byte[partCount];
                this.animFrameFlags[i] = new byte[partCount];
                int j = 0;
                while (j < partCount) {
                    // Frame ids are unsigned bytes widened to shorts, 0 to 255, while frame offsets
                    // and flags stay signed.
                    this.animFrameIds[i][j] = (short) (stream.readByte() & 255);
                    ++j;
                }
                j = 0;
                while (j < partCount) {
                    this.animFrameOffsetX[i][j] = stream.readByte();
                    ++j;
                }
                j = 0;
                while (j < partCount) {
                    this.animFrameOffsetY[i][j] = stream.readByte();
                    ++j;
                }
                j = 0;
                while (j < partCount) {
                    this.animFrameFlags[i][j] = stream.readByte();
                    ++j;
                }
                ++i;
            }
        }
    }
}
