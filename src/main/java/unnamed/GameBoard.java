/*
 * Keeps the board's tiles in parallel arrays sorted into drawing order. From one updateTicks call
 * per frame it drives a camera, a walking piece, thrown dice and several timed sequences.
 * sortTiles loads the tiles from Menu, after which orderIndex and inverseOrder translate between
 * the indices Menu uses and positions in the sorted arrays. moveToSlot, forceTarget,
 * startHomeSequence and beginChase set bits in the shared flags word plus start positions;
 * updateTicks then advances each sequence phase by phase and reports milestones through
 * dataSource.sendEvent. renderScene reads the same state to draw either the scrolling board around
 * posX, posY or a scaled-down overlay, while loadPath, extendPath and steerToward move a selection
 * along a path of cells.
 */
package unnamed;

import java.io.IOException;

public final class GameBoard {
    /**
     * Per-piece offset pairs inside a tile, read by computeTarget at index * 2 and index * 2 + 1;
     * this table serves board tiles whose cost is not -6.
     */
    private static final int[] angleTableA = {
            28115, 22479, 35127, 33227, 21627, 11731, 41550, 44040
    };
    /**
     * Offset pairs for the overlay, read by computeTarget when its flag is true and scaled to the
     * 15 by 14 miniature tile.
     */
    private static final int[] angleTableB = {
            21845, 15839, 43691, 49152, 43691, 15839, 21845, 49152
    };
    /**
     * Offset pairs for board tiles of cost -6, mirrored in x for kind 1.
     */
    private static final int[] angleTableC = {
            15204, 32244, 28049, 39124, 7602, 26345, 38601, 45023
    };
    /**
     * Stack anchor fractions: loadSprites scales entries 0 and 2 by the tile width 54 and entries
     * 1 and 3 by the tile height 29 to fill xOffsetsR.
     */
    private static final int[] speedTableD = {
            8777, 43301, 17554, 60855
    };
    /**
     * Same scheme as speedTableD, feeding xOffsetsS.
     */
    private static final int[] speedTableE = {
            43886, 21065, 52078, 37449
    };
    // order in which the pieces are drawn
    private static final int[] drawOrder = {
            2, 0, 1, 3
    };

    /**
     * Host that supplies the view size, the default cost for inserted cells, the focused tile and
     * the sink for sendEvent calls.
     */
    private Container dataSource;
    /**
     * Supplies the font for path labels and receives the selectItemTimed call when thrown dice
     * pass frame 5.
     */
    private ResourceLoader loader;
    /**
     * Camera center in board pixels; renderScene translates so this point lands in the middle of
     * the view.
     */
    private int posX;
    private int posY;
    /**
     * Read once from the host in the constructor; all culling and the drop and chase distances use
     * these values.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * moveDelay counts down from moveDuration to 0 while updateTicks interpolates posX, posY from
     * fromX, fromY toward toX, toY; isMoving is true while it is nonzero.
     */
    private int moveDelay;
    private int moveDuration;
    private int fromX;
    private int fromY;
    private int toX;
    private int toY;
    /**
     * Camera bounds set by layoutBoard and applied only by an absolute nudge.
     */
    private int minX;
    private int maxX;
    private int minY;
    private int maxY;
    /**
     * Center of the overlay map in its 11-per-column, 14-per-row scale, set by layoutBoard so
     * renderOverlay can center it on a given point.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Parallel tile arrays, kept sorted by row, then odd columns before even, then column; the
     * fixed capacity of 46 bounds tileCount, including a cell added by insertTile.
     */
    private int[] tileCosts = new int[46];
    /**
     * orderIndex maps a sorted position to the tile's index from Menu.collectTiles (the index Menu
     * calls and slot numbers use), and inverseOrder maps that index back; each reorder rebuilds
     * inverseOrder from orderIndex.
     */
    private int[] orderIndex = new int[46];
    private int[] inverseOrder = new int[46];
    private int[] tileColumns = new int[46];
    private int[] tileRows = new int[46];
    private int[] tileKinds = new int[46];
    /**
     * Number of live entries in the tile arrays; entries past it are scratch.
     */
    private int tileCount;
    /**
     * Slope for diagonal crossing tests, set in loadSprites from 14 divided by 13 through
     * Util.div, matching the 13-wide, 14-tall corner cuts that hitTest uses.
     */
    private int topLimit;
    /**
     * Path of cells for the selection; pathIndex is the chosen cell or -1, and pathExtras is kept
     * only while flag 8 is set.
     */
    private int[] pathColumns;
    private int[] pathRows;
    private int[] pathExtras;
    private int pathLength;
    private int pathIndex;
    /**
     * selectedIndex is the sorted position of the tile at the chosen path cell, and hoverIndex a
     * sorted position that board drawing skips; -1 means none for both.
     */
    private int selectedIndex;
    private int hoverIndex;
    /**
     * pieceSlots is filled by Menu.collectSlots, and slotDirections holds the code
     * updateSlotDirection picks for each piece.
     */
    private int[] pieceSlots = new int[4];
    private int[] slotDirections = new int[4];
    private int slotCount;
    /**
     * Walker state: targetIndex is the piece being moved or -1, targetSlot the slot it heads for,
     * and waitTicks the time left in the current hop or phase.
     */
    private int targetIndex;
    private int waitTicks;
    /**
     * currentSlot is the slot the walker is drawn with; it lags targetSlot until the piece crosses
     * the boundary chosen by turnMode.
     */
    private int targetSlot;
    private int currentSlot;
    /**
     * turnMode picks which boundary test in updateTicks hands the walker to the next tile, and
     * turnTarget holds that boundary's y or line intercept.
     */
    private int turnMode;
    private int turnTarget;
    /**
     * prevX, prevY and startX, startY are the ends of the current interpolation, curX, curY the
     * walker's drawn position including the hop lift, and savedCurY its y without the lift.
     */
    private int prevX;
    private int prevY;
    private int startX;
    private int startY;
    private int curX;
    private int curY;
    private int savedCurY;
    /**
     * Output of computeTarget, read right after each call.
     */
    private int nextX;
    private int nextY;
    /**
     * Index of the -6 tile being animated, or -1; highlightFrame sweeps over 300 ticks in
     * updateTicks.
     */
    private int highlightIndex;
    private int highlightTicks;
    private int highlightFrame;
    /**
     * Slot registered by setPending, or -1; pendingFlag chooses event 3002 over 3003 and the
     * pellet frame.
     */
    private int pendingSlot;
    /**
     * Sprites from loadSprites and setDiceSprite; renderScene and renderSlot assume they are
     * loaded before drawing.
     */
    private AnimatedSprite startSprite;
    private AnimatedSprite tileSprite;
    private AnimatedSprite pelletSprite;
    private AnimatedSprite[] pieceSprites = new AnimatedSprite[4];
    private Image cursorSprite;
    private AnimatedSprite diceSprite;
    private AnimatedSprite markerSprite;
    /**
     * Per-die arrays sized by resetDice: start and target points, a countdown timer, the drawn
     * frame and the face from throwDice.
     */
    private int[] diceX;
    private int[] diceStartX;
    private int[] diceTargetX;
    private int[] diceY;
    private int[] diceStartY;
    private int[] diceTargetY;
    private int[] diceTimer;
    private int[] diceFrame;
    private int[] diceFace;
    private int diceCount;
    /**
     * Stack offsets within a tile, computed in loadSprites; being static, they are shared by every
     * GameBoard.
     */
    private static int[] xOffsetsR = new int[4];
    private static int[] xOffsetsS = new int[4];
    /**
     * centerX, centerY is where dice are thrown and where moveToCenter aims; homeX, homeY is the
     * home sprite's top-left.
     */
    private int centerX;
    private int centerY;
    private int homeX;
    private int homeY;
    private int homeTicks;
    private int homeMarkerY;
    /**
     * Vertical shift of the -2 tile's frames during a retreat, interpolated from -viewHeight to 0.
     */
    private int pushOffset;
    /**
     * Bit set shared by all sequences: 1 highlight freeze, 2 skip one slot check, 4 draw path
     * outlines, 8 path labels, 16 path cells are board tiles, 32/64/128/256 drop phases, 512 bars,
     * 1024 retreat, 2048/4096/8192 home phases, 16384 walk paused, 32768 dice call pending, 65536
     * walk cancelled, 131072 to 1048576 chase phases.
     */
    private int flags;
    /**
     * Sorted position of the tile that beginChase lowers into place; renderScene draws it raised
     * by chaseOffset.
     */
    private int chasedIndex;
    private int chaseOffset;
    private int chaseTicks;
    /**
     * Camera position captured by beginChase, returned to in the last chase phase.
     */
    private int savedX;
    private int savedYPos;
    private boolean highlightGoodLuck;
    private boolean pendingFlag;
    /**
     * Eight outline corners relative to a tile's top-left; entries 2 and 3 and entries 6 and 7
     * repeat, so two of the eight lines drawn have zero length.
     */
    private static final int[][] octagonOffsets = {
            {15, 0}, {42, 0}, {56, 14}, {56, 14},
            {42, 28}, {15, 28}, {1, 14}, {1, 14}
    };
    /**
     * Twelve points per tile kind, joined in a closed loop by drawArc in the linked piece's color.
     */
    private static final int[][][] arcOffsets = {
            {
                    {16, 2}, {31, 2}, {48, 19}, {41, 26},
                    {30, 26}, {11, 7}, {16, 3}, {31, 3},
                    {47, 19}, {41, 25}, {30, 25}, {12, 7}
            },
            {
                    {41, 2}, {30, 2}, {11, 21}, {16, 26},
                    {31, 26}, {48, 9}, {41, 3}, {30, 3},
                    {12, 21}, {16, 25}, {31, 25}, {47, 9}
            },
            {
                    {41, 2}, {26, 2}, {9, 19}, {16, 26},
                    {27, 26}, {46, 7}, {41, 3}, {26, 3},
                    {10, 19}, {16, 25}, {27, 25}, {45, 7}
            },
            {
                    {16, 2}, {27, 2}, {46, 21}, {41, 26},
                    {26, 26}, {9, 9}, {16, 3}, {27, 3},
                    {45, 21}, {41, 25}, {26, 25}, {10, 9}
            }
    };
    /**
     * Per tile kind, points 0 to 3 form two filled triangles sharing points 1 and 2, and points 4
     * and 5 a line drawn in color 0.
     */
    private static final int[][][] shapeOffsets = {
            {{28, 26}, {16, 26}, {10, 8}, {4, 14}, {11, 8}, {29, 26}},
            {{28, 2}, {16, 2}, {10, 20}, {4, 14}, {29, 2}, {11, 20}},
            {{29, 26}, {41, 26}, {47, 8}, {53, 14}, {46, 8}, {28, 26}},
            {{29, 2}, {41, 2}, {47, 20}, {53, 14}, {28, 2}, {46, 20}}
    };
    /**
     * Fill colors for valued tiles, indexed by Menu.valueAt minus 1.
     */
    private static final int[] groupColors = {
            9786422, 11264506, 14171542, 16225309,
            15539236, 16773632, 41297, 29372
    };
    /**
     * Colors by piece colorIndex, used for arcs on tiles linked to a piece.
     */
    private static final int[] ownerColors = {
            29372, 9786422, 41297, 16225309,
            15539236, 16773632
    };

    /**
     * host becomes dataSource; loader is kept for fonts and the dice call.
     */
    public GameBoard(Menu menu, Container host, ResourceLoader loader) {
        this.dataSource = host;
        this.loader = loader;
        // The view size is read once here.
        viewWidth = this.dataSource.getWidth();
        viewHeight = this.dataSource.getHeight();
        targetIndex = -1;
        waitTicks = 0;
        pathIndex = -1;
        selectedIndex = -1;
        hoverIndex = -1;
        // selectedIndex is already -1, so clearPath's removeTile returns at once and only the path
        // fields and flags are reset.
        clearPath();
        highlightIndex = -1;
        pendingSlot = -1;
        moveDelay = 0;
        moveDuration = 0;
        highlightTicks = 0;
        pushOffset = 0;
        diceCount = 0;
        flags = 0;
    }

