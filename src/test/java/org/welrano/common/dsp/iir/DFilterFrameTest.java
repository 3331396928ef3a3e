/*
 * Checks DFilterFrame IIR designs against closed forms. The Butterworth low-pass is checked for
 * its pole positions, for its response at 0 and at the cut-off, and for filtering a sine at the
 * cut-off. The Chebyshev band-stop and high-pass are checked against the Chebyshev magnitude
 * formula over 0 to pi with prewarped edges tan(w / 2). The elliptic band-pass is checked for
 * ripple bounds in its pass band and attenuation in its stop band.
 */
package org.welrano.common.dsp.iir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DFilterFrameTest {

    @Test
    public void butterworthLowPassPolesResponseAndFilter() {
        int n = 5;
        double wc = 0.4;
        // Fifth order with a cut-off of 0.4 radians per sample.
        DFilterFrame filter = new DFilterFrame(DFilterFrame.BUTTERWORTH, DFilterFrame.LOW_PASS, n, wc, 0, 0, 0);
        // Bilinear image of the poles t e^(j theta), t = tan(wc / 2), theta = pi / 2 + (2k + 1) pi / 2n.
        double t = Math.tan(wc / 2);
        // For k = 0 to n - 1 these angles lie in the left half plane, where cos(theta) < 0.
        for (int k = 0; k < n; k++) {
            double theta = Math.PI / 2 + (2 * k + 1) * Math.PI / (2 * n);
            // The bilinear map z = (1 + s) / (1 - s) of s = t e^(j theta) gives z = (1 - t^2 + 2 j
            // t sin theta) / (1 - 2 t cos theta + t^2).
            double den = 1 - 2 * t * Math.cos(theta) + t * t;
            double re = (1 - t * t) / den;
            double im = 2 * t * Math.sin(theta) / den;
            boolean found = false;
            for (Complex p : filter.poles) {
                // A pole matches if it lies within 1e-12 of the expected point, in any order.
                found |= Math.hypot(p.re - re, p.im - im) < 1e-12;
            }
            assertTrue("pole " + k, found);
        }
        assertEquals(1, filter.response(0), 1e-12);
        // Because the edge is prewarped, the response at wc is exactly 1 / sqrt(2).
        assertEquals(Math.sqrt(0.5), filter.response(wc), 1e-12);

        // The sections give what the poles and zeros promise: a sine at the cut-off comes out at -3 dB.
        float[] sine = new float[4000];
        for (int i = 0; i < sine.length; i++) {
            sine[i] = (float) Math.sin(wc * i);
        }
        // Filtering in place in two halves also checks that the state carries over between calls.
        filter.filter(sine, 0, 2000);
        filter.filter(sine, 2000, 2000);
        float peak = 0;
        // Only samples from 3000 on count, well after the start of the sine.
        for (int i = 3000; i < sine.length; i++) {
            peak = Math.max(peak, Math.abs(sine[i]));
        }
        assertEquals(Math.sqrt(0.5), peak, 1e-3);
    }

    /** Chebyshev polynomial T_n(x) for x >= 0. */
    private static double cheby(int n, double x) {
        // For x > 1, acosh(x) is written as log(x + sqrt(x^2 - 1)).
        return x <= 1 ? Math.cos(n * Math.acos(x)) : Math.cosh(n * Math.log(x + Math.sqrt(x * x - 1)));
    }

    @Test
    public void bandStopHighPassAndEllipticMeetTheirClosedForms() {
        int n = 3;
        // Band edges 0.5 and 1.2 radians, 1 dB pass-band ripple and 50 dB stop-band attenuation
        // for the elliptic design.
        double w1 = 0.5, w2 = 1.2, ripple = 1, stop = 50;
        double o1 = Math.tan(w1 / 2), o2 = Math.tan(w2 / 2);
        // Ripple of 1 dB gives eps^2 = 10^0.1 - 1, about 0.259.
        double eps2 = Math.pow(10, ripple / 10) - 1;
        DFilterFrame bandStop = new DFilterFrame(DFilterFrame.CHEBYSHEV, DFilterFrame.BAND_STOP, n, w1, w2, ripple, 0);
        DFilterFrame highPass = new DFilterFrame(DFilterFrame.CHEBYSHEV, DFilterFrame.HIGH_PASS, n, w1, 0, ripple, 0);
        DFilterFrame elliptic = new DFilterFrame(DFilterFrame.ELLIPTIC, DFilterFrame.BAND_PASS, n, w1, w2, ripple, stop);
        double k = new EllipticBandPass(elliptic).k;
        for (double w = 0.01; w < Math.PI; w += 0.01) {
            double o = Math.tan(w / 2);
            // Prototype frequency of the band-pass mapping; the band-stop takes its inverse.
            double x = Math.abs((o * o - o1 * o2) / ((o2 - o1) * o));
            // The band-stop uses 1 / x, so its pass band lies where the band-pass would stop.
            double t = cheby(n, 1 / x);
            assertEquals(1 / Math.sqrt(1 + eps2 * t * t), bandStop.response(w), 1e-9);
            // The high-pass maps o to o1 / o, which is 1 at the edge w1.
            t = cheby(n, o1 / o);
            assertEquals(1 / Math.sqrt(1 + eps2 * t * t), highPass.response(w), 1e-9);

            double db = 20 * Math.log10(elliptic.response(w));
            // Only the pass band (x <= 1) and the stop band (x >= 1 / k) are checked; the
            // transition between them is not.
            if (x <= 1) {
                assertTrue(w + ": " + db, db <= 1e-9 && db >= -ripple - 1e-9);
            } else if (x >= 1 / k) {
                assertTrue(w + ": " + db, db <= -stop + 1e-9);
            }
        }
    }

}
