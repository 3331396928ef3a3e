/*
 * Checks BooFFT, and PooFFT for a large size, against a directly summed DFT, then checks that the
 * inverse transform restores the input. Each size works on 2 * size real samples and size + 1
 * complex bins.
 */
package org.welrano.common.dsp.fft;

import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;
import org.welrano.common.math.Cmplx;

public class BooFFTTest {

    /**
     * forwR2C against a directly computed DFT with the positive exponent (the conjugate of the
     * e^-i spectrum, as the phase vocoders expect) scaled by 1 / length, then backC2R back to the
     * input.
     */
    private static void check(BooFFT fft, int size) {
        // A transform of size N works on 2N real samples.
        int length = 2 * size;
        // Seeding with the size makes each size's input repeatable.
        Random rnd = new Random(size);
        float[] input = new float[length];
        for (int i = 0; i < length; i++) {
            input[i] = rnd.nextFloat() * 2 - 1;
        }
        // Bins 0 through size inclusive, so DC and the Nyquist bin are both present.
        Cmplx[] spectrum = Cmplx.newArray(size + 1);
        fft.forwR2C(input, spectrum);

        // Tables over one period, so every angle i * k / length can be looked up after reducing
        // mod length.
        double[] cos = new double[length];
        double[] sin = new double[length];
        for (int i = 0; i < length; i++) {
            cos[i] = Math.cos(2 * Math.PI * i / length);
            sin[i] = Math.sin(2 * Math.PI * i / length);
        }
        for (int k = 0; k <= size; k++) {
            double re = 0, im = 0;
            for (int i = 0; i < length; i++) {
                // The product is reduced mod length because cos and sin repeat every length steps.
                int a = (int) ((long) i * k % length);
                re += input[i] * cos[a];
                im += input[i] * sin[a];
            }
            // The direct sum is divided by length to match the forward scaling, with a tolerance
            // of 1e-5.
            assertEquals("re " + k + " of " + size, re / length, spectrum[k].re, 1e-5);
            assertEquals("im " + k + " of " + size, im / length, spectrum[k].im, 1e-5);
        }

        float[] output = new float[length];
        // Since the forward pass already scaled by 1 / length, the inverse must give back the
        // input without further scaling.
        fft.backC2R(spectrum, output);
        for (int i = 0; i < length; i++) {
            assertEquals("sample " + i + " of " + size, input[i], output[i], 1e-4);
        }
    }

    @Test
    public void matchesDftAndRoundTrips() {
        for (int size : new int[]{1, 2, 4, 8, 16, 32, 512}) {
            check(BooFFT.getInstance(size), size);
        }
    }

    @Test
    public void parallelTransformMatchesDft() {
        // 2^13 points: the parallel path, nested once
        check(PooFFT.getInstance(8192), 8192);
    }
}