    /**
     * Also loads markerSprite, which the overlay and renderSlot's overlay branch draw with, so
     * this must run before renderOverlay.
     */
    public final void setDiceSprite(AnimatedSprite diceSprite)
            throws IOException {
        markerSprite = Util.loadSprite(777, 776);
        this.diceSprite = diceSprite;
    }

    /**
     * The start sprite's resource ids move by 4 per theme from Factory.themeIndex() and by
     * Menu.levelOffset(); each piece sprite comes from its colorIndex.
     */
    public final void loadSprites() throws IOException {
        Util.collectGarbage();
        tileSprite = Util.loadSprite(513, 512);
        pelletSprite = Util.loadSprite(515, 514);
        int base = Factory.themeIndex() << 2;
        startSprite = Util.loadSprite(base + 256 + Menu.levelOffset(), base + 276 + Menu.levelOffset());
        for (int i = 0; i < 4; i++) {
            // Pieces at or past Menu.pieceCount() get null; a colorIndex outside 0 to 5 matches no
            // case and leaves that element unchanged.
            if (i >= Menu.pieceCount())
                pieceSprites[i] = null;
            else
                switch (Menu.pieceAt(i).colorIndex()) {
                    case 0:
                        pieceSprites[i] = Util.loadSprite(523, 517);
                        break;
                    case 1:
                        pieceSprites[i] = Util.loadSprite(524, 518);
                        break;
                    case 2:
                        pieceSprites[i] = Util.loadSprite(525, 519);
                        break;
                    case 3:
                        pieceSprites[i] = Util.loadSprite(526, 520);
                        break;
                    case 4:
                        pieceSprites[i] = Util.loadSprite(527, 521);
                        break;
                    case 5:
                        pieceSprites[i] = Util.loadSprite(528, 522);
                        break;
                }
        }

        cursorSprite = Util.loadImage(516, false);
        // Slope 14 over 13 for the diagonal turn tests in updateTicks.
        topLimit = Util.div(Util.toFixed(14), Util.toFixed(13));
        // Even entries scale by the tile width 54 and odd ones by the height 29, turning each
        // table fraction into a pixel offset from the tile's top-left; the results are shared
        // statically.
        xOffsetsR[0] = Util.fromFixed(Util.mul(speedTableD[0], Util.toFixed(54)));
        xOffsetsR[2] = Util.fromFixed(Util.mul(speedTableD[2], Util.toFixed(54)));
        xOffsetsR[1] = Util.fromFixed(Util.mul(speedTableD[1], Util.toFixed(29)));
        xOffsetsR[3] = Util.fromFixed(Util.mul(speedTableD[3], Util.toFixed(29)));
        xOffsetsS[0] = Util.fromFixed(Util.mul(speedTableE[0], Util.toFixed(54)));
        xOffsetsS[2] = Util.fromFixed(Util.mul(speedTableE[2], Util.toFixed(54)));
        xOffsetsS[1] = Util.fromFixed(Util.mul(speedTableE[1], Util.toFixed(29)));
        xOffsetsS[3] = Util.fromFixed(Util.mul(speedTableE[3], Util.toFixed(29)));
    }

    /**
     * markerSprite and diceSprite are not released here.
     */
    public final void releaseSprites() {
        tileSprite = null;
        pelletSprite = null;
        startSprite = null;
        for (int i = 0; i < 4; i++) {
            pieceSprites[i] = null;
        }

        cursorSprite = null;
        Util.collectGarbage();
    }

    /**
     * Clears every flag, path bits 4, 8 and 16 included, so path outlines and labels stop drawing
     * although the path arrays remain.
     */
    public final void resetState() {
        flags = 0;
        // Dice stop where they are, keeping their current position and frame rather than snapping
        // to their targets.
        for (int i = 0; i < diceCount; i++) {
            diceTimer[i] = 0;
        }

        targetIndex = -1;
        waitTicks = 0;
        highlightTicks = 0;
        homeTicks = 0;
        chaseTicks = 0;
        moveDelay = 0;
    }

    /**
     * Loads tiles from Menu, records each tile's original position as its index, sorts, then
     * inverts the mapping; Menu.collectTiles may return at most 46 tiles.
     */
    public final void sortTiles() {
        tileCount = Menu.collectTiles(tileColumns, tileRows, tileCosts, tileKinds);
        for (int i = 0; i < tileCount; i++) {
            orderIndex[i] = i;
        }

        quickSort(0, tileCount - 1);
        // Example: after the sort orderIndex {2, 0, 1} gives inverseOrder {1, 2, 0}, since
        // inverseOrder[2] = 0, inverseOrder[0] = 1 and inverseOrder[1] = 2.
        for (int j = 0; j < tileCount; j++) {
            inverseOrder[orderIndex[j]] = j;
        }
    }

    /**
     * Menu.collectSlots fills pieceSlots and returns the piece count; each piece gets a direction
     * from its slot. sortTiles must run first, since updateSlotDirection reads inverseOrder.
     */
    public final void initSlots() {
        slotCount = Menu.collectSlots(pieceSlots);
        for (int i = 0; i < slotCount; i++) {
            updateSlotDirection(i, Menu.pieceAt(i).slot());
        }
    }

    /**
     * The arrays are reallocated only when the dice count changes; otherwise old positions are
     * kept and only the frames are reset.
     */
    public final void resetDice() {
        if (diceCount != Menu.diceCount()) {
            diceCount = Menu.diceCount();
            diceX = new int[diceCount];
            diceStartX = new int[diceCount];
            diceTargetX = new int[diceCount];
            diceY = new int[diceCount];
            diceStartY = new int[diceCount];
            diceTargetY = new int[diceCount];
            diceTimer = new int[diceCount];
            diceFrame = new int[diceCount];
            diceFace = new int[diceCount];
        }
        for (int i = 0; i < diceCount; i++) {
            // 18 is the resting frame for face 1, since updateTicks lands a die on 18 + face - 1.
            diceFrame[i] = 18;
        }

        // layoutBoard(true) also places home, and it reads the sorted tile arrays, so sortTiles
        // must have run before this.
        layoutBoard(true);
    }

    /**
     * Needs at least one tile, since it reads index tileCount - 1; after sorting, index 0 is in
     * the top row and the last index in the bottom row.
     */
    public final void layoutBoard(boolean first) {
        // Column range over all tiles; 1000 is a start value above any column.
        int minCol = 1000;
        int maxCol = 0;
        for (int index = 0; index < tileCount; index++) {
            if (minCol > tileColumns[index])
                minCol = tileColumns[index];
            if (maxCol < tileColumns[index])
                maxCol = tileColumns[index];
        }

        // The shift applies to the difference, so for columns 2 to 7 centerX = (2 + 2) * 54 = 216
        // and homeX = (4 - 3) * 54 = 54; homeX, homeY keep their values when first is false.
        centerX = (minCol + (maxCol - minCol >> 1)) * 54;
        // Three row heights below the bottom row's number.
        centerY = (tileRows[tileCount - 1] + 3) * 29;
        if (first) {
            homeX = (minCol + (maxCol - minCol >> 1) - 3) * 54;
            homeY = centerY;
        }
        // Top y of the first and last tiles; even columns sit 14 px lower.
        int firstY = tileRows[0] * 29 + ((tileColumns[0] & 1) != 0 ? 0 : 14);
        int lastY = tileRows[tileCount - 1] * 29 + ((tileColumns[tileCount - 1] & 1) != 0 ? 0 : 14);
        // Camera limits are tile centers, column c's center x being c * 41 + 27, and the y limits
        // add 14 to the tops of the first and last tiles.
        minX = minCol * 41 + 27;
        maxX = maxCol * 41 + 27;
        minY = firstY + 14;
        maxY = lastY + 14;
        // Same measures in the overlay grid of 11 px per column and 14 per row with even columns 7
        // lower. offsetX is the map's horizontal midpoint plus 4, e.g. columns 2 to 7 give 22 + 33
        // + 4 = 59, and offsetY is halfway between the first top and last bottom.
        int firstOff = tileRows[0] * 14 + ((tileColumns[0] & 1) != 0 ? 0 : 7);
        int lastOff = (tileRows[tileCount - 1] + 1) * 14 + ((tileColumns[tileCount - 1] & 1) != 0 ? 0 : 7);
        offsetX = minCol * 11 + ((maxCol + 1 - minCol) * 11 >> 1) + 4;
        offsetY = firstOff + (lastOff - firstOff >> 1);
    }

    /**
     * Overlay map height; e.g. a first tile in row 0 of an odd column gives 0, a last tile in row
     * 10 of an even column gives 11 * 14 + 7 = 161, so the result is 161.
     */
    public final int boardHeight() {
        int firstOff = tileRows[0] * 14 + ((tileColumns[0] & 1) != 0 ? 0 : 7);
        return (tileRows[tileCount - 1] + 1) * 14 + ((tileColumns[tileCount - 1] & 1) != 0 ? 0 : 7) - firstOff;
    }

    /**
     * Copies the first size cells and selects cell 0. marked adds flag 4, outline drawing;
     * hasExtras adds flag 16, meaning the cells are already board tiles, so the first cell is
     * looked up instead of inserted. Bits are only added here; clearPath removes them.
     */
    public final void loadPath(int[] cols, int[] rows, int[] extras, int size, boolean marked, boolean hasExtras) {
        if (marked) {
            flags |= 4;
        }
        if (hasExtras) {
            flags |= 16;
        }
        pathLength = size;
        pathColumns = new int[pathLength];
        pathRows = new int[pathLength];
        System.arraycopy(cols, 0, pathColumns, 0, pathLength);
        System.arraycopy(rows, 0, pathRows, 0, pathLength);
        // Labels are copied only when flag 8 is already set, which this method never does itself.
        if ((flags & 8) != 0) {
            pathExtras = new int[pathLength];
            System.arraycopy(extras, 0, pathExtras, 0, pathLength);
        } else {
            pathExtras = null;
        }
        // Selection starts at the first cell and the camera glides to it.
        pathIndex = 0;
        hoverIndex = -1;
        if ((flags & 16) == 0) {
            insertTile();
        } else {
            selectedIndex = findTile(pathColumns[pathIndex], pathRows[pathIndex]);
        }

        snapTo(selectedIndex, false);
    }

    /**
     * Rebuilds the path from Menu with a final cell on the tile whose index is tileIndex. That
     * tile becomes hoverIndex and is skipped when drawing, while insertTile adds a new tile at the
     * same cell as the selection.
     */
    public final void extendPath(int tileIndex) {
        flags |= 4;
        flags |= 8;
        flags &= ~16;
        int idx = inverseOrder[tileIndex];
        // The final entry Menu.fillPathArrays writes is overwritten below with the chosen tile's
        // cell.
        pathLength = Menu.maxPathIndex() + 1;
        pathColumns = new int[pathLength];
        pathRows = new int[pathLength];
        pathExtras = new int[pathLength];
        Menu.fillPathArrays(pathColumns, pathRows, pathExtras);
        pathColumns[pathLength - 1] = tileColumns[idx];
        pathRows[pathLength - 1] = tileRows[idx];
        pathExtras[pathLength - 1] = 0;
        pathIndex = pathLength - 1;
        hoverIndex = idx;
        // compareKeys gives 0 for the equal existing tile and 1 first for the tile after it, so
        // the new tile lands right after the hovered one and hoverIndex is not shifted.
        insertTile();
    }

    /**
     * Clears the selection and path; a cell added by insertTile leaves the tile arrays.
     */
    public final void clearPath() {
        // Must run before flag 16 is cleared, because removeTile checks it to know whether the
        // selected tile was inserted here.
        removeTile();
        flags &= ~4;
        flags &= ~8;
        flags &= ~16;
        pathIndex = -1;
        selectedIndex = -1;
        hoverIndex = -1;
        pathColumns = null;
        pathRows = null;
        pathExtras = null;
        pathLength = 0;
    }

    /**
     * Valid only while pathIndex is set, i.e. after loadPath or extendPath.
     */
    public final int pathColumn() {
        return pathColumns[pathIndex];
    }

    public final int pathRow() {
        return pathRows[pathIndex];
    }

    /**
     * -1 when nothing is selected; an inserted cell has cost dataSource.defaultValue().
     */
    public final int selectedCost() {
        if (selectedIndex == -1)
            return selectedIndex;
        else
            return tileCosts[selectedIndex];
    }

