/*
 * Checks that a saved game comes back byte for byte from the record store, and that a record with
 * a different header is ignored.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

public class SaveTest {

    /**
     * Deletes the save after each test, so no test loads another test's game. The exception covers
     * a test that wrote nothing.
     */
    @After
    public void forget() {
        try {
            RecordStore.deleteRecordStore("savegamemub.dat");
        } catch (Exception e) {
            /* none was written */
        }
    }

    private static byte[] model() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Menu.writeState(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    @Test
    public void aGameLeftMidWalkComesBackTheSame() throws Exception {
        ResourceLoader loader = Host.load();
        // A throw of 2 and 3 moves piece 0 from slot 0 to slot 5.
        Host.dice(2, 3);
        loader.keyPressed(16);
        Host.frames(loader, 10);
        loader.keyPressed(16);
        Host.frames(loader, 80);
        // The loader pauses and updates before the state is captured.
        loader.pause();
        loader.update();
        assertEquals(5, Menu.pieceAt(0).slot());
        byte[] saved = model();

        // A fresh load reads the record back, and the serialized state must match.
        Host.load();
        assertArrayEquals(saved, model());
        assertEquals(5, Menu.pieceAt(0).slot());
        assertEquals("the turn ended before the save", 1, Menu.startIndex());
        assertEquals("bought", 0, Menu.linkedPiece(5));
    }

    @Test
    public void aRecordOfAnotherVersionIsIgnored() throws Exception {
        Host.load();
        Menu.moveBy(4);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // These two header ints make the loader reject the record. Piece 0 therefore starts at
        // slot 0, not at the saved slot 4.
        out.writeInt(1297433159);
        out.writeInt(163);
        Menu.writeState(out);
        Platform.writeRecord("savegamemub.dat", bytes.toByteArray());

        Host.load();
        assertNotEquals(4, Menu.pieceAt(0).slot());
        assertEquals(0, Menu.pieceAt(0).slot());
    }
}
