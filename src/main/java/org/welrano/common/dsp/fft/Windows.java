package org.welrano.common.dsp.fft;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;

/**
 * Analysis and synthesis windows.
 * <p>
 * A cosine-sum window is given by its Fourier coefficients c:
 * w[i] = c[0] + 2 * sum(c[k] * cos(2 pi k i / N)) for a window of N samples. It is periodic: it
 * starts at its edge value in 0 and peaks in N / 2. Multiplying a block by it is the same as
 * convolving the spectrum of the block with the kernel ..., c[1], c[0], c[1], ...
 */
public class Windows {

    /**
     * Hann window: 0.5 - 0.5 * cos(2 pi i / N).
     */
    public static final float[] HannCoefs = new float[]{0.5f, -0.25f};

    /**
     * Below this sum of overlapping windows, an inverse window would amplify by more than 60 dB.
     */
    private static final double MIN_OVERLAP_SUM = 1e-3;

    public static void fillWindow(float[] window, float[] coefs) {
        fillWindow(window, window.length, coefs);
    }

    /**
     * Fills the first length samples with the cosine-sum window of that length.
     */
    public static void fillWindow(float[] window, int length, float[] coefs) {
        for (int i = 0; i < length; i++) {
            double value = coefs[0];
            for (int k = 1; k < coefs.length; k++) {
                value += 2 * coefs[k] * Math.cos(2 * Math.PI * k * i / length);
            }
            window[i] = (float) value;
        }
    }

    public static void fillShrunkWindow(float[] window, float[] coefs, float shrink) {
        fillShrunkWindow(window, coefs, shrink, true);
    }

    /**
     * Fills a cosine-sum window of window.length / shrink samples (rounded) centred in the array,
     * and zeros around it.
     *
     * @param energyCorrection scale the window so that its energy is that of the window filling the
     *            whole array
     */
    public static void fillShrunkWindow(float[] window, float[] coefs, float shrink, boolean energyCorrection) {
        int cellSize = (int) (window.length / shrink + 0.5f);
        int cellStart = (window.length - cellSize) / 2;
        float[] cell = new float[cellSize];
        fillWindow(cell, coefs);
        Arrays.fill(window, 0f);
        float gain = energyCorrection ? (float) Math.sqrt((double) window.length / cellSize) : 1f;
        for (int i = 0; i < cellSize; i++) {
            window[cellStart + i] = cell[i] * gain;
        }
    }

    /**
     * Squeezes the window in place by the given amount around its centre (sample length / 2),
     * reading it by linear interpolation; zero outside.
     *
     * @param energyCorrection scale by sqrt(amount), so that the energy stays the same
     */
    public static void shrink(float[] window, float amount, boolean energyCorrection) {
        float[] source = window.clone();
        int length = window.length;
        float centre = length / 2f;
        float gain = energyCorrection ? (float) Math.sqrt(amount) : 1f;
        for (int i = 0; i < length; i++) {
            float pos = (i - centre) * amount + centre;
            int index = (int) Math.floor(pos);
            float frac = pos - index;
            float a = (index >= 0 && index < length) ? source[index] : 0f;
            float b = (index + 1 >= 0 && index + 1 < length) ? source[index + 1] : 0f;
            window[i] = (a + frac * (b - a)) * gain;
        }
    }

    /**
     * Kaiser window of the given length, its beta set for the given side-lobe attenuation; it
     * peaks at 1 in length / 2.
     */
    public static void fillKaiserWindow(float[] window, int length, float attenuationDb) {
        double beta;
        if (attenuationDb > 50) {
            beta = 0.1102 * (attenuationDb - 8.7);
        } else if (attenuationDb >= 21) {
            beta = 0.5842 * Math.pow(attenuationDb - 21, 0.4) + 0.07886 * (attenuationDb - 21);
        } else {
            beta = 0;
        }
        double half = length / 2.0;
        double norm = bessel0(beta);
        for (int i = 0; i < length; i++) {
            double x = (i - half) / half;
            window[i] = (float) (bessel0(beta * Math.sqrt(1 - x * x)) / norm);
        }
    }

