/*
 * Runs one level: start builds a GameBoard and a MenuWidget from the static Menu model and sets
 * ready, after which advance is called each tick, key events and menu choices change state, and
 * paint draws. A turn flows roll, then rolling until the dice settle, then move, which updates the
 * model and walks the board, then walking until the board is idle, then endTurn. While the walk
 * runs, the board reports through sendEvent. pathMode diverts keys to steer, which places a tile
 * on a lot and rebuilds the board from the model.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The level screen: the board, the menu and a player's turn.
 */
final class Container {

    /**
     * Menu item ids that dispatch switches on; BUILD and MOVE also serve as the values of
     * pathMode.
     */
    private static final int ROLL = 550;
    private static final int BUILD = 551;
    private static final int MOVE = 552;
    private static final int EXIT = 553;
    private static final int MAP = 554;
    private static final int COUNTER = 555;
    /** Sprite resources of the dice and of the menu: image id, then data id. */
    private static final int DICE_IMAGE = 531;
    private static final int DICE_DATA = 530;
    private static final int MENU_IMAGE = 533;
    private static final int MENU_DATA = 532;
    /** How far the number keys scroll the view. */
    private static final int SCROLL = 20;

    private final ResourceLoader loader;
    private int width;
    private int height;
    private GameBoard board;
    private MenuWidget menu;
    private Panel map;
    /**
     * Set last in start; until then keyPressed, keyReleased, setPaused and update do nothing,
     * because board and menu are still null.
     */
    private boolean ready;
    private boolean saveRequested;
    /**
     * Lets advance call loader.selectItem(0) on the first tick only.
     */
    private boolean musicStarted;
    /**
     * Slot of the focused tile, or -1 for none; moveFocus, the MOVE item and the counter item all
     * need it.
     */
    private int focus = -1;
    /**
     * Set when FIRE snaps the view to a tile; advance takes the focus by hit test only once the
     * board has stopped moving.
     */
    private boolean focusPending;
    private boolean rolling;
    private boolean walking;
    /**
     * True only inside skip's call to cancelMove, so a jail event during it is deferred to
     * jailedInSkip instead of starting a retreat.
     */
    private boolean skipping;
    private boolean jailedInSkip;
    /**
     * Both dice faces; move adds them.
     */
    private final int[] dice = new int[2];
    /** 0, or BUILD or MOVE while a tile is steered among the lots. */
    private int pathMode;
    /**
     * The focused slot captured when MOVE starts, applied to the model when FIRE places the tile.
     */
    private int movedTile;

    Container(ResourceLoader loader) {
        this.loader = loader;
    }

    final void init(int width, int height) {
        this.width = width;
        this.height = height;
    }

    final int getWidth() {
        return this.width;
    }

    final int getHeight() {
        return this.height;
    }

    final int getPadding() {
        return 2;
    }

    /**
     * The board must be sorted, have its slots and have its dice reset before showCurrentPiece
     * runs, and that needs the menu too, so ready is set only after both exist.
     */
    final void start(Menu model, int width, int height) throws IOException {
        init(width, height);
        this.board = new GameBoard(model, this, this.loader);
        this.board.loadSprites();
        this.board.setDiceSprite(Util.loadSprite(DICE_IMAGE, DICE_DATA));
        this.board.sortTiles();
        this.board.initSlots();
        this.board.resetDice();
        this.menu = new MenuWidget(Util.loadSprite(MENU_IMAGE, MENU_DATA), this, this.loader);
        this.menu.setHeaderImage(87);
        this.menu.showFooter();
        this.menu.addItem(ROLL, 81);
        this.menu.addItem(BUILD, 82);
        this.menu.addItem(MOVE, 83);
        // Two frames, 85 and 86; the frame index it shows is the counter kind that the COUNTER and
        // -1 cases of dispatch use.
        this.menu.addAnimatedItem(2, new int[] {85, 86}, COUNTER, 0);
        this.menu.addItem(MAP, 84);
        this.menu.addDefaultItem();
        this.menu.setSoftkeyFlags(0);
        showCurrentPiece(true);
        this.ready = true;
    }

    final boolean isReady() {
        return this.ready;
    }

    /** Focus, footer and view go to the piece whose turn it is. */
    private void showCurrentPiece(boolean immediate) {
        // Focus goes to the current piece's slot; immediate true moves the view at once instead of
        // scrolling there.
        this.focus = Menu.endPiece().slot();
        this.menu.setFooterIndex(Menu.startIndex());
        this.board.setTarget(Menu.startIndex(), immediate);
    }

