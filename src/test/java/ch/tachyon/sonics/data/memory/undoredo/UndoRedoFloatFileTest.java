/*
 * Covers two edit paths of the undo-redo file: writes held by the block-buffered wrapper before
 * and after a commit, and a rollback done after an undo.
 */
package ch.tachyon.sonics.data.memory.undoredo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import ch.tachyon.sonics.data.memory.audio.SimpleFloatFile;

import java.util.Arrays;

import org.junit.Test;

public class UndoRedoFloatFileTest {

    /** A write inside the cached range lands at its own position, before and after the flush. */
    @Test
    public void cachedWritesLandAtTheirPosition() throws Exception {
        BlockBufferedUndoRedoFloatFile file = new BlockBufferedUndoRedoFloatFile(new UndoRedoFloatFile(new SimpleFloatFile()));
        file.insert(0, new float[1000], 0, 1000);
        file.commit();
        float[] ones = new float[100];
        Arrays.fill(ones, 1f);
        float[] twos = new float[10];
        Arrays.fill(twos, 2f);
        file.write(0, ones, 0, 100);
        // Overlaps the first write, so samples 50 to 59 must read 2 while the rest of 0 to 99
        // reads 1.
        file.write(50, twos, 0, 10);
        float[] read = new float[200];
        // The first pass reads the writes before commit, the second after it; sample 105 lies past
        // both writes and must keep the inserted zero.
        for (int pass = 0; pass < 2; pass++) {
            file.read(0, read, 0, 200);
            assertEquals(1f, read[0], 0f);
            assertEquals(2f, read[55], 0f);
            assertEquals(0f, read[105], 0f);
            file.commit();
        }
    }

    /** An edit rolled back after an undo leaves nothing to redo. */
    @Test
    public void rollbackAfterUndoLeavesNothingToRedo() throws Exception {
        UndoRedoFloatFile file = new UndoRedoFloatFile(new SimpleFloatFile(), 8, 2048);
        file.insert(0, new float[100], 0, 100);
        file.commit();
        // Undoing the committed insert brings the length back to 0 and leaves that insert to redo;
        // the rollback of the new insert must clear it.
        file.undo(null, new LongRange());
        file.insert(0, new float[10], 0, 10);
        file.rollback(null, new LongRange());
        assertFalse(file.canRedo());
        assertEquals(0, file.getLength());
    }
}