    /**
     * Adds the current path cell as a tile while keeping the sort: it finds the first tile that
     * sorts after the cell, shifts it and all later tiles up one place, and writes the cell there
     * with cost dataSource.defaultValue(), kind 0 and index tileCount - 1. When none sorts after
     * it, the cell is appended. tileCount must be below 46 beforehand.
     */
    private void insertTile() {
        selectedIndex = -1;
        int index = 0;
        do {
            if (index >= tileCount)
                break;
            if (compareKeys(pathColumns[pathIndex], pathRows[pathIndex], tileColumns[index], tileRows[index]) == 1) {
                selectedIndex = index;
                // hoverIndex is a sorted position, so it moves up with the shifted tiles when it
                // lies at or after the insertion point.
                if (hoverIndex != -1 && hoverIndex > selectedIndex - 1) {
                    hoverIndex++;
                }

                int shift = tileCount;
                while (shift > selectedIndex) {
                    tileColumns[shift] = tileColumns[shift - 1];
                    tileRows[shift] = tileRows[shift - 1];
                    tileCosts[shift] = tileCosts[shift - 1];
                    tileKinds[shift] = tileKinds[shift - 1];
                    orderIndex[shift] = orderIndex[shift - 1];
                    shift--;
                }
                break;
            }
            index++;
        } while (true);
        // No later tile: append at the end.
        if (selectedIndex == -1)
            selectedIndex = tileCount;
        tileCount++;

        tileColumns[selectedIndex] = pathColumns[pathIndex];
        tileRows[selectedIndex] = pathRows[pathIndex];
        // The new tile's index equals the old tileCount, one past all existing indices.
        tileCosts[selectedIndex] = dataSource.defaultValue();
        tileKinds[selectedIndex] = 0;
        orderIndex[selectedIndex] = tileCount - 1;
        // Every tile from the insertion point on changed position, so the whole inverse map is
        // rebuilt.
        for (int k = 0; k < tileCount; k++) {
            inverseOrder[orderIndex[k]] = k;
        }
    }

    /**
     * Undoes insertTile by closing the gap at selectedIndex and clearing the freed last entry;
     * returns without change when the path cells are board tiles (flag 16) or nothing is selected.
     */
    private void removeTile() {
        if ((flags & 0x10) != 0)
            return;
        if (selectedIndex == -1)
            return;
        // Sorted positions past the removed tile move down one.
        if (hoverIndex != -1 && hoverIndex > selectedIndex) {
            hoverIndex--;
        }
        for (int i = selectedIndex; i < tileCount - 1; i++) {
            tileColumns[i] = tileColumns[i + 1];
            tileRows[i] = tileRows[i + 1];
            tileCosts[i] = tileCosts[i + 1];
            tileKinds[i] = tileKinds[i + 1];
            orderIndex[i] = orderIndex[i + 1];
        }

        // Zeroing the freed entry keeps stale data out of the scratch area past tileCount.
        tileColumns[tileCount - 1] = 0;
        tileRows[tileCount - 1] = 0;
        tileCosts[tileCount - 1] = 0;
        tileKinds[tileCount - 1] = 0;
        orderIndex[tileCount - 1] = 0;
        tileCount--;
        selectedIndex = -1;
        pathIndex = -1;
        for (int k = 0; k < tileCount; k++) {
            inverseOrder[orderIndex[k]] = k;
        }

    }

    /**
     * Compares the tiles at two sorted positions by column and row.
     */
    private int compareTiles(int A, int B) {
        return compareKeys(tileColumns[A], tileRows[A], tileColumns[B], tileRows[B]);
    }

    /**
     * Orders (column, row) pairs: 1 when the first sorts before the second, -1 when after, 0 when
     * equal. Rows rise first; within a row odd columns, whose tiles sit 14 px higher, come first,
     * then columns rise. E.g. (3, 5) against (2, 5) gives 1, since 3 is odd and 2 even, and (4, 5)
     * against (6, 5) gives 1.
     */
    private static int compareKeys(int x1, int x2, int x3, int x4) {
        int result;
        if (x4 == x2 && x1 == x3)
            result = 0;
        else if (x4 < x2 || x4 == x2 && (x3 & 1) == 1 && (x1 & 1) != 1)
            return -1;
        else if (x4 == x2 && ((x3 & 1) == 1 && (x1 & 1) == 1 || (x3 & 1) != 1 && (x1 & 1) != 1))
            if (x3 < x1)
                return -1;
            else
                return 1;
        else
            return 1;
        return result;
    }

    /**
     * Sorts positions left to right so earlier tiles compare as greater than later ones, swapping
     * all five arrays together; the left part is sorted by recursion and the right part by looping
     * with left = i.
     */
    private void quickSort(int left, int right) {
        do {
            int i = left;
            int j = right;
            // k is the pivot's position, not a copied key, so comparisons always read the current
            // pivot tile.
            int k = left + right >> 1;
            do {
                // Steps i past tiles that sort before the pivot.
                if (compareTiles(i, k) > 0 && i < right) {
                    i++;
                    continue;
                }
                // Steps j back past tiles that sort after the pivot.
                while (compareTiles(j, k) < 0 && j > left) {
                    j--;
                }
                if (i <= j) {
                    if (i != j) {
                        int jIdx = j;
                        int iIdx = i;
                        int tmpCol = tileColumns[jIdx];
                        tileColumns[jIdx] = tileColumns[iIdx];
                        tileColumns[iIdx] = tmpCol;
                        int tmpRow = tileRows[jIdx];
                        tileRows[jIdx] = tileRows[iIdx];
                        tileRows[iIdx] = tmpRow;
                        int tmpCost = tileCosts[jIdx];
                        tileCosts[jIdx] = tileCosts[iIdx];
                        tileCosts[iIdx] = tmpCost;
                        int tmpKind = tileKinds[jIdx];
                        tileKinds[jIdx] = tileKinds[iIdx];
                        tileKinds[iIdx] = tmpKind;
                        int tmpOrder = orderIndex[jIdx];
                        orderIndex[jIdx] = orderIndex[iIdx];
                        orderIndex[iIdx] = tmpOrder;
                    }
                    // When a swap moves the pivot tile, k follows it; otherwise later comparisons
                    // would use whatever tile landed at the old position.
                    if (i == k)
                        k = j;
                    else
                    if (j == k)
                        k = i;
                    i++;
                    j--;
                }
                if (i > j)
                    break;
            } while (true);
            // Recurse on the left part, then loop on the right part instead of recursing.
            if (j > left)
                quickSort(left, j);
            if (i < right)
                left = i;
            else
                return;
        } while (true);
    }

    /**
     * Linear scan returning the first sorted position at (column, row), or -1; with a cell
     * inserted by extendPath, the existing tile comes first and is returned.
     */
    private int findTile(int column, int row) {
        for (int i = 0; i < tileCount; i++) {
            if (tileColumns[i] == column && tileRows[i] == row)
                return i;
        }

        return -1;
    }

    // scans for neighbors
    public final int findNeighbor(int origin, int searchType) {
        // Takes and returns Menu indices. Types 0, 2 and 3 look earlier in the sort for the
        // neighbor above, up-left and up-right; types 1, 4 and 5 look later for below, down-left
        // and down-right. An odd column's upper diagonals lie in row - 1 and its lower ones in the
        // same row; an even column sits half a tile lower, so its upper diagonals share the row
        // and its lower ones are in row + 1.
        int idx = inverseOrder[origin];
        int[] rows = tileRows;
        int[] cols = tileColumns;
        int count = tileCount;
        int searchedNeighborIndex = -1;
        // Column parity decides which row a diagonal neighbor is in.
        int oddColumn = ((cols[idx] & 1) != 0) ? 1 : 0;
        switch (searchType) {
            case 0:
            case 2:
            case 3:
                // Stops once rows are more than one above, relying on the row-first sort.
                for (int k = idx - 1; k >= 0; k--) {
                    if (rows[k] < rows[idx] - 1)
                        break;
                    if ((searchType == 0 && cols[k] == cols[idx] && rows[k] == rows[idx] - 1)
                            || (oddColumn != 0 ?
                            searchType == 2 && cols[k] == cols[idx] - 1
                                    && rows[k] == rows[idx] - 1
                                    || (searchType == 3 && cols[k] == cols[idx] + 1)
                                    && rows[k] == rows[idx] - 1
                                    : ((searchType == 2 && cols[k] == cols[idx] - 1)
                                    && rows[k] == rows[idx]
                                    || (searchType == 3 && cols[k] == cols[idx] + 1)
                                    && rows[k] == rows[idx]))) {
                        searchedNeighborIndex = k;
                        break;
                    }
                }
                break;
            case 1:
            case 4:
            case 5:
                for (int k = idx + 1; k < count; k++) {
                    if (rows[k] > rows[idx] + 1)
                        break;
                    if ((searchType == 1 && cols[k] == cols[idx] && rows[k] == rows[idx] + 1)
                            || (oddColumn != 0 ?
                            searchType == 4 && cols[k] == cols[idx] - 1
                                    && rows[k] == rows[idx]
                                    || searchType == 5 && cols[k] == cols[idx] + 1
                                    && rows[k] == rows[idx] :
                            (searchType == 4 && cols[k] == cols[idx] - 1
                                    && rows[k] == rows[idx] + 1
                                    || (searchType == 5 && cols[k] == cols[idx] + 1)
                                    && rows[k] == rows[idx] + 1))) {
                        searchedNeighborIndex = k;
                        break;
                    }
                }
                break;
        }
        // -1 when no neighbor exists or searchType is outside 0 to 5.
        return searchedNeighborIndex == -1 ? searchedNeighborIndex : orderIndex[searchedNeighborIndex];
    }

