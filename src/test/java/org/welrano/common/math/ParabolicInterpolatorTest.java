package org.welrano.common.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ParabolicInterpolatorTest {

    /** y = 5 - 2 (x - 0.3)^2, sampled at -1, 0, 1 */
    private static double y(double x) {
        return 5 - 2 * (x - 0.3) * (x - 0.3);
    }

    @Test
    public void peakPositionAndLevel() {
        double offset = ParabolicInterpolator.interpolateX(y(-1), y(0), y(1));
        assertEquals(0.3, offset, 1e-12);
        // interpolateY counts x from the left neighbour
        assertEquals(5.0, ParabolicInterpolator.interpolateY(y(-1), y(0), y(1), offset + 1), 1e-12);
        assertEquals(y(1), ParabolicInterpolator.interpolateY(y(-1), y(0), y(1), 2), 1e-12);
        // an infinitely low neighbour gives no finite offset (PeakPicker then keeps the bin)
        double none = ParabolicInterpolator.interpolateX(Double.NEGATIVE_INFINITY, -20, -30);
        assertTrue(Double.isNaN(none) || Double.isInfinite(none));
    }
}
