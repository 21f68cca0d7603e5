/*
 * Holds the board model in static fields, indexed by slot. The constructor parses the board
 * resource as integers in order: offset, tile count, six per tile, piece count, color and slot per
 * piece, lot count, then column, row and price per lot. Container calls moveBy, jail, buy and
 * nextTurn through a turn, and addTile and moveTile to place tiles. writeState and readState
 * handle the same fields in one order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The board model. The tiles in file order are the track, so a tile's id is its slot.
 */
public final class Menu {

    /** A player's piece on the track. */
    static final class Piece {
        /**
         * Color index, fixed once the piece is made.
         */
        private final int color;
        int slot;
        boolean jailed;

        Piece(int color, int slot) {
            this.color = color;
            this.slot = slot;
        }

        public final int colorIndex() {
            return this.color;
        }

        public final int slot() {
            return this.slot;
        }
    }

    /** Resource id of the board data. */
    static final int BOARD = 1000;

    /**
     * First number of the board data; levelOffset returns it.
     */
    private static int offset;
    private static int tileCount;
    /**
     * Every per-tile and per-lot array holds up to 46 entries.
     */
    private static final int[] columns = new int[46];
    private static final int[] rows = new int[46];
    private static final int[] costs = new int[46];
    private static final int[] kinds = new int[46];
    /**
     * endTurn buys a tile only when its value is positive.
     */
    private static final int[] values = new int[46];
    private static final boolean[] special = new boolean[46];
    /**
     * Owning piece index per tile, -1 while unowned.
     */
    private static final int[] owners = new int[46];
    /**
     * Counts of the two counter kinds, counters[kind][slot].
     */
    private static final int[][] counters = new int[2][46];
    private static Piece[] pieces;
    /**
     * Index of the piece whose turn it is.
     */
    private static int current;
    private static int lotCount;
    private static final int[] lotColumns = new int[46];
    private static final int[] lotRows = new int[46];
    private static final int[] lotPrices = new int[46];
    /**
     * Counter kind previewed on the focused tile, or -1.
     */
    private static int cursorKind = -1;
    private static Container level;

    /** Reads the board: its numbers in order, a '#' comments out the rest of a line. */
    public Menu(ResourceLoader loader) throws IOException {
        byte[] data = loader.loadResource(BOARD);
        if (data == null) {
            throw new IOException("no board");
        }
        // One-element cursor shared by the calls to next, so each call goes on where the last one
        // stopped.
        int[] at = new int[1];
        offset = next(data, at);
        tileCount = next(data, at);
        for (int i = 0; i < tileCount; i++) {
            columns[i] = next(data, at);
            rows[i] = next(data, at);
            costs[i] = next(data, at);
            kinds[i] = next(data, at);
            values[i] = next(data, at);
            special[i] = next(data, at) != 0;
            owners[i] = -1;
            counters[0][i] = 0;
            counters[1][i] = 0;
        }
        pieces = new Piece[next(data, at)];
        for (int i = 0; i < pieces.length; i++) {
            // Java evaluates arguments left to right, so the color is read before the slot.
            pieces[i] = new Piece(next(data, at), next(data, at));
        }
        current = 0;
        lotCount = next(data, at);
        for (int i = 0; i < lotCount; i++) {
            lotColumns[i] = next(data, at);
            lotRows[i] = next(data, at);
            lotPrices[i] = next(data, at);
        }
        cursorKind = -1;
    }

    /**
     * Skips whitespace and '#' comments to the line end, then reads up to the next whitespace: "12
     * # x\n-3" gives 12, then -3. An empty token throws.
     */
    private static int next(byte[] data, int[] at) throws IOException {
        int i = at[0];
        while (i < data.length && (data[i] <= ' ' || data[i] == '#')) {
            if (data[i] == '#') {
                while (i < data.length && data[i] != '\n') {
                    i++;
                }
            } else {
                i++;
            }
        }
        int start = i;
        while (i < data.length && data[i] > ' ') {
            i++;
        }
        at[0] = i;
        if (start == i) {
            throw new IOException("board data ends early");
        }
        return Integer.parseInt(new String(data, start, i - start));
    }

