/*
 * Checks that wrap shifts an angle by whole turns into the range from -PI up to PI. PI itself maps
 * to -PI, and an input already in range is returned unchanged.
 */
package org.welrano.common.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FastMathTest {

    @Test
    public void wrapKeepsAnglesWithinHalfTurn() {
        assertEquals(0.5, FastMath.wrap(0.5), 0);
        assertEquals(0.5, FastMath.wrap(0.5 + 6 * Math.PI), 1e-12);
        assertEquals(-0.5, FastMath.wrap(-0.5 - 4 * Math.PI), 1e-12);
        assertEquals(-Math.PI + 0.1, FastMath.wrap(Math.PI + 0.1), 1e-12);
        assertEquals(-Math.PI, FastMath.wrap(Math.PI), 1e-12);
    }
}
