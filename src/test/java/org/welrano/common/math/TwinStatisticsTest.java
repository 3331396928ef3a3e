/*
 * Checks the least-squares line built from added (x, y) pairs and that reset discards the earlier
 * pairs.
 */
package org.welrano.common.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TwinStatisticsTest {

    @Test
    public void regressionLine() {
        TwinStatistics stats = new TwinStatistics();
        stats.add(0, 1);
        stats.add(1, 3);
        stats.add(2, 2);
        stats.add(3, 6);
        // least squares: y = 0.9 + 1.4 x
        assertEquals(0.9 + 1.4 * 3, stats.getRegressionY(3), 1e-12);
        stats.reset();
        stats.add(2, 4);
        stats.add(2, 6);
        // Both points share x = 2, so no slope can be found, and the expected result is the mean
        // of y, 5, at any x.
        assertEquals(5, stats.getRegressionY(7), 1e-12);
    }
}