    final void advance(int delta) {
        if (!this.musicStarted) {
            this.musicStarted = true;
            this.loader.selectItem(0);
        }
        this.menu.updateTransition(delta);
        // The walk waits while the menu is open or a home sequence plays.
        this.board.setWalkPaused(this.menu.isOpen() || this.board.inHomeSequence());
        this.board.updateTicks(delta);
        // Settled dice start the walk. A walk counts as finished only with no target, no
        // animation, no home sequence and no highlight left.
        if (this.rolling && !this.board.anyDieRolling()) {
            this.rolling = false;
            move();
        } else if (this.walking && !this.board.hasTarget() && !this.board.isAnimating()
                && !this.board.inHomeSequence() && !this.board.isHighlighting()) {
            this.walking = false;
            endTurn();
        }
        // The hit test is taken only after the snap from FIRE has finished moving.
        if (this.focusPending && !this.board.isMoving()) {
            this.focusPending = false;
            this.focus = this.board.hitTest();
        }
    }

    /** Throws the dice; face 0 throws them at random, 1 to 6 gives both that face. */
    private void roll(int face) {
        // A throw during a roll or a walk is ignored.
        if (this.walking || this.rolling) {
            return;
        }
        for (int i = 0; i < this.dice.length; i++) {
            // For example face 3 sets both dice to 3, so move walks the piece 6 slots.
            this.dice[i] = face != 0 ? face : 1 + Util.random(6);
        }
        this.board.throwDice(this.dice);
        this.board.moveToCenter();
        this.rolling = true;
    }

    /** The model moves the current piece by the dice and the board walks it there. */
    private void move() {
        Menu.Piece piece = Menu.endPiece();
        // The origin is read before moveBy changes the slot, so the board walks from where the
        // piece was.
        int origin = piece.slot();
        // A jailed piece goes free on its next throw; the bars stay up while any other piece is
        // still jailed.
        if (piece.jailed) {
            piece.jailed = false;
            this.board.setJailBars(anyJailed());
        }
        // Dice 3 and 4 move the piece 7 slots on, wrapping round the track.
        int slot = Menu.moveBy(this.dice[0] + this.dice[1]);
        if (Menu.kindAt(slot) == -6) {
            this.board.setPending(slot, !Menu.isSpecial(slot));
        }
        // The board walks the current piece from origin to its new slot; advance then sees
        // walking.
        this.board.forceTarget(Menu.startIndex(), origin);
        this.walking = true;
    }

    /** The jail bars show while any piece is jailed. */
    private static boolean anyJailed() {
        boolean jailed = false;
        for (int i = 0; i < Menu.pieceCount(); i++) {
            jailed |= Menu.pieceAt(i).jailed;
        }
        return jailed;
    }

    /** Finishes the walk at once, with every effect on the way. */
    private void skip() {
        this.skipping = true;
        // A 3003 event raised inside cancelMove only sets jailedInSkip, and a 3001 after it is
        // suppressed; both flags are cleared once the move is settled.
        this.board.cancelMove(false);
        this.skipping = false;
        this.jailedInSkip = false;
        if (Menu.endPiece().jailed) {
            this.board.setJailBars(true);
        }
    }

    private void endTurn() {
        int slot = Menu.endPiece().slot();
        // A slot with a positive value and no owner (-1) goes to the piece that stopped on it.
        if (Menu.valueAt(slot) > 0 && Menu.linkedPiece(slot) == -1) {
            Menu.buy(slot);
            this.loader.selectItemTimed(2);
        }
        Menu.nextTurn();
        showCurrentPiece(false);
    }

    /**
     * 3001 starts the home sequence, unless the piece was jailed earlier in the same skip. 3003
     * jails the current piece in the model and, outside a skip, sends the board back to it.
     */
    final void sendEvent(int event, int value) {
        switch (event) {
            case 3001:
                if (!this.jailedInSkip) {
                    this.board.startHomeSequence();
                }
                break;
            case 3003:
                this.loader.vibrate();
                Menu.jail();
                if (this.skipping) {
                    this.jailedInSkip = true;
                } else {
                    this.board.startRetreat(Menu.startIndex());
                }
                break;
            default:
                break;
        }
    }

