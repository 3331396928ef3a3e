/*
 * Checks that the extremum search treats its stop as exclusive yet still searches a block that
 * ends exactly at the stop.
 */
package ch.tachyon.sonics.data.memory.undoredo;

import static org.junit.Assert.assertEquals;

import ch.tachyon.sonics.data.memory.audio.SimpleFloatFile;
import ch.tachyon.sonics.data.stats.LoudestExtremum;

import org.junit.Test;

public class FileBlockListTest {

    /** The stop is exclusive: a block ending exactly there lies in the range and is searched. */
    @Test
    public void extremumSearchesTheBlockEndingAtTheStop() throws Exception {
        UndoRedoFloatFile file = new UndoRedoFloatFile(new SimpleFloatFile(), 8, 2048);
        // 8192 samples, four multiples of the 2048 passed to the constructor, silent but for one
        // sample.
        float[] data = new float[8192];
        data[5000] = 0.9f;
        file.insert(0, data, 0, data.length);
        try {
            // 6144 is 3 * 2048, so the stop falls on a multiple of 2048; the peak at 5000 lies in
            // [4096, 6144) and must be found from both starts.
            assertEquals(5000, file.getExtremumSample(0, 6144, file, new LoudestExtremum()));
            assertEquals(5000, file.getExtremumSample(2048, 6144, file, new LoudestExtremum()));
        } finally {
            file.dispose();
        }
    }
}