    /**
     * Advances every sequence by elapsed ticks: the walker, highlight, dice, home, chase and
     * camera blocks each change only their own fields and bits, so they run independently in one
     * call.
     */
    public final void updateTicks(int elapsed) {
        // movement of the active piece along the track
        if (targetIndex != -1 && (flags & 65536) == 0 && (flags & 1) == 0 && (flags & 16384) == 0) {
            // The walker runs only while a piece is assigned and flags 1 (highlight freeze), 16384
            // (setWalkPaused) and 65536 (cancelMove) are clear. A slot check happens when
            // waitTicks has run out and no drop phase is active.
            waitTicks -= elapsed;
            if (waitTicks <= 0 && !isAnimating()) {
                // Flag 2 skips the action of the slot just reached once, as set by forceTarget and
                // cancelMove.
                if ((flags & 2) == 0)
                    switch (Menu.kindAt(targetSlot)) {
                        case -6:
                            // Only the slot registered through setPending triggers the highlight.
                            // It freezes the walker for 300 ticks by setting flag 1, and the
                            // highlight timer below clears that flag and sends the event.
                            if (pendingSlot == targetSlot) {
                                highlightIndex = inverseOrder[pendingSlot];
                                highlightGoodLuck = pendingFlag;
                                highlightTicks = 300;
                                highlightFrame = highlightGoodLuck ? 10 : 13;
                                flags |= 1;
                                flags |= 2;
                                // The piece rests at startX, startY, the landing point of the hop
                                // just finished, during the freeze.
                                updateSlotDirection(targetIndex, targetSlot);
                                waitTicks = 0;
                                curX = startX;
                                curY = startY;
                                posX = curX;
                                posY = curY;
                            }
                            break;

                        // A -1 slot reports event 3001 with the walking piece's index.
                        case -1:
                            dataSource.sendEvent(3001, targetIndex);
                            break;
                    }
                // Flag 2 covers a single check.
                flags &= ~2;
                if ((flags & 1) == 0) {
                    updateSlotDirection(targetIndex, targetSlot);
                    // Reaching the slot of Menu.endPiece() ends the walk with the piece at its
                    // landing point.
                    if (targetSlot == Menu.endPiece().slot()) {
                        targetIndex = -1;
                        targetSlot = 0;
                        waitTicks = 0;
                        posX = startX;
                        posY = startY;
                    } else {
                        targetSlot++;
                        if (targetSlot == Menu.slotCount())
                            targetSlot = 0;
                        // A -7 slot is not stepped on: moveToSlot starts the drop sequence toward
                        // the slot two further on, wrapping by slotCount.
                        if (Menu.kindAt(targetSlot) == -7) {
                            moveToSlot(targetIndex, (targetSlot + 2) % Menu.slotCount());
                        } else {
                            // turnMode is the hop direction: 0 up and 1 down within a column, 2
                            // and 4 toward a lower column, 3 and 5 toward a higher one. Diagonals
                            // use column parity as in findNeighbor; e.g. odd column 3 row 5 to
                            // column 2 row 4 has different rows and gives 2.
                            int curIdx = inverseOrder[currentSlot];
                            int nextIdx = inverseOrder[targetSlot];
                            if (tileColumns[curIdx] == tileColumns[nextIdx])
                                if (tileRows[curIdx] > tileRows[nextIdx])
                                    turnMode = 0;
                                else
                                    turnMode = 1;
                            else if (tileColumns[curIdx] > tileColumns[nextIdx])
                                if ((tileColumns[curIdx] & 1) == 1) {
                                    if (tileRows[nextIdx] != tileRows[curIdx])
                                        turnMode = 2;
                                    else
                                        turnMode = 4;
                                } else {
                                    if (tileRows[nextIdx] != tileRows[curIdx]) {
                                        turnMode = 4;
                                    } else {
                                        turnMode = 2;
                                    }
                                }
                            else if ((tileColumns[curIdx] & 1) == 1) {
                                if (tileRows[nextIdx] != tileRows[curIdx])
                                    turnMode = 3;
                                else
                                    turnMode = 5;
                            } else if (tileRows[nextIdx] != tileRows[curIdx])
                                turnMode = 5;
                            else
                                turnMode = 3;
                            int baseRow;
                            int baseCol;
                            // turnTarget is the edge the hop crosses: for 0 and 1 the top or
                            // bottom y of the current tile, and for diagonal hops the intercept of
                            // a line with slope topLimit or -topLimit, computed from the column
                            // and row of the lower tile of the pair.
                            switch (turnMode) {
                                case 0:
                                    turnTarget = tileRows[curIdx] * 29 + ((tileColumns[curIdx] & 1) != 1 ? 14 : 0);
                                    turnTarget = Util.toFixed(turnTarget);
                                    break;

                                case 1:
                                    turnTarget = (tileRows[curIdx] + 1) * 29 + ((tileColumns[curIdx] & 1) != 1 ? 14 : 0);
                                    turnTarget = Util.toFixed(turnTarget);
                                    break;

                                case 2:
                                case 5:
                                    baseCol = turnMode != 2 ? tileColumns[nextIdx] : tileColumns[curIdx];
                                    baseRow = turnMode != 2 ? tileRows[nextIdx] : tileRows[curIdx];
                                    turnTarget = Util.mul(Util.toFixed(29), Util.mul(98304, Util.toFixed(baseCol))
                                            + Util.toFixed(baseRow) + ((baseCol & 1) != 1 ? 65536 : 32768));
                                    break;

                                case 3:
                                case 4:
                                    baseCol = turnMode != 3 ? tileColumns[nextIdx] : tileColumns[curIdx];
                                    baseRow = turnMode != 3 ? tileRows[nextIdx] : tileRows[curIdx];
                                    turnTarget = Util.mul(Util.toFixed(29), Util.mul(-98304, Util.toFixed(baseCol))
                                            + Util.toFixed(baseRow) - ((baseCol & 1) != 1 ? 65536 : 98304));
                                    break;
                            }
                            // Adding keeps the overshoot from the tick that ended the last hop, so
                            // hop timing does not drift.
                            waitTicks += 666;
                            // The last landing point becomes the start, and computeTarget gives
                            // this piece's own spot on the next tile.
                            prevX = startX;
                            prevY = startY;
                            int nextSlot;
                            if ((nextSlot = targetSlot) == Menu.slotCount())
                                nextSlot = 0;
                            computeTarget(inverseOrder[nextSlot], targetIndex, false);
                            startX = nextX;
                            startY = nextY;
                        }
                    }
                }
            }
            // Drop phases: 32 waits out moveToSlot's 333 ticks; 64 lifts the piece by viewHeight
            // over 999; 128 moves it above the target slot and waits for the camera; 256 drops it
            // over 999; 1024, from startRetreat, slides the bars in over 333 and ends the walk
            // with event 3004.
            if (targetIndex != -1) {
                if (isAnimating()) {
                    if ((flags & 32) != 0) {
                        if (waitTicks <= 0) {
                            flags &= ~0x20;
                            flags |= 0x40;
                            // Added rather than assigned so the overshoot carries into the next
                            // phase.
                            waitTicks += 999;
                        }
                    } else if ((flags & 0x40) != 0) {
                        if (waitTicks <= 0) {
                            flags &= ~0x40;
                            flags |= 0x80;
                            // The piece is placed at the target slot, the camera is sent there,
                            // and curY is raised by one view height so the piece can fall into
                            // place.
                            computeTarget(inverseOrder[targetSlot], targetIndex, false);
                            updateSlotDirection(targetIndex, targetSlot);
                            curX = nextX;
                            curY = nextY;
                            savedCurY = curY;
                            currentSlot = targetSlot;
                            setTarget(targetIndex, false);
                            curY -= viewHeight;
                        } else {
                            // Rising from prevY to startY, which moveToSlot set one view height
                            // higher.
                            curY = Util.lerp(prevY, startY, 999 - waitTicks, 999);
                        }
                    } else if ((flags & 0x80) != 0) {
                        // Waits for setTarget's camera move; renderScene hides the walker during
                        // this phase.
                        if (!isMoving()) {
                            prevX = curX;
                            prevY = curY;
                            startY = prevY + viewHeight;
                            startX = curX;
                            flags &= ~0x80;
                            flags |= 0x100;
                            waitTicks = 999;
                        }
                    } else if ((flags & 0x100) != 0) {
                        if (waitTicks <= 0) {
                            flags &= ~0x100;
                            curY = startY;
                            // Only a retreat continues: the bars appear, starting one view height
                            // above.
                            if ((flags & 1024) != 0) {
                                setJailBars(true);
                                pushOffset = -viewHeight;
                                waitTicks = 333;
                            }
                        } else {
                            curY = Util.lerp(prevY, startY, 999 - waitTicks, 999);
                        }
                    } else if ((flags & 1024) != 0) {
                        if (waitTicks <= 0) {
                            flags &= ~0x400;
                            pushOffset = 0;
                            targetIndex = -1;
                            dataSource.sendEvent(3004, -1);
                        } else {
                            pushOffset = Util.lerp(-viewHeight, 0, 333 - waitTicks, 333);
                        }
                    }
                } else {
                    // During a hop the piece moves linearly from prevX, prevY to startX, startY
                    // over 666 ticks; savedCurY keeps the y before the lift for the cursor sprite.
                    curX = Util.lerp(prevX, startX, 666 - waitTicks, 666);
                    curY = Util.lerp(prevY, startY, 666 - waitTicks, 666);
                    savedCurY = curY;
                    // Once the piece crosses the boundary, currentSlot becomes targetSlot and
                    // renderScene draws the piece with the new tile from then on, so overlap
                    // follows the row order.
                    if (currentSlot != targetSlot)
                        switch (turnMode) {
                            case 0:
                                if (Util.toFixed(curY) < turnTarget)
                                    currentSlot = targetSlot;
                                break;

                            case 1:
                                if (Util.toFixed(curY) > turnTarget)
                                    currentSlot = targetSlot;
                                break;

                            case 3:
                                if (Util.toFixed(curY) < Util.mul(topLimit, Util.toFixed(curX)) + turnTarget)
                                    currentSlot = targetSlot;
                                break;

                            case 2:
                                if (Util.toFixed(curY) < Util.mul(-topLimit, Util.toFixed(curX)) + turnTarget)
                                    currentSlot = targetSlot;
                                break;

                            case 4:
                                if (Util.toFixed(curY) > Util.mul(topLimit, Util.toFixed(curX)) + turnTarget)
                                    currentSlot = targetSlot;
                                break;

                            case 5:
                                if (Util.toFixed(curY) > Util.mul(-topLimit, Util.toFixed(curX)) + turnTarget)
                                    currentSlot = targetSlot;
                                break;
                        }
                    posX = curX;
                    posY = curY;
                    // parabolic hop between two tiles
                    int step = Util.mul(131072, Util.div(Util.toFixed(666 - waitTicks), Util.toFixed(666))) - 65536;
                    int offset = Util.fromFixed(Util.mul(Util.toFixed(25), 65536 - Util.mul(step, step)));
                    curY -= offset;
                }
            }
        }

        // highlight timer of the pending slot
        if (highlightTicks > 0) {
            // Counts down the highlight started by the walker.
            highlightTicks -= elapsed;
            if (highlightTicks <= 0) {
                highlightTicks = 0;
                highlightIndex = -1;
                // Only a highlight that froze the walker lifts the freeze and sends the event for
                // the pending slot; cancelMove uses the same release.
                if ((flags & 1) != 0) {
                    flags &= ~1;
                    pendingSlot = -1;
                    if (pendingFlag)
                        dataSource.sendEvent(3002, targetSlot);
                    else
                        dataSource.sendEvent(3003, targetSlot);
                }
            } else if (highlightGoodLuck) {
                // The frame sweeps between 10 and 13 over the 300 ticks, in a direction set by
                // highlightGoodLuck.
                highlightFrame = Util.lerp(10, 13, 300 - highlightTicks, 300);
            } else {
                highlightFrame = Util.lerp(13, 10, 300 - highlightTicks, 300);
            }
        }

        // figures flying to their targets
        for (int idx = 0; idx < diceCount; idx++)
            if (diceTimer[idx] > 0) {
                // oldFrame lets the check below see the frame crossing 5.
                int oldFrame = diceFrame[idx];
                diceTimer[idx] -= elapsed;
                if (diceTimer[idx] <= 0) {
                    diceTimer[idx] = 0;
                    diceX[idx] = diceTargetX[idx];
                    diceY[idx] = diceTargetY[idx];
                    // e.g. face 3 rests on frame 20.
                    diceFrame[idx] = 18 + diceFace[idx] - 1;
                } else {
                    // Timers start above 1494, so the random extra set in throwDice is only a
                    // delay before the flight. The frame sweeps 0 to 17 during the flight and then
                    // rests at 17 + kind.
                    if (diceTimer[idx] < 1494) {
                        diceX[idx] = Util.lerp(diceStartX[idx], diceTargetX[idx], 1494 - diceTimer[idx], 1494);
                        diceY[idx] = Util.lerp(diceStartY[idx], diceTargetY[idx], 1494 - diceTimer[idx], 1494);
                        diceFrame[idx] = Util.lerp(0, 17, 1494 - diceTimer[idx], 1494);
                    }
                }
                // Flag 32768 is cleared on the first die to reach frame 5, so
                // loader.selectItemTimed(1) runs once per throw.
                if ((flags & 32768) != 0 && oldFrame < 5 && diceFrame[idx] >= 5) {
                    loader.selectItemTimed(1);
                    flags &= ~0x8000;
                }
            }

        // home marker sequence
        if (inHomeSequence()) {
            // Phase 2048 waits for the camera to reach home, 4096 raises the marker by viewHeight
            // over 600 ticks, and 8192 sends the camera to the piece from Menu.startIndex() and
            // ends when it stops.
            if ((flags & 2048) != 0) {
                if (!isMoving()) {
                    flags &= ~2048;
                    flags |= 4096;
                    homeTicks = 600;
                    homeMarkerY = homeY;
                }
            } else if ((flags & 4096) != 0) {
                homeTicks -= elapsed;
                if (homeTicks <= 0) {
                    homeTicks = 0;
                    homeMarkerY = homeY - viewHeight;
                    flags &= ~4096;
                    flags |= 8192;
                    setTarget(Menu.startIndex(), false);
                } else {
                    homeMarkerY = Util.lerp(homeY, homeY - viewHeight, 600 - homeTicks, 600);
                }
            } else if ((flags & 8192) != 0 && !isMoving()) {
                flags &= ~8192;
            }
        }

        // lifting a tile and returning the view
        if (isChasing()) {
            // Phase 131072 waits for the camera to reach the tile, 262144 lowers the tile from
            // viewHeight above into place over 600 ticks, 524288 holds 300 ticks, and 1048576
            // returns the camera to the point saved by beginChase and ends when it stops.
            if ((flags & 131072) != 0) {
                if (!isMoving()) {
                    flags &= ~131072;
                    flags |= 262144;
                    chaseOffset = viewHeight;
                    chaseTicks = 600;
                }
            } else if ((flags & 262144) != 0) {
                chaseTicks -= elapsed;
                if (chaseTicks <= 0) {
                    chaseOffset = 0;
                    flags &= ~262144;
                    flags |= 524288;
                    chaseTicks = 300;
                } else {
                    chaseOffset = Util.lerp(viewHeight, 0, 600 - chaseTicks, 600);
                }
            } else if ((flags & 524288) != 0) {
                chaseTicks -= elapsed;
                if (chaseTicks <= 0) {
                    flags &= ~524288;
                    flags |= 1048576;
                    // The return move starts from wherever the camera is now.
                    int returnX = savedX;
                    int returnY = savedYPos;
                    fromX = posX;
                    fromY = posY;
                    toX = returnX;
                    toY = returnY;
                    computeSpeed();
                }
            } else if ((flags & 1048576) != 0 && !isMoving()) {
                flags &= ~1048576;
            }
        }

        // timed view movement
        if (moveDelay > 0) {
            // A camera move ends exactly on toX, toY even when the last tick overshoots.
            moveDelay -= elapsed;
            if (moveDelay <= 0) {
                moveDelay = 0;
                posX = toX;
                posY = toY;
            } else {
                posX = Util.lerp(fromX, toX, moveDuration - moveDelay, moveDuration);
                posY = Util.lerp(fromY, toY, moveDuration - moveDelay, moveDuration);
            }
        }
    }