    /**
     * Modified Bessel function of the first kind, order 0.
     */
    private static double bessel0(double x) {
        double sum = 1;
        double term = 1;
        double halfX = x / 2;
        for (int k = 1; term > sum * 1e-12; k++) {
            term *= (halfX / k) * (halfX / k);
            sum += term;
        }
        return sum;
    }

    /**
     * Fills the inverse window of an overlap-add: inverse[i] = 1 / sum(analysis[j] * synthesis[j])
     * over the block positions j = i, i + hopSize, ... that add up in one output sample.
     *
     * @param inverse hopSize values
     * @return false if a sum is too small to be inverted (its inverse is then 0)
     */
    public static boolean fillInverseWindow(float[] analysis, float[] synthesis, float[] inverse, int blockSize, int hopSize) {
        boolean result = true;
        for (int i = 0; i < hopSize; i++) {
            double sum = 0;
            for (int j = i; j < blockSize; j += hopSize) {
                sum += analysis[j] * synthesis[j];
            }
            if (sum < MIN_OVERLAP_SUM) {
                inverse[i] = 0;
                result = false;
            } else {
                inverse[i] = (float) (1 / sum);
            }
        }
        return result;
    }

    /**
     * Like {@link #fillInverseWindow}, for frames that are not coherent (as noise): their powers
     * add up rather than their amplitudes, so inverse[i] = 1 / sqrt(sum((analysis[j] *
     * synthesis[j])^2)).
     */
    public static boolean fillInverseWindowNoise(float[] analysis, float[] synthesis, float[] inverse, int blockSize, int hopSize) {
        boolean result = true;
        for (int i = 0; i < hopSize; i++) {
            double sum = 0;
            for (int j = i; j < blockSize; j += hopSize) {
                double w = analysis[j] * synthesis[j];
                sum += w * w;
            }
            double norm = Math.sqrt(sum);
            if (norm < MIN_OVERLAP_SUM) {
                inverse[i] = 0;
                result = false;
            } else {
                inverse[i] = (float) (1 / norm);
            }
        }
        return result;
    }

    /**
     * Gain that makes the overlap-add of Hann windows raised to the given power equal 1: overlap
     * windows add up to overlap times the mean of hann^power, which is the product of
     * (2k - 1) / 2k for k from 1 to power (1/2 for one window, 3/8 for two).
     */
    public static float getHannCorrection(int overlap, int power) {
        double mean = 1;
        for (int k = 1; k <= power; k++) {
            mean *= (2.0 * k - 1) / (2.0 * k);
        }
        return (float) (1 / (overlap * mean));
    }

    /**
     * Windows in the frequency domain by the Hann window: same as multiplying the block by it.
     */
    public static void convolveHann(Cmplx[] spectrum) {
        convolve2(spectrum, HannCoefs[0], HannCoefs[1]);
    }

    /**
     * Convolves in place the half spectrum of a real block (bins 0 to N/2) with the kernel c1, c0,
     * c1: the same as multiplying the block by the cosine-sum window {c0, c1}. The missing
     * neighbours of the end bins are the conjugates of their inner neighbours.
     */
    public static void convolve2(Cmplx[] spectrum, float c0, float c1) {
        int last = spectrum.length - 1;
        float prevRe = spectrum[1].re;
        float prevIm = -spectrum[1].im;
        for (int k = 0; k <= last; k++) {
            float curRe = spectrum[k].re;
            float curIm = spectrum[k].im;
            float nextRe, nextIm;
            if (k < last) {
                nextRe = spectrum[k + 1].re;
                nextIm = spectrum[k + 1].im;
            } else {
                nextRe = prevRe;
                nextIm = -prevIm;
            }
            spectrum[k].re = c0 * curRe + c1 * (prevRe + nextRe);
            spectrum[k].im = c0 * curIm + c1 * (prevIm + nextIm);
            prevRe = curRe;
            prevIm = curIm;
        }
    }
}
