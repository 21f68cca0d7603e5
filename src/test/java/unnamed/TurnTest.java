/*
 * Drives whole turns of the board game through a Container level from Host.level. Tests feed key
 * codes and fixed dice, then read results from Menu's static accessors and, by reflection, from
 * private GameBoard fields. Helpers build up from opening the menu, to rolling, to playing a full
 * turn. The FIRE helper waits for a board field to become nonzero before pressing key 16
 * mid-animation. The last test calls Menu.moveBy directly, without playing a turn.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TurnTest {

    /**
     * Host.load runs once per test, because JUnit builds a new instance for each test method.
     */
    private final ResourceLoader loader = Host.load();

    /** Opens the menu over the focused tile and lets it slide in. */
    private static void openMenu(Container level) throws Exception {
        level.keyPressed(16);
        Host.advance(level, 5);
    }

    /** Opens the menu and selects its first item, Roll. */
    private static void roll(Container level) throws Exception {
        openMenu(level);
        level.keyPressed(16);
    }

    /** Throws these two faces and plays the turn out. */
    private static void turn(Container level, int first, int second) throws Exception {
        Host.dice(first, second);
        roll(level);
        Host.playTurn(level);
    }

    @Test
    public void theMenuTakesTheKeysUntilTheRightSoftKeyClosesIt() throws Exception {
        Container level = Host.level(this.loader);
        openMenu(level);
        // While the menu is open, key 8 leaves the focus at 0. After key 64 and five more steps,
        // the same key moves the focus to 1.
        level.keyPressed(8);
        assertEquals("the arrow went to the menu", 0, level.getFocus());
        level.keyPressed(64);
        Host.advance(level, 5);
        level.keyPressed(8);
        assertEquals(1, level.getFocus());
    }

    @Test
    public void aRollWalksThePieceBuysItsTileAndPassesTheTurn() throws Exception {
        Container level = Host.level(this.loader);
        turn(level, 1, 2);
        // Dice 1 and 2 move piece 0 from slot 0 to slot 3, buy that tile for piece 0 and pass
        // startIndex to 1.
        assertEquals(3, Menu.pieceAt(0).slot());
        assertEquals("bought", 0, Menu.linkedPiece(3));
        assertEquals(1, Menu.startIndex());
        assertEquals("the view follows the turn", Menu.pieceAt(1).slot(), level.getFocus());
    }

    @Test
    public void badLuckSendsThePieceToJailUntilItsNextRoll() throws Exception {
        Container level = Host.level(this.loader);
        // A double six sends piece 0 to Menu.defaultTarget and jails it.
        turn(level, 6, 6);
        assertEquals(Menu.defaultTarget(), Menu.pieceAt(0).slot());
        assertTrue(Menu.pieceAt(0).jailed);
        // The first 1-1 turn belongs to the next piece. The second is piece 0's again, which
        // leaves jail and moves two slots on from defaultTarget.
        turn(level, 1, 1);
        turn(level, 1, 1);
        assertEquals(Menu.defaultTarget() + 2, Menu.pieceAt(0).slot());
        assertTrue(!Menu.pieceAt(0).jailed);
    }

    private static int boardField(Container level, String name) throws Exception {
        // Reads Container's private board field, then the named int field of that GameBoard, both
        // through Host.field.
        return Host.field(GameBoard.class, name).getInt(Host.field(Container.class, "board").get(level));
    }

    /** Throws both dice on this face, runs the board until its named field is set, presses FIRE. */
    private static void fireOnceSet(Container level, int face, String name) throws Exception {
        Host.dice(face, face);
        roll(level);
        // Runs at most 1000 steps of 50 each. If the field never becomes nonzero, the assert below
        // fails with the field name as its message.
        for (int i = 0; i < 1000 && boardField(level, name) == 0; i++) {
            level.advance(50);
        }
        assertTrue(name, boardField(level, name) != 0);
        level.keyPressed(16);
    }

    @Test
    public void fireDuringTheRetreatLeavesTheBarsOnTheJailTile() throws Exception {
        Container level = Host.level(this.loader);
        // A double six sets pushOffset. After FIRE it must be back to 0, with the bit the
        // assertion labels bars still set.
        fireOnceSet(level, 6, "pushOffset");
        assertEquals(0, boardField(level, "pushOffset"));
        assertTrue("bars", (boardField(level, "flags") & 0x200) != 0);
    }

    @Test
    public void fireDuringTheLuckHighlightStillEndsTheTurn() throws Exception {
        Container level = Host.level(this.loader);
        // A double one starts highlightTicks. FIRE at that point must not stop the turn passing to
        // index 1, and it must leave highlightIndex at -1.
        fireOnceSet(level, 1, "highlightTicks");
        Host.playTurn(level);
        assertEquals(1, Menu.startIndex());
        assertEquals("no highlight is left", -1, boardField(level, "highlightIndex"));
    }

    @Test
    public void aReleasedPieceLeavesTheBarsOverAnotherJailedOne() throws Exception {
        Container level = Host.level(this.loader);
        // Two double sixes jail pieces 0 and 1. When piece 0 is released, the bars bit stays set
        // while piece 1 is still jailed.
        turn(level, 6, 6);
        turn(level, 6, 6);
        assertTrue(Menu.pieceAt(1).jailed);
        turn(level, 1, 1);
        assertTrue(!Menu.pieceAt(0).jailed);
        assertTrue("bars", (boardField(level, "flags") & 0x200) != 0);
    }

    @Test
    public void aSkippedWalkOverTheCarryEndsWhereTheModelDoes() throws Exception {
        Container level = Host.level(this.loader);
        // Key 16 after 40 steps cuts the ten-slot walk short. The piece must still end where the
        // model puts it, and that tile must be bought for piece 0.
        Host.dice(5, 5);
        roll(level);
        Host.advance(level, 40);
        level.keyPressed(16);
        Host.playTurn(level);
        // ten on from the start crosses the -7 tile at 7, which carries the piece to 9, then 10
        assertEquals(10, Menu.pieceAt(0).slot());
        assertEquals(0, Menu.linkedPiece(10));
    }

    @Test
    public void theModelWrapsAndCarriesPastTheMinusSevenTile() throws Exception {
        // Only Menu's static model is used here. Piece 0 is reset to slot 0 after the first move
        // so the second case starts from the same place, and from slot 24 a move of 3 wraps round
        // to 1.
        new Menu(this.loader);
        assertEquals("a stop on the -7 tile", 9, Menu.moveBy(7));
        Menu.pieceAt(0).slot = 0;
        assertEquals("a stop just after it", 9, Menu.moveBy(8));
        Menu.pieceAt(0).slot = 24;
        assertEquals(1, Menu.moveBy(3));
    }
}