    final void keyPressed(int key) throws IOException {
        // Keys are taken in priority: open menu, walk (FIRE only skips), roll (all ignored), tile
        // steering, digit throws, then board navigation.
        if (!this.ready || this.menu.isClosing()) {
            return;
        }
        if (this.menu.isOpen()) {
            if (key == 64) {
                closeMenu();
            } else {
                // Up, down and digits 2 and 8 (bits 512 and 32768) clear the counter preview
                // before the menu handles them.
                if (key == 1 || key == 2 || key == 512 || key == 32768) {
                    Menu.setCursor(-1);
                }
                this.menu.handleKey(key);
            }
            return;
        }
        if (this.walking) {
            if (key == 16) {
                skip();
            }
            return;
        }
        if (this.rolling) {
            return;
        }
        if (this.pathMode != 0) {
            steer(key);
            return;
        }
        // Digits 1 to 6 arrive as bits 256 to 8192: 256 gives log2 8, so face 1, and 8192 gives
        // 13, so face 6.
        if (this.loader.isCheatEnabled() && key >= 256 && key <= 8192) {
            roll(log2(key) - 7);
            return;
        }
        switch (key) {
            case 1:
                // Each arrow gives findNeighbor a first and a fallback direction index; up and
                // down repeat their own index.
                moveFocus(0, 0);
                break;
            case 2:
                moveFocus(1, 1);
                break;
            case 4:
                moveFocus(2, 4);
                break;
            case 8:
                moveFocus(3, 5);
                break;
            // Digits 2, 8, 4 and 6 scroll the view by SCROLL pixels; digit 0 (128) re-centres it.
            case 512:
                scroll(0, -SCROLL);
                break;
            case 32768:
                scroll(0, SCROLL);
                break;
            case 2048:
                scroll(-SCROLL, 0);
                break;
            case 8192:
                scroll(SCROLL, 0);
                break;
            case 128:
                this.board.moveToCenter();
                break;
            case 16:
                // With no tile under the view, FIRE first snaps to the nearest tile and lets
                // advance set the focus; otherwise it opens the menu.
                if (this.board.hitTest() == -1) {
                    this.board.snapToNearest();
                    this.focusPending = true;
                    break;
                }
                openMenu();
                break;
            case 32:
            case 64:
                openMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Index of the highest set bit: 1024 gives 10, and 0 or 1 give 0.
     */
    private static int log2(int key) {
        int bit = 0;
        while ((key >>= 1) != 0) {
            bit++;
        }
        return bit;
    }

    final void keyReleased(int key) {
        if (this.ready && this.menu.isOpen()) {
            this.menu.onKeyReleased(key);
        }
    }

    /** Focus goes to the neighbour in the first direction, else in the second. */
    private void moveFocus(int direction, int otherDirection) {
        // Without a focused tile the arrows do nothing.
        if (this.focus == -1) {
            return;
        }
        int next = this.board.findNeighbor(this.focus, direction);
        if (next == -1) {
            next = this.board.findNeighbor(this.focus, otherDirection);
        }
        if (next != -1) {
            this.focus = next;
            this.board.snapToTile(next, false);
        }
    }

    private void scroll(int dx, int dy) {
        this.board.nudge(dx, dy, true);
        // The focus becomes whatever tile the view now hits, possibly -1.
        this.focus = this.board.hitTest();
    }

    private void openMenu() {
        this.menu.setFooterIndex(Menu.startIndex());
        this.menu.setOpen(true);
    }

    private void closeMenu() {
        // Closing the menu also drops any counter preview.
        Menu.setCursor(-1);
        this.menu.setOpen(false);
    }

    final void setPaused(boolean paused) {
        // Pausing opens the menu so play waits there on return; nothing here closes it.
        if (paused && this.ready) {
            openMenu();
        }
    }

    final void dispatch(int id) {
        switch (id) {
            case ROLL:
                closeMenu();
                roll(0);
                break;
            case BUILD:
                // BUILD needs free lots and no turn in progress; the lots are copied into arrays
                // sized to lotCount for the board to show.
                if (Menu.maxPathIndex() > 0 && !this.walking && !this.rolling) {
                    int count = Menu.maxPathIndex();
                    int[] columns = new int[count];
                    int[] rows = new int[count];
                    int[] prices = new int[count];
                    Menu.fillPathArrays(columns, rows, prices);
                    this.board.loadPath(columns, rows, prices, count, true, false);
                    this.pathMode = BUILD;
                    closeMenu();
                }
                break;
            case MOVE:
                // MOVE needs a focused tile and no turn in progress; the board extends the path
                // from that tile.
                if (this.focus != -1 && !this.walking && !this.rolling) {
                    this.movedTile = this.focus;
                    this.board.extendPath(this.focus);
                    this.pathMode = MOVE;
                    closeMenu();
                }
                break;
            case COUNTER:
                // Previews, on the focused tile, the counter kind that the item's frame shows.
                Menu.setCursor(this.menu.getFrameIndex());
                break;
            case -1:
                // Adds a counter of the frame's kind, only on a focused tile whose value is
                // positive.
                if (this.focus != -1 && Menu.valueAt(this.focus) > 0) {
                    Menu.addCounter(this.focus, this.menu.getFrameIndex());
                }
                break;
            case MAP:
                // Toggles the map panel: it is created as wide as the screen and 8 pixels taller
                // than the board, or dropped.
                this.map = this.map == null ? new Panel(this, this.width, this.board.boardHeight() + 8) : null;
                closeMenu();
                break;
            case EXIT:
                this.loader.exit();
                break;
            default:
                break;
        }
    }

    /** Arrows steer the tile among the lots, FIRE places it, the right soft key cancels. */
    private void steer(int key) {
        // The right soft key (64) drops the path and leaves the model unchanged.
        if (key == 64) {
            this.board.clearPath();
            this.pathMode = 0;
        } else if (key == 16) {
            // Cell and cost are read before clearPath, then the model changes and the board is
            // rebuilt in the same order as in start, before it chases to the new cell.
            int column = this.board.pathColumn();
            int row = this.board.pathRow();
            int cost = this.board.selectedCost();
            this.board.clearPath();
            if (this.pathMode == BUILD) {
                Menu.addTile(column, row, cost);
            } else {
                Menu.moveTile(this.movedTile, column, row);
            }
            this.pathMode = 0;
            this.board.sortTiles();
            this.board.initSlots();
            this.board.layoutBoard(false);
            this.board.beginChase(column, row);
        } else if (key == 1 || key == 2 || key == 4 || key == 8
                || key == 512 || key == 2048 || key == 8192 || key == 32768) {
            this.board.steerToward(key);
        }
    }

    /** A tile code that the board draws as a plain tile. */
    final int defaultValue() {
        return -5;
    }

    final int getFocus() {
        return this.focus;
    }

    /**
     * The price as digits, for example 150 becomes "150".
     */
    final ItemSource getImageFor(int price) {
        return new ItemSource(String.valueOf(price));
    }

    final void paint(DrawContext d) {
        this.board.render(d);
        if (this.map != null) {
            // The panel is centred vertically: with a screen 320 high and a panel 208 high, top is
            // (320 - 208) >> 1 = 56.
            int top = (this.height - this.map.height) >> 1;
            d.fillRect(0, top, this.map.width, this.map.height, 0x2D2D2D);
            this.board.renderOverlay(d, true, this.width >> 1, this.height >> 1);
        }
        this.board.renderSlotAt(d, Menu.startIndex(), 12, 14);
        // Kinds of -8 and below get a mark in the top right corner.
        if (this.focus != -1 && Menu.kindAt(this.focus) <= -8) {
            this.board.drawCornerMark(d, Menu.kindAt(this.focus), this.width - 12, 12);
        }
        if (Menu.hasCursor()) {
            this.board.drawMarker(d, this.menu.getFrameIndex(), this.width - 24, 4);
        }
        // The menu is painted last so it covers the board.
        this.menu.paint(d);
    }

    /** The loading screen's background, the board colour. */
    final void drawOverlay(DrawContext d) {
        d.clear(null, 12221757);
    }

    /** The menu box. */
    final void paint(DrawContext g, AnimatedSprite sprite, int x, int y, int w, int h, boolean flag) {
        g.fillRect(x, y, w, h, 2960685);
        g.drawLine(x, y, x + w - 1, y, 5131854);
    }

    /** One menu row. */
    static void drawPanel(DrawContext g, int color, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h, color);
        g.drawLine(x, y + h - 1, x + w - 1, y + h - 1, 2960685);
    }

    /** Settles a running walk and ends its turn, then asks for a save, once the level has started. */
    final void update() {
        if (this.ready) {
            // A running walk is settled first so that endTurn, and any buy, happen before the
            // save.
            if (this.board.hasTarget()) {
                skip();
            }
            if (this.walking) {
                this.walking = false;
                endTurn();
            }
            this.saveRequested = true;
        }
    }

    final boolean isSaveRequested() {
        return this.saveRequested;
    }

    final void writeState(DataOutputStream out) throws IOException {
        // Only the focus is written; readState rebuilds the board from the Menu model.
        out.writeInt(this.focus);
    }

    final void readState(DataInputStream in) throws IOException {
        // Needs start to have run, since it uses the board and menu, and rebuilds from whatever
        // Menu now holds, resetting board animation, chase and home flags and moving the view at
        // once.
        this.focus = in.readInt();
        this.board.sortTiles();
        this.board.initSlots();
        this.board.layoutBoard(false);
        this.board.resetState();
        this.board.clearHomeFlags();
        this.board.clearChase();
        this.board.setJailBars(anyJailed());
        this.menu.setFooterIndex(Menu.startIndex());
        this.board.setTarget(Menu.startIndex(), true);
    }
}