    public static void attach(Container container) {
        level = container;
    }

    public static boolean isLevelActive() {
        return level != null && level.isReady();
    }

    public static int levelOffset() {
        return offset;
    }

    public static int collectTiles(int[] cols, int[] rowsOut, int[] costsOut, int[] kindsOut) {
        System.arraycopy(columns, 0, cols, 0, tileCount);
        System.arraycopy(rows, 0, rowsOut, 0, tileCount);
        System.arraycopy(costs, 0, costsOut, 0, tileCount);
        System.arraycopy(kinds, 0, kindsOut, 0, tileCount);
        return tileCount;
    }

    public static int collectSlots(int[] slots) {
        for (int i = 0; i < pieces.length; i++) {
            slots[i] = pieces[i].slot;
        }
        return pieces.length;
    }

    public static int slotCount() {
        return tileCount;
    }

    /**
     * Returns a tile's third number, the same field that moveBy tests for -7 and defaultTarget for
     * -2.
     */
    public static int kindAt(int slot) {
        return costs[slot];
    }

    public static int valueAt(int id) {
        return values[id];
    }

    public static int linkedPiece(int id) {
        return owners[id];
    }

    public static int countAt(int id, int kind) {
        return counters[kind][id];
    }

    public static boolean isSpecial(int id) {
        return special[id];
    }

    public static boolean isHighlighted(int id) {
        // True for tiles owned by the piece whose turn it is.
        return owners[id] == current;
    }

    public static int pieceCount() {
        return pieces.length;
    }

    public static Piece pieceAt(int index) {
        return pieces[index];
    }

    /** The piece whose turn it is. */
    public static Piece endPiece() {
        return pieces[current];
    }

    public static int startIndex() {
        return current;
    }

    /** The jail slot. */
    public static int defaultTarget() {
        // The first slot whose third number is -2, else slot 0.
        for (int i = 0; i < tileCount; i++) {
            if (costs[i] == -2) {
                return i;
            }
        }
        return 0;
    }

    /** Two dice. */
    public static int diceCount() {
        return 2;
    }

    public static int maxPathIndex() {
        return lotCount;
    }

    public static void fillPathArrays(int[] cols, int[] rowsOut, int[] prices) {
        System.arraycopy(lotColumns, 0, cols, 0, lotCount);
        System.arraycopy(lotRows, 0, rowsOut, 0, lotCount);
        System.arraycopy(lotPrices, 0, prices, 0, lotCount);
    }

    public static boolean hasCursor() {
        return cursorKind != -1;
    }

    /** The previewed counters of the kind on the focused tile. */
    public static int extraAt(int id, int kind) {
        // Ignores id: the previewed kind adds 1 wherever it is asked.
        return cursorKind == kind ? 1 : 0;
    }

    /**
     * Moves the current piece on by steps; a stop on a -7 slot or on the slot after it ends two
     * slots past the -7 slot, where the board's walk lands. Returns the new slot.
     */
    static int moveBy(int steps) {
        // With 40 tiles, slot 36 moved 7 gives 43 % 40 = 3. If slot 3 is -7 the piece goes to 5;
        // if slot 2 is -7 it goes to 4.
        int slot = (pieces[current].slot + steps) % tileCount;
        if (costs[slot] == -7) {
            slot = (slot + 2) % tileCount;
        } else if (costs[(slot + tileCount - 1) % tileCount] == -7) {
            slot = (slot + 1) % tileCount;
        }
        pieces[current].slot = slot;
        return slot;
    }

    /** Sends the current piece to the jail slot. */
    static void jail() {
        pieces[current].slot = defaultTarget();
        pieces[current].jailed = true;
    }

    /** The current piece becomes the owner of the tile. */
    static void buy(int id) {
        owners[id] = current;
    }

