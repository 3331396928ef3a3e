/*
 * Checks Cmplx arithmetic, which mutates the receiver in place, along with the magnitude and phase
 * functions and their approximate forms, the polar and cartesian conversions that reuse re and im
 * for magnitude and phase, asinh, and newArray. Values are compared within 1e-5.
 */
package org.welrano.common.math;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CmplxTest {

    private static final float EPS = 1e-5f;

    /**
     * Builds a value through set so each case starts from known parts.
     */
    private static Cmplx c(float re, float im) {
        Cmplx result = new Cmplx();
        result.set(re, im);
        return result;
    }

    private static void assertCmplx(float re, float im, Cmplx actual) {
        assertEquals(re, actual.re, EPS);
        assertEquals(im, actual.im, EPS);
    }

    @Test
    public void arithmetic() {
        Cmplx x = c(1, 2);
        x.mul(c(3, -1)); // (1+2i)(3-i) = 5+5i
        assertCmplx(5, 5, x);
        x.mul(x); // squaring in place: (5+5i)^2 = 50i
        assertCmplx(0, 50, x);
        x.add(c(1, 1));
        x.sub(c(3, 2));
        // 50i + (1+i) - (3+2i) gives -2+49i.
        assertCmplx(-2, 49, x);
        x.mul(0.5f);
        assertCmplx(-1, 24.5f, x);
        // sum overwrites x with the sum of its two arguments, 4+6i, and the earlier value plays no
        // part.
        x.sum(c(1, 2), c(3, 4));
        assertCmplx(4, 6, x);
        x.dif(c(1, 2), c(3, 4));
        assertCmplx(-2, -2, x);
        // powerMag is the squared magnitude, 25 for 3+4i, while mag gives 5.
        assertEquals(25f, c(3, 4).powerMag(), EPS);
        assertEquals(5f, c(3, 4).mag(), EPS);
        assertEquals(5f, c(-3, 4).magApprox(), EPS);
        assertEquals((float) Math.PI / 2, c(0, 2).phi(), EPS);
        assertEquals((float) -Math.PI / 2, c(0, -2).phiApprox(), EPS);
        x.clear();
        assertCmplx(0, 0, x);
        // asinh(x) = ln(x + sqrt(x^2 + 1)), which for 2 is ln(2 + sqrt 5). The next line checks
        // that it is odd.
        assertEquals(Math.log(2 + Math.sqrt(5)), Cmplx.asinh(2), 1e-12);
        assertEquals(-Cmplx.asinh(2), Cmplx.asinh(-2), 1e-12);
    }

    @Test
    public void polarRoundTrip() {
        Cmplx x = c(-3, 4);
        // After conversion, re holds the magnitude and im holds the phase.
        x.toPolarApprox();
        assertCmplx(5, (float) Math.atan2(4, -3), x);
        x.toCartesianApprox();
        assertCmplx(-3, 4, x);
        // polar values set directly: magnitude 2, phase 3 turns + PI/2
        x.set(2, (float) (6 * Math.PI + Math.PI / 2));
        x.toCartesianApprox();
        // Magnitude 2 at 6*PI + PI/2 points along the imaginary axis, so the whole turns drop out
        // and the result is 0+2i.
        assertCmplx(0, 2, x);
    }

    @Test
    public void newArrayHoldsDistinctZeros() {
        // Every element is a separate object, so setting one real part leaves the others at zero.
        Cmplx[][][] a = Cmplx.newArray(2, 3, 4);
        assertEquals(4, a[1][2].length);
        a[0][0][0].re = 1;
        assertEquals(0f, a[0][0][1].re, 0);
        assertEquals(0f, a[1][0][0].re, 0);
    }
}