    /**
     * Runs the drop sequence with flag 1024 for the piece numbered fallbackSlot toward
     * Menu.defaultTarget(); after landing, the bars turn on and event 3004 ends the walk.
     */
    public final void startRetreat(int fallbackSlot) {
        flags |= 0x400;
        moveToSlot(fallbackSlot, Menu.defaultTarget());
    }

    /**
     * Flag 512 makes the -2 tile draw frames 63 and 64 around its pieces.
     */
    public final void setJailBars(boolean enable) {
        if (enable)
            flags |= 0x200;
        else
            flags &= ~0x200;
    }

    /**
     * Starts the drop sequence for piece tileIndex toward slot. With no walk running, the start is
     * the piece's slot from Menu; during a walk the walker's currentSlot is kept.
     */
    public final void moveToSlot(int tileIndex, int slot) {
        if (targetIndex == -1)
            currentSlot = Menu.pieceAt(tileIndex).slot();
        computeTarget(inverseOrder[currentSlot], tileIndex, false);
        startX = nextX;
        startY = nextY;
        targetIndex = tileIndex;
        targetSlot = slot;
        curX = startX;
        curY = startY;
        prevX = startX;
        prevY = startY;
        // Phase 64 lifts the piece from prevY to this point, one view height up.
        startY = prevY - viewHeight;
        posX = curX;
        posY = curY;
        waitTicks = 333;
        flags |= 32;
    }

    /**
     * Writes into nextX, nextY the spot where piece index stands on the tile at sorted position
     * tileIndex; flag selects the overlay table and scale. Each piece has its own offset pair, and
     * kinds that face the other way mirror x as 65536 minus x.
     */
    private void computeTarget(int tileIndex, int index, boolean flag) {
        if (flag) {
            nextX = angleTableB[index << 1];
            nextY = angleTableB[(index << 1) + 1];
        } else {
            // The choice goes by the tile's cost: -6 tiles use angleTableC, all others
            // angleTableA.
            switch (tileCosts[tileIndex]) {
                case -6:
                    nextX = angleTableC[index << 1];
                    nextY = angleTableC[(index << 1) + 1];
                    if (tileKinds[tileIndex] == 1)
                        nextX = 65536 - nextX;
                    break;

                default:
                    nextX = angleTableA[index << 1];
                    nextY = angleTableA[(index << 1) + 1];
                    if (tileKinds[tileIndex] == 1 || tileKinds[tileIndex] == 2)
                        nextX = 65536 - nextX;
                    break;
            }
        }

        // Board spots scale the pair by the tile size 54 by 29 and add the tile's top-left;
        // overlay spots scale by 15 by 14 and add the miniature tile's origin at 11 px per column
        // and 14 per row.
        if (!flag) {
            nextX *= 54;
            nextY *= 29;
            nextX = Util.fromFixed(nextX);
            nextY = Util.fromFixed(nextY);
            nextX += tileColumns[tileIndex] * 41;
            nextY += tileRows[tileIndex] * 29 + ((tileColumns[tileIndex] & 1) != 1 ? 14 : 0);
        } else {
            nextX *= 15;
            nextY *= 14;
            nextX = Util.fromFixed(nextX);
            nextY = Util.fromFixed(nextY);
            nextX += tileColumns[tileIndex] * 11;
            nextY += tileRows[tileIndex] * 14 + ((tileColumns[tileIndex] & 1) != 1 ? 7 : 0);
        }
    }

    /**
     * Stores in slotDirections[fromIndex] a code for the piece standing on slot toIndex, judged
     * from the following slot. Kinds 1 and 2 give 4 or 3, kinds 0 and 3 give 5 or 2; any other
     * kind leaves the old value.
     */
    private void updateSlotDirection(int fromIndex, int toIndex) {
        int end;
        // The following slot wraps to 0 at tileCount.
        if ((end = toIndex + 1) == tileCount)
            end = 0;
        int start = inverseOrder[toIndex];
        int endIdx = inverseOrder[end];
        // reversed holds when the following tile is in a smaller row, or in the same row while
        // this tile's column is even.
        boolean reversed = tileRows[start] > tileRows[endIdx]
                || (tileColumns[start] & 1) == 0 && tileRows[endIdx] == tileRows[start];

        switch (tileKinds[start]) {
            case 1:
            case 2:
                slotDirections[fromIndex] = !reversed ? 4 : 3;
                break;

            case 0:
            case 3:
                slotDirections[fromIndex] = !reversed ? 5 : 2;
                break;
        }
    }

    /**
     * Drops any running camera move first. absolute adds the delta and clamps to the layout bounds
     * at once; otherwise the delta becomes an animated move whose length depends on distance and
     * which is not clamped.
     */
    public final void nudge(int dx, int dy, boolean absolute) {
        if (isMoving()) {
            moveDuration = 0;
            moveDelay = 0;
        }
        if (absolute) {
            posX += dx;
            posY += dy;
            if (posX < minX)
                posX = minX;
            if (posX > maxX)
                posX = maxX;
            if (posY < minY)
                posY = minY;
            if (posY > maxY) {
                posY = maxY;
                return;
            }
        } else {
            fromX = posX;
            fromY = posY;
            toX = posX + dx;
            toY = posY + dy;
            computeSpeed();
        }
    }

    /**
     * Returns the Menu index of the tile under the camera center, or -1. Only columns from one
     * left to two right of px / 41 and the row window around py / 29 are tested, e.g. posX 100
     * gives columns 1 to 4. The row-first sort lets the loop stop at the first tile below the
     * window.
     */
    public final int hitTest() {
        int px = 0 + posX;
        int py = 0 + posY;
        int colMin = px / 41;
        int colMax = colMin + 2;
        colMin--;
        int rowMin = py / 29;
        int rowMax = rowMin + 1;
        rowMin--;
        for (int i = 0; i < tileCount; i++) {
            if (tileRows[i] < rowMin || tileColumns[i] < colMin
                    || tileColumns[i] > colMax)
                continue;
            if (tileRows[i] > rowMax)
                return -1;
            // A tile's box is 54 by 29 from its top-left, with even columns 14 px lower.
            int y = 29 * tileRows[i] + ((tileColumns[i] & 1) != 0 ? 0 : 14);
            if (py < y || py > y + 29)
                continue;
            int x = tileColumns[i] * 41;
            if (px < x || px > x + 54)
                continue;
            // The middle band, 13 px in from either side, is a hit anywhere in the box height.
            if (px >= x + 13 && px <= x + 54 - 13)
                return orderIndex[i];
            // Left corner cuts: e.g. 12 px in and 10 px down passes the top-left test since 12 >
            // 14 - 10, while 5 px in and 3 px down fails since 5 is not above 11.
            if (px < x + 13) {
                if (py <= y + 14) {
                    if (px - x > 14 - (py - y))
                        return orderIndex[i];
                    continue;
                }
                if (px - x > py - (y + 14))
                    return orderIndex[i];
                continue;
            }
            // Right corner cuts mirror the left ones, measured from x + 41.
            if (py <= y + 14) {
                if (px - (x + 54 - 13) < py - y)
                    return orderIndex[i];
                continue;
            }
            if (px - (x + 54 - 13) < y + 29 - py)
                return orderIndex[i];
        }
        return -1;
    }

    /**
     * Sets a camera move's length from the current position to toX, toY.
     */
    private void computeSpeed() {
        if (toX == posX && toY == posY) {
            moveDuration = 0;
        } else {
            // Length grows with the distance through Util.hypot and the factor 121363, at least
            // 200 ticks; zero distance gives 0, so isMoving is false at once.
            moveDuration = Util.fromFixed(Util.mul(121363,
                    Util.hypot(Util.toFixed(toX - posX), Util.toFixed(toY - posY))));
            if (moveDuration < 200)
                moveDuration = 200;
        }
        moveDelay = moveDuration;
    }

    /**
     * Aims the camera at piece index: the walker uses its live curX, curY, other pieces the spot
     * computeTarget gives for their Menu slot. immediate jumps there and stops any move; otherwise
     * the move is animated.
     */
    public final void setTarget(int index, boolean immediate) {
        if (immediate) {
            if (targetIndex == index) {
                posX = curX;
                posY = curY;
            } else {
                computeTarget(inverseOrder[Menu.pieceAt(index).slot()], index, false);
                posX = nextX;
                posY = nextY;
            }
            moveDelay = 0;
        } else {
            fromX = posX;
            fromY = posY;
            if (targetIndex == index) {
                toX = curX;
                toY = curY;
            } else {
                computeTarget(inverseOrder[Menu.pieceAt(index).slot()], index, false);
                toX = nextX;
                toY = nextY;
            }
            computeSpeed();
        }
    }

    /**
     * Glides to the tile whose center is nearest the camera.
     */
    public final void snapToNearest() {
        int nearest = 0;
        int minDist = 0;
        for (int i = 0; i < tileCount; i++) {
            int baseX = tileColumns[i] * 41 + 27;
            int baseY = ((tileColumns[i] & 1) != 1 ? (tileRows[i] + 1) * 29 : tileRows[i] * 29 + 14);
            // Offsets are shifted right by 4 before squaring, so distances are compared at 1/16
            // scale; a tie keeps the earlier tile, since the test is strict.
            int dx = (posX - baseX) >> 4;
            int dy = (posY - baseY) >> 4;
            int fx = Util.toFixed(dx);
            int fy = Util.toFixed(dy);
            int dist = Util.mul(fx, fx) + Util.mul(fy, fy);
            if (i == 0 || dist < minDist) {
                minDist = dist;
                nearest = i;
            }
        }

        snapTo(nearest, false);
    }

    /**
     * Aims at the center of the tile at sorted position tileIndex, which must be valid: x = col *
     * 41 + 27, y = row * 29 + 14 for odd columns and row * 29 + 29 for even ones, e.g. column 4
     * row 2 gives 191, 87.
     */
    private void snapTo(int tileIndex, boolean immediate) {
        if (immediate) {
            posX = tileColumns[tileIndex] * 41 + 27;
            posY = tileRows[tileIndex] * 29 + ((tileColumns[tileIndex] & 1) != 1 ? 29 : 14);
            moveDelay = 0;
        } else {
            fromX = posX;
            fromY = posY;
            toX = tileColumns[tileIndex] * 41 + 27;
            toY = tileRows[tileIndex] * 29 + ((tileColumns[tileIndex] & 1) != 1 ? 29 : 14);
            computeSpeed();
        }
    }