    static void nextTurn() {
        // Wraps to piece 0 after the last piece.
        current = (current + 1) % pieces.length;
    }

    /** The counter kind previewed on the focused tile, -1 for none. */
    static void setCursor(int kind) {
        cursorKind = kind;
    }

    static void addCounter(int id, int kind) {
        counters[kind][id]++;
    }

    /** Builds a tile on the lot at column, row; it joins the track as the last slot. */
    static void addTile(int column, int row, int cost) {
        int lot = findLot(column, row);
        if (lot == -1) {
            return;
        }
        // The last lot moves into the freed index: removing index 1 of 5 copies index 4 into 1 and
        // leaves 4 lots.
        lotCount--;
        lotColumns[lot] = lotColumns[lotCount];
        lotRows[lot] = lotRows[lotCount];
        lotPrices[lot] = lotPrices[lotCount];
        // The new tile's id is the old tile count, so it becomes the last slot of the track.
        int id = tileCount++;
        columns[id] = column;
        rows[id] = row;
        costs[id] = cost;
        kinds[id] = 0;
        // A value of 0 means endTurn never buys the new tile.
        values[id] = 0;
        special[id] = false;
        owners[id] = -1;
        counters[0][id] = 0;
        counters[1][id] = 0;
    }

    /** Moves the tile to the lot at column, row; its old cell becomes that lot. */
    static void moveTile(int id, int column, int row) {
        int lot = findLot(column, row);
        if (lot == -1) {
            return;
        }
        // The lot takes the tile's old cell and keeps its price.
        lotColumns[lot] = columns[id];
        lotRows[lot] = rows[id];
        columns[id] = column;
        rows[id] = row;
    }

    private static int findLot(int column, int row) {
        for (int i = 0; i < lotCount; i++) {
            if (lotColumns[i] == column && lotRows[i] == row) {
                return i;
            }
        }
        return -1;
    }

    public static void writeState(DataOutputStream out) throws IOException {
        // The offset is not saved; readState keeps the one the constructor read.
        out.writeInt(tileCount);
        for (int i = 0; i < tileCount; i++) {
            out.writeInt(columns[i]);
            out.writeInt(rows[i]);
            out.writeInt(costs[i]);
            out.writeInt(kinds[i]);
            out.writeInt(values[i]);
            out.writeBoolean(special[i]);
            out.writeInt(owners[i]);
            out.writeInt(counters[0][i]);
            out.writeInt(counters[1][i]);
        }
        out.writeInt(pieces.length);
        for (int i = 0; i < pieces.length; i++) {
            out.writeInt(pieces[i].color);
            out.writeInt(pieces[i].slot);
            out.writeBoolean(pieces[i].jailed);
        }
        out.writeInt(current);
        out.writeInt(lotCount);
        for (int i = 0; i < lotCount; i++) {
            out.writeInt(lotColumns[i]);
            out.writeInt(lotRows[i]);
            out.writeInt(lotPrices[i]);
        }
    }

    public static void readState(DataInputStream in) throws IOException {
        tileCount = in.readInt();
        for (int i = 0; i < tileCount; i++) {
            columns[i] = in.readInt();
            rows[i] = in.readInt();
            costs[i] = in.readInt();
            kinds[i] = in.readInt();
            values[i] = in.readInt();
            special[i] = in.readBoolean();
            owners[i] = in.readInt();
            counters[0][i] = in.readInt();
            counters[1][i] = in.readInt();
        }
        // Pieces are replaced by new objects, so Piece references held elsewhere go stale.
        pieces = new Piece[in.readInt()];
        for (int i = 0; i < pieces.length; i++) {
            pieces[i] = new Piece(in.readInt(), in.readInt());
            pieces[i].jailed = in.readBoolean();
        }
        current = in.readInt();
        lotCount = in.readInt();
        for (int i = 0; i < lotCount; i++) {
            lotColumns[i] = in.readInt();
            lotRows[i] = in.readInt();
            lotPrices[i] = in.readInt();
        }
        cursorKind = -1;
    }
}
