/*
 * Checks the Windows helpers: Hann corrections for overlap-add, the inverse window that undoes
 * analysis times synthesis windowing, and convolveHann, which windows a block in the frequency
 * domain. Each test rebuilds the expected result directly in the time domain and compares.
 */
package org.welrano.common.dsp.fft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;
import org.welrano.common.math.Cmplx;

public class WindowsTest {

    @Test
    public void hannOverlapAddIsConstant() {
        float[] hann = new float[64];
        Windows.fillWindow(hann, Windows.HannCoefs);
        assertEquals(0f, hann[0], 1e-6);
        // Zero at index 0 and one at index 32 of 64 show a periodic Hann with its peak at N/2.
        assertEquals(1f, hann[32], 1e-6);
        for (int i = 0; i < 16; i++) {
            double sum = 0, sum2 = 0;
            // A hop of 16 on 64 samples is four-fold overlap; this sums the four copies that land
            // on sample i.
            for (int j = i; j < 64; j += 16) {
                sum += hann[j];
                sum2 += hann[j] * hann[j];
            }
            // At four-fold overlap, periodic Hann copies sum to 2 and their squares to 1.5, so the
            // corrections must be 1/2 and 2/3.
            assertEquals(1, sum * Windows.getHannCorrection(4, 1), 1e-5);
            assertEquals(1, sum2 * Windows.getHannCorrection(4, 2), 1e-5);
        }
    }

    @Test
    public void inverseWindowRestoresOverlapAdd() {
        int blockSize = 64, hopSize = 16;
        float[] analysis = new float[blockSize];
        float[] synthesis = new float[blockSize];
        Windows.fillWindow(analysis, Windows.HannCoefs);
        Windows.fillShrunkWindow(synthesis, Windows.HannCoefs, 2f);
        float[] inverse = new float[hopSize];
        // The inverse window has one hop of length, since the overlap-added window product repeats
        // every hop.
        assertTrue(Windows.fillInverseWindow(analysis, synthesis, inverse, blockSize, hopSize));

        Random rnd = new Random(1);
        float[] input = new float[512];
        for (int i = 0; i < input.length; i++) {
            input[i] = rnd.nextFloat() - 0.5f;
        }
        float[] output = new float[input.length];
        // Overlap-add of frames every hop, each multiplied by both windows.
        for (int start = 0; start + blockSize <= input.length; start += hopSize) {
            for (int i = 0; i < blockSize; i++) {
                output[start + i] += input[start + i] * analysis[i] * synthesis[i];
            }
        }
        // Where all the frames overlap, the inverse window gives back the input
        for (int i = blockSize; i < input.length - blockSize; i++) {
            // Index i mod hopSize picks the inverse value for that position within the hop.
            assertEquals(input[i], output[i] * inverse[i % hopSize], 1e-5);
        }

        // With no overlap the Hann edges cannot be inverted
        assertTrue(!Windows.fillInverseWindow(analysis, analysis, new float[blockSize], blockSize, blockSize));
    }

    @Test
    public void convolveHannWindowsTheBlock() {
        // Size 16 transforms 32 real samples into 17 bins.
        BooFFT fft = BooFFT.getInstance(16);
        float[] block = new float[32];
        float[] windowed = new float[32];
        float[] hann = new float[32];
        Windows.fillWindow(hann, Windows.HannCoefs);
        Random rnd = new Random(2);
        for (int i = 0; i < 32; i++) {
            block[i] = rnd.nextFloat() - 0.5f;
            // The expected result windows the block in the time domain.
            windowed[i] = block[i] * hann[i];
        }
        Cmplx[] spectrum = Cmplx.newArray(17);
        Cmplx[] expected = Cmplx.newArray(17);
        fft.forwR2C(block, spectrum);
        // Windowing in time equals convolving the spectrum, so the two spectra must agree bin by
        // bin.
        Windows.convolveHann(spectrum);
        fft.forwR2C(windowed, expected);
        for (int k = 0; k <= 16; k++) {
            assertEquals(expected[k].re, spectrum[k].re, 1e-6);
            assertEquals(expected[k].im, spectrum[k].im, 1e-6);
        }
    }
}