    /**
     * Takes a Menu index and converts it to a sorted position.
     */
    public final void snapToTile(int tileIndex, boolean immediate) {
        snapTo(inverseOrder[tileIndex], immediate);
    }

    /**
     * Glides to the point where dice are thrown.
     */
    public final void moveToCenter() {
        fromX = posX;
        fromY = posY;
        toX = centerX;
        toY = centerY;
        computeSpeed();
    }

    public final boolean isMoving() {
        if (moveDelay != 0)
            return true;
        else
            return false;
    }

    /**
     * Places piece index on slot origin as the walker without animation. waitTicks 0 makes the
     * next updateTicks step on at once, and flag 2 skips origin's own slot action; the camera
     * jumps to the piece.
     */
    public final void forceTarget(int index, int origin) {
        targetIndex = index;
        targetSlot = origin;
        currentSlot = origin;
        waitTicks = 0;
        computeTarget(inverseOrder[targetSlot], targetIndex, false);
        startX = nextX;
        startY = nextY;
        curX = nextX;
        curY = nextY;
        // The skip applies to the first check only.
        flags |= 2;
        setTarget(index, true);
    }

    public final void setWalkPaused(boolean enable) {
        if (enable)
            flags |= 0x4000;
        else
            flags &= ~0x4000;
    }

    /**
     * Finishes the current walk at once: it freezes the walker with flag 65536, ends a highlight
     * early with its event, cancels drop and retreat phases and removes the hop lift. It then runs
     * the slot checks for each remaining slot, placing the piece at the end slot and clearing the
     * walk. With resume it also stops at a pending -6 slot whose event is 3003, leaving the piece
     * there with flag 65536 still set.
     */
    public final void cancelMove(boolean resume) {
        if (!hasTarget())
            return;
        flags |= 65536;
        flags |= 2;
        // The same release as the highlight timer in updateTicks.
        if (highlightTicks != 0) {
            highlightTicks = 0;
            highlightIndex = -1;
            if ((flags & 1) != 0) {
                flags &= ~1;
                pendingSlot = -1;
                if (pendingFlag)
                    dataSource.sendEvent(3002, targetSlot);
                else
                    dataSource.sendEvent(3003, targetSlot);
            }
        }
        if (isAnimating()) {
            // 0x5e0 is 32 | 64 | 128 | 256 | 1024, every drop and retreat phase bit; the
            // retreat's offset goes back to 0 with them.
            flags &= ~0x5e0;
            pushOffset = 0;
        }
        // savedCurY is the y without the hop lift.
        curY = savedCurY;
        waitTicks = 0;
        boolean consumed;
        do {
            consumed = false;
            // On the first pass flag 2 skips the current slot's action, unless it is the end slot.
            if ((flags & 2) == 0 || targetSlot == Menu.endPiece().slot()) {
                switch (Menu.kindAt(targetSlot)) {
                    case -6:
                        if (pendingSlot == targetSlot) {
                            highlightIndex = -1;
                            pendingSlot = -1;
                            // A pending slot with pendingFlag sends 3002 and does not count as
                            // consumed, so the loop goes on past it.
                            if (pendingFlag) {
                                dataSource.sendEvent(3002, targetSlot);
                                break;
                            }
                            dataSource.sendEvent(3003, targetSlot);
                            consumed = true;
                        }
                        break;

                    case -1:
                        dataSource.sendEvent(3001, targetIndex);
                        break;
                }
            }
            flags &= ~2;
            // Without resume only the end slot stops the loop; with resume the end slot stops it
            // unless a 3003 event was just sent there.
            if (!resume && targetSlot == Menu.endPiece().slot()
                    || resume && targetSlot == Menu.endPiece().slot() && !consumed) {
                computeTarget(inverseOrder[targetSlot], targetIndex, false);
                updateSlotDirection(targetIndex, targetSlot);
                startX = nextX;
                startY = nextY;
                posX = startX;
                posY = startY;
                highlightTicks = 0;
                targetIndex = -1;
                targetSlot = 0;
                waitTicks = 0;
                flags &= ~0x10000;
                return;
            }
            // A consumed pending slot under resume becomes the piece's resting place; the loop
            // ends after advancing targetSlot.
            if (consumed && resume) {
                computeTarget(inverseOrder[targetSlot], targetIndex, false);
                waitTicks = 0;
                curX = nextX;
                curY = nextY;
                posX = curX;
                posY = curY;
                updateSlotDirection(targetIndex, targetSlot);
            }
            targetSlot++;
            if (targetSlot == Menu.slotCount())
                targetSlot = 0;
            // -7 slots are skipped by two, as the walker does.
            if (Menu.kindAt(targetSlot) == -7)
                targetSlot = (targetSlot + 2) % Menu.slotCount();
        } while (!consumed || !resume);
    }

    public final boolean hasTarget() {
        if (targetIndex != -1)
            return true;
        else
            return false;
    }

    /**
     * True during any drop or retreat phase; the walker's slot checks wait until it is false.
     */
    public final boolean isAnimating() {
        if ((flags & 32) != 0 || (flags & 64) != 0 || (flags & 128) != 0
                || (flags & 256) != 0 || (flags & 1024) != 0)
            return true;
        else
            return false;
    }

    /**
     * Registers slot for the walker to highlight on arrival; goodLuck picks event 3002 over 3003
     * and the pellet frame 10 over 13.
     */
    public final void setPending(int slot, boolean goodLuck) {
        pendingSlot = slot;
        pendingFlag = goodLuck;
    }

    public final boolean isHighlighting() {
        if (highlightIndex != -1)
            return true;
        else
            return false;
    }

    /**
     * Figures start spread 50 px apart and centered on the board center. Three figures give
     * offsets -50, 0 and 50. Each lands within 17 px of its start in both axes. faces needs at
     * least diceCount entries.
     */
    public final void throwDice(int[] faces) {
        int offset = -(50 * (diceCount - 1) >> 1);
        for (int index = 0; index < diceCount; index++) {
            diceFace[index] = faces[index];
            diceTimer[index] = 1494 + Util.random(150);
            diceStartX[index] = centerX + offset;
            diceStartY[index] = centerY;
            diceTargetX[index] = diceStartX[index] + Util.random(35) - 17;
            diceTargetY[index] = diceStartY[index] + Util.random(35) - 17;
            flags |= 32768;
            offset += 50;
        }
    }

    /**
     * True while any timer is nonzero, which includes the random wait before a die flies.
     */
    public final boolean anyDieRolling() {
        for (int idx = 0; idx < diceCount; idx++)
            if (diceTimer[idx] != 0)
                return true;
        return false;
    }

    /**
     * Ignored while a home sequence runs; sends the camera to homeX + 38, homeY + 29 and starts
     * phase 2048.
     */
    public final void startHomeSequence() {
        if (inHomeSequence())
            return;
        flags |= 2048;
        fromX = posX;
        fromY = posY;
        toX = homeX + 38;
        toY = homeY + 29;
        computeSpeed();
    }

    public final void clearHomeFlags() {
        flags &= ~2048;
        flags &= ~4096;
        flags &= ~8192;
        homeTicks = 0;
        homeMarkerY = 0;
    }

    public final boolean inHomeSequence() {
        if ((flags & 2048) != 0 || (flags & 4096) != 0
                || (flags & 8192) != 0)
            return true;
        else
            return false;
    }

    /**
     * Finds the tile at (column, row) and starts gliding there. snapTo sets only the move's ends,
     * so savedX, savedYPos record the camera position before the chase.
     */
    public final void beginChase(int column, int row) {
        chasedIndex = findTile(column, row);
        snapTo(chasedIndex, false);
        flags |= 131072;
        // The tile is drawn one view height above its place from now on, while the camera travels.
        chaseOffset = viewHeight;
        chaseTicks = 0;
        savedX = posX;
        savedYPos = posY;
    }

    /**
     * chasedIndex stays set, but with chaseOffset 0 that tile is drawn in its normal place.
     */
    public final void clearChase() {
        flags &= ~131072;
        flags &= ~262144;
        flags &= ~524288;
        flags &= ~1048576;
        chaseOffset = 0;
        chaseTicks = 0;
    }

    public final boolean isChasing() {
        if ((flags & 131072) != 0 || (flags & 262144) != 0
                || (flags & 524288) != 0 || (flags & 1048576) != 0)
            return true;
        else
            return false;
    }

    /**
     * Draws a tile outline at top-left x, y.
     */
    private static void drawOctagon(DrawContext d, int x, int y,
                                    int color) {
        // i trails j by one, starting at 7, so corner 0 joins corner 7 and the outline closes.
        for (int i = 7, j = 0; j < 8; i = j++) {
            d.drawLine(x + octagonOffsets[j][0], y + octagonOffsets[j][1], x + octagonOffsets[i][0], y + octagonOffsets[i][1], color);
        }
    }

    /**
     * Same closed loop as drawOctagon over the 12 points for the tile kind.
     */
    private static void drawArc(DrawContext d, int x, int y,
                                int color, int type) {
        for (int i = 11, j = 0; j < 12; i = j++) {
            d.drawLine(x + arcOffsets[type][j][0], y + arcOffsets[type][j][1], x + arcOffsets[type][i][0], y + arcOffsets[type][i][1], color);
        }
    }

    /**
     * Fills two triangles and draws one line from shapeOffsets for the tile kind.
     */
    private static void drawShape(DrawContext d, int x, int y,
                                  int color, int type) {
        d.fillTriangle(x + shapeOffsets[type][0][0], y + shapeOffsets[type][0][1], x + shapeOffsets[type][1][0], y + shapeOffsets[type][1][1], x + shapeOffsets[type][2][0], y + shapeOffsets[type][2][1], color);
        d.fillTriangle(x + shapeOffsets[type][3][0], y + shapeOffsets[type][3][1], x + shapeOffsets[type][1][0], y + shapeOffsets[type][1][1], x + shapeOffsets[type][2][0], y + shapeOffsets[type][2][1], color);
        d.drawLine(x + shapeOffsets[type][4][0], y + shapeOffsets[type][4][1], x + shapeOffsets[type][5][0], y + shapeOffsets[type][5][1], 0);
    }

    /**
     * Draws the miniature centered on (x, y); alt adds the owner markers and pieces.
     */
    public final void renderOverlay(DrawContext d, boolean alt, int x, int y) {
        renderScene(d, true, alt, x, y);
    }

    /**
     * Draws the full board around the camera with pieces.
     */
    public final void render(DrawContext d) {
        renderScene(d, false, true, 0, 0);
    }

