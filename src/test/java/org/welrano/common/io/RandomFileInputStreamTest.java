/*
 * Writes a 100000-byte temporary file and reads it through RandomFileInputStream with a progress
 * monitor that records the last (current, total) pair. The monitor throws a cancelling
 * OperationAbortedException once current passes 90000. The test checks that reset returns to a
 * mark far beyond its read limit, that progress follows the stream position, and that the
 * exception reaches the reading caller.
 */
package org.welrano.common.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.welrano.common.utils.OperationAbortedException;

public class RandomFileInputStreamTest {

    @Test
    public void resetsFarBackAndAbortsThroughItsMonitor() throws Exception {
        File file = File.createTempFile("random", ".bin");
        file.deleteOnExit();
        byte[] data = new byte[100000];
        for (int i = 0; i < data.length; i++) {
            // The byte values change from index to index, so a wrong offset after reset shows up
            // as a wrong value.
            data[i] = (byte) (i * 7);
        }
        Files.write(file.toPath(), data);
        double[] reported = new double[2];
        try (RandomFileInputStream input = new RandomFileInputStream(file, (current, total) -> {
            reported[0] = current;
            reported[1] = total;
            if (current > 90000) {
                throw new OperationAbortedException(true);
            }
        })) {
            input.read();
            // Audio readers mark with a small limit, then read past it while probing.
            input.mark(16);
            input.readNBytes(50000);
            input.reset();
            // One byte was read before the mark, so the byte expected after reset is data[1].
            assertEquals(data[1], (byte) input.read());
            // After reset and one read, the position is 2, which is the reported value, not the
            // 50002 bytes read in all.
            assertEquals(2.0, reported[0], 0);
            assertEquals(100000.0, reported[1], 0);
            try {
                // Starting at position 2, reading 95000 bytes would reach 95002, past the
                // monitor's 90000 limit.
                input.readNBytes(95000);
                fail("The read goes on after the user cancelled");
            } catch (OperationAbortedException ex) {
                assertTrue(ex.isCancel());
            }
        }
    }
}
