package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Sprite frame and animation tables read from a stream, each field stored as a whole block of
 * values rather than interleaved per frame.
 */
public final class SpriteData {
    public short[] frameIds;
    public short[] frameX;
    public short[] frameY;
    public short[] frameWidth;
    public short[] frameHeight;
    public short[] frameOffsetX;
    public short[] frameOffsetY;
    public short[] frameTime;
    public short[] frameFlags;
    public short[] frameData;
    public short[] animX;
    public short[] animY;
    public short[] animWidth;
    public short[] animHeight;
    public byte[] partCounts;
    public byte[] partFlags;
    public short[][] partIds;
    public byte[][] partX;
    public byte[][] partY;
    public byte[][] partData;
    private short groupCount;
    public short animCount;

    public SpriteData(DataInputStream stream) throws IOException {
        // Three header bytes are skipped; the fourth picks the byte order.
        stream.readByte();
        stream.readByte();
        stream.readByte();

        // A zero flag byte means the shorts are stored in the other byte order
        boolean swapOrder = stream.readByte() == 0;

        this.groupCount = (short) stream.readByte();
        this.animCount = (short) stream.readByte();

        // The counts are unsigned bytes, so up to 255 entries; masking turns a negative byte such
        // as -1 into 255.
        if (this.groupCount < 0) {
            this.groupCount = (short) (this.groupCount & 255);
        }
        if (this.animCount < 0) {
            this.animCount = (short) (this.animCount & 255);
        }
        this.frameIds = new short[this.groupCount];
        this.frameX = new short[this.groupCount];
        this.frameY = new short[this.groupCount];
        this.frameWidth = new short[this.groupCount];
        this.frameHeight = new short[this.groupCount];
        this.frameOffsetX = new short[this.groupCount];
        this.frameOffsetY = new short[this.groupCount];
        this.frameTime = new short[this.groupCount];
        this.frameFlags = new short[this.groupCount];
        this.frameData = new short[this.groupCount];
        int i = 0;
        // Every frame field is read as a complete block for all frames before the next field, and
        // that order must match the file.
        while (i < this.groupCount) {
            this.frameIds[i] = stream.readShort();
            ++i;
        }
        i = 0;
        while (i < this.groupCount) {
            this.frameX[i] = stream.readShort();
            ++i;
        }
        i = 0;
        while (i < this.groupCount) {
            this.frameY[i] = stream.readShort();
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
            this.frameTime[i] = stream.readShort();
            ++i;
        }
        i = 0;
        while (i < this.groupCount) {
            this.frameFlags[i] = stream.readShort();
            ++i;
        }
        i = 0;
        while (i < this.groupCount) {
            this.frameData[i] = stream.readShort();
            ++i;
        }
        // readShort reads big-endian; when the flag asks for the other order every frame field is
        // swapped after reading.
        if (swapOrder) {
            i = 0;
            while (i < this.groupCount) {
                this.frameIds[i] = Platform.swapBytes(this.frameIds[i]);
                this.frameX[i] = Platform.swapBytes(this.frameX[i]);
                this.frameY[i] = Platform.swapBytes(this.frameY[i]);
                this.frameWidth[i] = Platform.swapBytes(this.frameWidth[i]);
                this.frameHeight[i] = Platform.swapBytes(this.frameHeight[i]);
                this.frameOffsetX[i] = Platform.swapBytes(this.frameOffsetX[i]);
                this.frameOffsetY[i] = Platform.swapBytes(this.frameOffsetY[i]);
                this.frameTime[i] = Platform.swapBytes(this.frameTime[i]);
                this.frameFlags[i] = Platform.swapBytes(this.frameFlags[i]);
                this.frameData[i] = Platform.swapBytes(this.frameData[i]);
                ++i;
            }
        }
        // With zero animations the animation arrays stay null, so callers must check animCount
        // before using them.
        if (this.animCount > 0) {

            this.animX = new short[this.animCount];
            this.animY = new short[this.animCount];
            this.animWidth = new short[this.animCount];
            this.animHeight = new short[this.animCount];
            this.partCounts = new byte[this.animCount];
            this.partFlags = new byte[this.animCount];
            i = 0;
            while (i < this.animCount) {
                this.animX[i] = stream.readShort();
                ++i;
            }
            i = 0;
            while (i < this.animCount) {
                this.animY[i] = stream.readShort();
                ++i;
            }
            i = 0;
            while (i < this.animCount) {
                this.animWidth[i] = stream.readShort();
                ++i;
            }
            i = 0;
            while (i < this.animCount) {
                this.animHeight[i] = stream.readShort();
                ++i;
            }
            i = 0;
            while (i < this.animCount) {
                this.partCounts[i] = stream.readByte();
                ++i;
            }
            i = 0;
            while (i < this.animCount) {
                this.partFlags[i] = stream.readByte();
                ++i;
            }
            // Only the four short tables are swapped; the counts and flags are single bytes and
            // need no swapping.
            if (swapOrder) {
                i = 0;
                while (i < this.animCount) {
                    this.animX[i] = Platform.swapBytes(this.animX[i]);
                    this.animY[i] = Platform.swapBytes(this.animY[i]);
                    this.animWidth[i] = Platform.swapBytes(this.animWidth[i]);
                    this.animHeight[i] = Platform.swapBytes(this.animHeight[i]);
                    ++i;
                }
            }
            this.partIds = new short[this.animCount][];
            this.partX = new byte[this.animCount][];
            this.partY = new byte[this.animCount][];
            this.partData = new byte[this.animCount][];
            i = 0;
            while (i < this.animCount) {
                // partCounts is a signed byte, so a stored count above 127 becomes negative and
                // the array allocation throws.
                int partCount = this.partCounts[i];
                this.partIds[i] = new short[partCount];
                this.partX[i] = new byte[partCount];
                this.partY[i] = new byte[partCount];
                this.partData[i] = new byte[partCount];
                int j = 0;
                while (j < partCount) {
                    // Part ids are unsigned bytes widened to shorts, 0 to 255, while part offsets
                    // and data stay signed.
                    this.partIds[i][j] = (short) (stream.readByte() & 255);
                    ++j;
                }
                j = 0;
                while (j < partCount) {
                    this.partX[i][j] = stream.readByte();
                    ++j;
                }
                j = 0;
                while (j < partCount) {
                    this.partY[i][j] = stream.readByte();
                    ++j;
                }
                j = 0;
                while (j < partCount) {
                    this.partData[i][j] = stream.readByte();
                    ++j;
                }
                ++i;
            }
        }
    }
}