    /**
     * Draws in three passes over the sorted tiles, so later rows cover earlier ones: tile faces,
     * then outlines around the focus and selected tiles, then stacks, pellets and pieces; path
     * labels, home sprites and dice come last. The board is culled with visible, while the overlay
     * draws every tile.
     */
    private void renderScene(DrawContext d, boolean overlay, boolean alt, int x, int y) {
        int[] visibleSlots;
        int j = 0;
        // The board is translated so posX, posY lands at the view center.
        if (!overlay) {
            d.setClip(0, 0, viewWidth, viewHeight);
            d.translate(-posX + (viewWidth >> 1), -posY + (viewHeight >> 1));
            d.clear(null, 12221757);
        } else {
            // The overlay's center offsetX, offsetY lands on (x, y).
            d.translate(-offsetX + x, -offsetY + y);
        }
        // A Menu index, or -1 when nothing has focus.
        int focusTile = dataSource.getFocus();
        // Path outlines are drawn first, so tiles cover them; the chosen cell gets the yellow
        // outline later instead.
        if (!overlay && (flags & 4) != 0) {
            for (int k = 0; k < pathLength; k++) {
                int drawX = pathColumns[k] * 41;
                int drawY = pathRows[k] * 29 + ((pathColumns[k] & 1) != 1 ? 14 : 0);
                if (visible(-1, drawX, drawY) && k != pathIndex) {
                    drawOctagon(d, drawX, drawY, 0x623214);
                }
            }
        }
        for (int i = 0; i < tileCount; i++) {
            // The hovered tile is left out of all board passes.
            if (!overlay && i == hoverIndex) {
                continue;
            }
            int x1;
            int y1;
            if (!overlay) {
                x1 = tileColumns[i] * 41;
                y1 = tileRows[i] * 29 + ((tileColumns[i] & 1) != 1 ? 14 : 0);
                // A chased tile is drawn raised until phase 262144 lowers it.
                if (i == chasedIndex) {
                    y1 -= chaseOffset;
                }
            } else {
                x1 = tileColumns[i] * 11;
                y1 = tileRows[i] * 14 + ((tileColumns[i] & 1) != 1 ? 7 : 0);
            }
            if (!overlay && !visible(i, x1, y1)) {
                continue;
            }
            // Tiles with a positive Menu.valueAt, except the selected one, get a fill from
            // groupColors and, when Menu.linkedPiece gives a piece, an arc in that piece's color.
            // The four board kinds differ only in the draw flag passed to tileSprite.
            if (Menu.valueAt(orderIndex[i]) > 0 && i != selectedIndex) {
                int valueIdx = Menu.valueAt(orderIndex[i]) - 1;
                int highlighted = !overlay && Menu.isHighlighted(orderIndex[i]) ? 1 : 0;
                // The overlay treats every valued tile as kind 4, drawn with markerSprite.
                int kind = overlay ? 4 : tileKinds[i];
                switch (kind) {
                    case 0:
                        // Frame 60 marks a tile Menu.isHighlighted reports.
                        tileSprite.setFrame(highlighted != 0 ? 60 : 0);
                        tileSprite.draw(d, x1, y1, 0x60000000);
                        drawShape(d, x1, y1, groupColors[valueIdx], tileKinds[i]);
                        j = Menu.linkedPiece(orderIndex[i]);
                        if (j != -1)
                            drawArc(d, x1, y1, ownerColors[Menu.pieceAt(j).colorIndex()], tileKinds[i]);
                        break;

                    case 1:
                        tileSprite.setFrame(highlighted != 0 ? 60 : 0);
                        tileSprite.draw(d, x1, y1, 0x20000000);
                        drawShape(d, x1, y1, groupColors[valueIdx], tileKinds[i]);
                        j = Menu.linkedPiece(orderIndex[i]);
                        if (j != -1)
                            drawArc(d, x1, y1, ownerColors[Menu.pieceAt(j).colorIndex()], tileKinds[i]);
                        break;

                    case 2:
                        tileSprite.setFrame(highlighted != 0 ? 60 : 0);
                        tileSprite.draw(d, x1, y1, 0x40000000);
                        drawShape(d, x1, y1, groupColors[valueIdx], tileKinds[i]);
                        j = Menu.linkedPiece(orderIndex[i]);
                        if (j != -1)
                            drawArc(d, x1, y1, ownerColors[Menu.pieceAt(j).colorIndex()], tileKinds[i]);
                        break;

                    case 3:
                        tileSprite.setFrame(highlighted != 0 ? 60 : 0);
                        tileSprite.draw(d, x1, y1);
                        drawShape(d, x1, y1, groupColors[valueIdx], tileKinds[i]);
                        j = Menu.linkedPiece(orderIndex[i]);
                        if (j != -1)
                            drawArc(d, x1, y1, ownerColors[Menu.pieceAt(j).colorIndex()], tileKinds[i]);
                        break;

                    case 4:
                        markerSprite.setFrame(valueIdx);
                        markerSprite.draw(d, x1, y1);
                        if (alt) {
                            if ((j = Menu.linkedPiece(orderIndex[i])) != -1) {
                                j = Menu.pieceAt(j).colorIndex();
                                markerSprite.setFrame(j + 26);
                                markerSprite.draw(d, x1, y1);
                            }
                        }
                        break;
                }
                continue;
            }
            // Costs -16 to -8 draw nothing in the overlay; any other cost picks markerSprite frame
            // 15 + cost, e.g. -1 gives frame 14.
            if (overlay) {
                switch (tileCosts[i]) {
                    case -16:
                    case -15:
                    case -14:
                    case -13:
                    case -12:
                    case -11:
                    case -10:
                    case -9:
                    case -8:
                        break;
                    default:
                        markerSprite.setFrame(15 + tileCosts[i]);
                        markerSprite.draw(d, x1, y1);
                        break;
                }
                continue;
            }
            // Board faces of unvalued tiles go by cost; a cost matched by none of these tests
            // draws no face.
            if (tileCosts[i] == -7) {
                tileSprite.setFrame(7);
                switch (tileKinds[i]) {
                    case 0:
                        tileSprite.draw(d, x1, y1);
                        break;

                    case 1:
                        tileSprite.draw(d, x1, y1, 0x40000000);
                        break;

                    case 2:
                        tileSprite.draw(d, x1, y1, 0x20000000);
                        break;

                    case 3:
                        tileSprite.draw(d, x1, y1, 0x60000000);
                        break;
                }
                continue;
            }
            if (tileCosts[i] == -6) {
                tileSprite.setFrame(9);
                tileSprite.draw(d, x1, y1);
                continue;
            }
            if (tileCosts[i] == -1) {
                tileSprite.setFrame(2);
                tileSprite.draw(d, x1, y1);
                startSprite.setFrame(0);
                startSprite.draw(d, x1, y1);
                continue;
            }
            if (tileCosts[i] < -1 && tileCosts[i] >= -4) {
                tileSprite.setFrame(2);
                tileSprite.draw(d, x1, y1);
                // -2, -3 and -4 give frames 26, 27 and 28 over frame 2.
                int frame = 25 + -1 * (tileCosts[i] - -1);
                tileSprite.setFrame(frame);
                tileSprite.draw(d, x1, y1);
                continue;
            }
            if (tileCosts[i] == -5) {
                tileSprite.setFrame(5);
                tileSprite.draw(d, x1, y1);
                continue;
            }
            if (tileCosts[i] == -14 || tileCosts[i] == -15
                    || tileCosts[i] == -16) {
                tileSprite.setFrame(4);
                tileSprite.draw(d, x1, y1);
                continue;
            }
            if (tileCosts[i] == -11 || tileCosts[i] == -12
                    || tileCosts[i] == -13 || tileCosts[i] == -8) {
                tileSprite.setFrame(3);
                tileSprite.draw(d, x1, y1);
                continue;
            }
            if (tileCosts[i] == -9 || tileCosts[i] == -10) {
                tileSprite.setFrame(6);
                tileSprite.draw(d, x1, y1);
            }
        }
        // Second board pass: yellow outlines, drawn after all faces so neighbors do not cover
        // them.
        if (!overlay) {
            for (int i = 0; i < tileCount; i++) {
                if (i == hoverIndex)
                    continue;
                // The focus is a Menu index, so it is converted to a sorted position before
                // comparing.
                if (focusTile != -1 && inverseOrder[focusTile] == i
                        || i == selectedIndex) {
                    drawOctagon(d, tileColumns[i] * 41, tileRows[i] * 29 + ((tileColumns[i] & 1) != 1 ? 14 : 0), 0xffff00);
                }
            }
        }
        // visibleSlots maps each piece to the Menu index of the tile it is drawn with, or -1: the
        // walker uses currentSlot and is hidden in phase 128, other pieces use their Menu slot. It
        // is read only when alt is true.
        focusTile = dataSource.getFocus();
        visibleSlots = new int[4];
        if (alt) {
            for (int i = 0; i < 4; i++) {
                if (i < slotCount) {
                    if (targetIndex == i)
                        if ((flags & 0x80) == 0)
                            visibleSlots[i] = currentSlot;
                        else
                            visibleSlots[i] = -1;
                    else
                        visibleSlots[i] = Menu.pieceAt(i).slot();
                } else {
                    visibleSlots[i] = -1;
                }
            }
        }
        // The cursor sits at the unlifted y, so it stays on the ground while the piece hops.
        if (!overlay && alt && targetIndex != -1 && (flags & 0x80) == 0)
            d.drawImage(cursorSprite, curX - (cursorSprite.getWidth() >> 1),
                    savedCurY - (cursorSprite.getHeight() >> 1));
        for (int i = 0; i < tileCount; i++) {
            // The overlay's third pass draws only pieces, in drawOrder.
            if (overlay) {
                if (alt) {
                    int slot = 0;
                    do {
                        if (slot >= 4)
                            break;
                        if (visibleSlots[drawOrder[slot]] == orderIndex[i])
                            renderSlot(d, overlay, drawOrder[slot]);
                        slot++;
                    } while (true);
                }
                continue;
            }
            if (i == hoverIndex)
                continue;
            int x1 = tileColumns[i] * 41;
            int y1 = tileRows[i] * 29 + ((tileColumns[i] & 1) != 1 ? 14 : 0);
            if (i == chasedIndex)
                y1 -= chaseOffset;
            // Culls tiles left of, right of or above the view.
            if (x1 + 54 < posX - (viewWidth >> 1) || x1 > posX + (viewWidth >> 1) || y1 + 29 < posY - (viewHeight >> 1))
                continue;
            // Stacks show Menu.countAt with 0 and with 1, each marker 5 px above the last; at the
            // focus tile Menu.extraAt adds markers in frames 58 and 59. Kinds 0 and 2 draw stacks
            // before the pieces and kinds 1 and 3 after; kinds 1 and 2 mirror x as 54 minus the
            // offset.
            if (Menu.valueAt(orderIndex[i]) > 0 && i != selectedIndex) {
                int positive = Menu.countAt(orderIndex[i], 0);
                int extraPositive = 0;
                if (Menu.hasCursor() && focusTile != -1 && i == inverseOrder[focusTile]) {
                    extraPositive = Menu.extraAt(focusTile, 0);
                }
                int negative = Menu.countAt(orderIndex[i], 1);
                int extraNegative = 0;
                if (Menu.hasCursor() && focusTile != -1 && i == inverseOrder[focusTile]) {
                    extraNegative = Menu.extraAt(focusTile, 1);
                }
                if (tileKinds[i] == 0) {
                    tileSprite.setFrame(15);
                    for (int c = 0; c < positive + extraPositive; c++) {
                        // e.g. positive 2 and extraPositive 1 draw two frame-15 markers, then one
                        // frame-58 marker 10 px up.
                        if (c == positive) {
                            tileSprite.setFrame(58);
                        }
                        tileSprite.draw(d, x1 + xOffsetsS[0], y1 + xOffsetsS[1] - c * 5);
                    }

                    tileSprite.setFrame(14);
                    for (int c = 0; c < negative + extraNegative; c++) {
                        if (c == negative) {
                            tileSprite.setFrame(59);
                        }
                        tileSprite.draw(d, x1 + xOffsetsS[2], y1 + xOffsetsS[3] - c * 5);
                    }
                } else if (tileKinds[i] == 2) {
                    tileSprite.setFrame(15);
                    for (int c = 0; c < positive + extraPositive; c++) {
                        if (c == positive) {
                            tileSprite.setFrame(58);
                        }
                        tileSprite.draw(d, x1 + (54 - xOffsetsS[0]), y1 + xOffsetsS[1] - c * 5, Integer.MIN_VALUE);
                    }

                    tileSprite.setFrame(14);
                    for (int c = 0; c < negative + extraNegative; c++) {
                        if (c == negative) {
                            tileSprite.setFrame(59);
                        }
                        tileSprite.draw(d, x1 + (54 - xOffsetsS[2]), y1 + xOffsetsS[3] - c * 5, Integer.MIN_VALUE);
                    }
                }
                if (alt) {
                    for (int c = 0; c < 4; c++) {
                        if (visibleSlots[drawOrder[c]] == orderIndex[i]) {
                            renderSlot(d, overlay, drawOrder[c]);
                        }
                    }
                }
                if (tileKinds[i] == 1) {
                    tileSprite.setFrame(15);
                    for (int c = 0; c < positive + extraPositive; c++) {
                        if (c == positive) {
                            tileSprite.setFrame(58);
                        }
                        tileSprite.draw(d, x1 + (54 - xOffsetsR[0]), y1 + xOffsetsR[1] - c * 5, Integer.MIN_VALUE);
                    }

                    tileSprite.setFrame(14);
                    for (int c = 0; c < negative + extraNegative; c++) {
                        if (c == negative) {
                            tileSprite.setFrame(59);
                        }
                        tileSprite.draw(d, x1 + (54 - xOffsetsR[2]), y1 + xOffsetsR[3] - c * 5, Integer.MIN_VALUE);
                    }
                } else if (tileKinds[i] == 3) {
                    tileSprite.setFrame(15);
                    for (int c = 0; c < positive + extraPositive; c++) {
                        if (c == positive) {
                            tileSprite.setFrame(58);
                        }
                        tileSprite.draw(d, x1 + xOffsetsR[0], y1 + xOffsetsR[1] - c * 5);
                    }

                    tileSprite.setFrame(14);
                    for (int c = 0; c < negative + extraNegative; c++) {
                        if (c == negative) {
                            tileSprite.setFrame(59);
                        }
                        tileSprite.draw(d, x1 + xOffsetsR[2], y1 + xOffsetsR[3] - c * 5);
                    }
                }
            } else {
                // Unvalued tiles get pellet frames by cost; pieces are drawn only on costs -6 to
                // -1, so a piece on any other cost is not drawn in this pass.
                switch (tileCosts[i]) {
                    case -16:
                        pelletSprite.setFrame(24);
                        pelletSprite.draw(d, x1, y1);
                        break;

                    case -15:
                        pelletSprite.setFrame(23);
                        pelletSprite.draw(d, x1, y1);
                        break;

                    case -14:
                        pelletSprite.setFrame(22);
                        pelletSprite.draw(d, x1, y1);
                        break;

                    case -13:
                        pelletSprite.setFrame(21);
                        pelletSprite.draw(d, x1, y1);
                        break;

                    case -12:
                        pelletSprite.setFrame(20);
                        pelletSprite.draw(d, x1, y1);
                        break;

                    case -11:
                        pelletSprite.setFrame(19);
                        pelletSprite.draw(d, x1, y1);
                        break;

                    case -10:
                        pelletSprite.setFrame(16);
                        pelletSprite.draw(d, x1, y1);
                        break;

                    case -9:
                        pelletSprite.setFrame(17);
                        pelletSprite.draw(d, x1, y1);
                        break;

                    case -8:
                        pelletSprite.setFrame(18);
                        pelletSprite.draw(d, x1, y1);
                        break;

                    case -7:
                    default:
                        break;

                    case -6:
                        // Frame priority: the running highlight, then the pending slot's starting
                        // frame, then Menu.isSpecial.
                        if (highlightIndex == i)
                            pelletSprite.setFrame(highlightFrame);
                        else if (pendingSlot != -1 && inverseOrder[pendingSlot] == i)
                            pelletSprite.setFrame(pendingFlag ? 10 : 13);
                        else
                            pelletSprite.setFrame(Menu.isSpecial(orderIndex[i]) ? 13 : 10);
                        // Kinds 0 and 3 draw plain, kinds 1 and 2 pass 0x20000000.
                        if (tileKinds[i] == 0 || tileKinds[i] == 3)
                            pelletSprite.draw(d, x1, y1);
                        else
                            pelletSprite.draw(d, x1, y1, 0x20000000);
                        if (alt) {
                            for (int c = 0; c < 4; c++) {
                                if (visibleSlots[drawOrder[c]] == orderIndex[i]) {
                                    renderSlot(d, overlay, drawOrder[c]);
                                }
                            }
                        }
                        break;

                    case -5:
                    case -4:
                    case -3:
                    case -1:
                        if (alt) {
                            for (int c = 0; c < 4; c++) {
                                if (visibleSlots[drawOrder[c]] == orderIndex[i]) {
                                    renderSlot(d, overlay, drawOrder[c]);
                                }
                            }
                        }
                        break;

                    case -2:
                        // While the bars show, the tile is drawn in two layers around the
                        // pieces, shifted by pushOffset.
                        if ((flags & 0x200) != 0) {
                            tileSprite.setFrame(63);
                            tileSprite.draw(d, x1, y1 + pushOffset);
                            if (alt) {
                                for (int c = 0; c < 4; c++) {
                                    if (visibleSlots[drawOrder[c]] == orderIndex[i]) {
                                        renderSlot(d, overlay, drawOrder[c]);
                                    }
                                }
                            }
                            tileSprite.setFrame(64);
                            tileSprite.draw(d, x1, y1 + pushOffset);
                        } else if (alt) {
                            for (int c = 0; c < 4; c++) {
                                if (visibleSlots[drawOrder[c]] == orderIndex[i]) {
                                    renderSlot(d, overlay, drawOrder[c]);
                                }
                            }
                        }
                        break;
                }
            }
        }

        // Font 0 from the loader draws the path labels.
        Screen font = loader.getFont(0);
        if (!overlay) {
            // Path labels (flag 8) go 27 px right and 15 px below each cell's top, except at the
            // chosen cell.
            if ((flags & 8) != 0) {
                for (int i = 0; i < pathLength; i++) {
                    int drawX = pathColumns[i] * 41 + 27;
                    int drawY = pathRows[i] * 29 + ((pathColumns[i] & 1) != 1 ? 14 : 0) + 15;
                    if (visible(-1, drawX, drawY) && i != pathIndex)
                        font.draw(d, dataSource.getImageFor(pathExtras[i]), drawX, drawY);
                }
            }
            // The home sprite is culled with a 76 by 59 box.
            if (homeX <= posX + (viewWidth >> 1)
                    && homeX + 76 >= posX - (viewWidth >> 1)
                    && homeY <= posY + (viewHeight >> 1)
                    && homeY + 59 >= posY - (viewHeight >> 1)) {
                tileSprite.setFrame(65);
                tileSprite.draw(d, homeX, homeY);
            }
            // The rising marker is drawn only while phase 4096 counts down.
            if (homeTicks > 0) {
                tileSprite.setFrame(66);
                tileSprite.draw(d, homeX, homeMarkerY);
            }
            // Dice are drawn last, over everything, at their flight or rest positions.
            for (int i = 0; i < diceCount; i++) {
                diceSprite.setFrame(diceFrame[i]);
                diceSprite.draw(d, diceX[i], diceY[i]);
            }
        }
        // Resets the translation before returning.
        d.translate(0, 0);
    }

    /**
     * In the overlay a piece is drawn as a marker at its slot. On the board the walking piece uses
     * its live position. renderSlot needs a loaded piece sprite for slotIdx.
     */
    private void renderSlot(DrawContext d, boolean overlay,
                            int slotIdx) {
        // The frame for the overlay marker comes from the piece's colorIndex.
        int frameNo = Menu.pieceAt(slotIdx).colorIndex();
        if (overlay) {
            computeTarget(inverseOrder[Menu.pieceAt(slotIdx).slot()], slotIdx, true);
            markerSprite.setFrame(frameNo + 20);
            markerSprite.draw(d, nextX, nextY);
        } else {
            int sx, sy;
            if (targetIndex == slotIdx) {
                sx = curX;
                sy = curY;
            } else {
                computeTarget(inverseOrder[Menu.pieceAt(slotIdx).slot()], slotIdx, false);
                sx = nextX;
                sy = nextY;
            }
            pieceSprites[slotIdx].setFrame(0);
            pieceSprites[slotIdx].draw(d, sx, sy);
        }
    }

    /**
     * Draws piece pieceIdx at a given point; loadSprites must have given that piece a sprite.
     */
    public final void renderSlotAt(DrawContext d, int pieceIdx, int xPos, int yPos) {
        pieceSprites[pieceIdx].setFrame(0);
        pieceSprites[pieceIdx].draw(d, xPos, yPos);
    }

    /**
     * Uses the same pellet frames renderScene uses for costs -16 to -8; -7 and any other value use
     * frame 0, drawn with flag 0x10000000.
     */
    public final void drawCornerMark(DrawContext d, int kindNo, int x, int y) {
        int sprIndex;
        switch (kindNo) {
            case -16:
                sprIndex = 24;
                break;

            case -15:
                sprIndex = 23;
                break;

            case -14:
                sprIndex = 22;
                break;

            case -13:
                sprIndex = 21;
                break;

            case -12:
                sprIndex = 20;
                break;

            case -11:
                sprIndex = 19;
                break;

            case -10:
                sprIndex = 16;
                break;

            case -9:
                sprIndex = 17;
                break;

            case -8:
                sprIndex = 18;
                break;

            case -7:
            default:
                sprIndex = 0;
                break;
        }
        pelletSprite.setFrame(sprIndex);
        pelletSprite.draw(d, x, y, 0x10000000);
    }

    /**
     * Nonzero colorNo draws frame 14 and zero draws frame 15, the two frames of the counted stack
     * markers.
     */
    public final void drawMarker(DrawContext d, int colorNo,
                                 int x, int y) {
        tileSprite.setFrame(colorNo != 0 ? 14 : 15);
        tileSprite.draw(d, x, y);
    }

    /**
     * Tests a 54 by 29 box at top-left x, y against the view rectangle centered on posX, posY.
     */
    private boolean visible(int tile, int x, int y) {
        if (x + 54 < posX - (viewWidth >> 1))
            return false;
        if (x > posX + (viewWidth >> 1))
            return false;
        if (y > posY + (viewHeight >> 1))
            return false;
        if (y + 29 < posY - (viewHeight >> 1))
            return false;
        return true;
    }

    /**
     * Moves the selection to the path cell that best fits dir: 1 or 512 is up, 2 or 32768 down, 4
     * or 2048 left, 8 or 8192 right. Any other code sets neither axis, so no cell is filtered out
     * and dot is minus the y component. Paths of one cell or none are left alone.
     */
    public final void steerToward(int dir) {
        if (pathLength <= 1)
            return;
        int dirCol = 0;
        int dirRow = 0;
        // Start values that the first aligned candidate replaces.
        int bestScore = -65536;
        int bestDist = 0x7fffffff;
        int bestIndex = -1;
        switch (dir) {
            case 1:
            case 512:
                dirRow = -1;
                break;

            case 2:
            case 32768:
                dirRow = 1;
                break;

            case 4:
            case 2048:
                dirCol = -1;
                break;

            case 8:
            case 8192:
                dirCol = 1;
                break;
        }
        for (int i = 0; i < pathLength; i++) {
            if (i == pathIndex)
                continue;
            int dx = pathColumns[i] - pathColumns[pathIndex];
            if (dirCol == 1 && dx <= 0 || dirCol == -1 && dx >= 0)
                continue;
            // Columns weigh 3 units and rows 4, and an even column adds 2 for its half-row drop;
            // e.g. from odd column 3 row 5 to even column 4 row 5, dx is 3 and dy is 2, so that
            // cell lies down-right.
            dx *= 3;
            int dy = 4 * (pathRows[i] - pathRows[pathIndex]) + ((pathColumns[i] & 1) != 1 ? 2 : 0) - ((pathColumns[pathIndex] & 1) != 1 ? 2 : 0);
            if (dirRow == 1 && dy <= 0 || dirRow == -1 && dy >= 0)
                continue;
            dx = Util.toFixed(dx);
            dy = Util.toFixed(dy);
            int distSq = Util.mul(dx, dx) + Util.mul(dy, dy);
            // dist is the reciprocal of the length, so dot is the component along dir divided by
            // the length.
            int dist = Util.invert(Util.sqrt(distSq));
            int dot;
            if (dirCol == 1)
                dot = Util.mul(dist, dx);
            else if (dirCol == -1)
                dot = Util.mul(dist, -dx);
            else if (dirRow == 1)
                dot = Util.mul(dist, dy);
            else
                dot = Util.mul(dist, -dy);
            // spread grows with the squared distance and with weaker alignment.
            int spread = Util.mul(98304 - dot, distSq);
            // A candidate wins when it aligns better than the best so far or passes 39322, and its
            // spread is below bestDist. bestDist changes only for candidates past 39322, so until
            // one passes, the best aligned cell wins regardless of distance.
            if ((dot > bestScore || dot > 39322) && spread < bestDist) {
                bestScore = dot;
                bestIndex = i;
                if (dot > 39322)
                    bestDist = spread;
            }
        }

        // The old cell's inserted tile is removed before pathIndex changes; the new cell is then
        // inserted, or looked up when flag 16 is set, and the camera glides to it.
        if (bestIndex != -1) {
            if ((flags & 16) == 0)
                removeTile();
            pathIndex = bestIndex;
            if ((flags & 16) == 0)
                insertTile();
            else
                selectedIndex = findTile(pathColumns[pathIndex], pathRows[pathIndex]);
            snapTo(selectedIndex, false);
        }
    }
}
