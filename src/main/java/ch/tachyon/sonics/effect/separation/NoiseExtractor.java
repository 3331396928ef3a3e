/*
 * Marks which bins of a spectrum are noise rather than tonal, and grades how noisy each one is.
 * The constructor splits the bins into overlapping bands whose widths grow with frequency, and
 * builds a Hann weighting per band, the reciprocal of the summed weights, and a bias that leans
 * the lowest bins towards tonal and the bins next to the top towards noise. analyze ranks each
 * band's powers, turns rank into a weighted score, normalises and biases it, then thresholds it.
 * It returns the same BitSet on every call, overwritten each time, and getNoiseness reads values
 * from the latest call.
 */
package ch.tachyon.sonics.effect.separation;

import java.util.Arrays;
import java.util.BitSet;

import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;
import org.welrano.common.math.ShellSort;

public class NoiseExtractor {
    private static final int NB_BANDS = 15;
    /**
     * Each band spans three consecutive boundary intervals, so neighbouring bands share two of
     * them.
     */
    private static final int OVERLAP = NB_BANDS / 5;
    private static final int MIN_SPAN = 5;
    private static final float LOWER_LOW = 16;

    private final int nbBins;
    private final float sinusThreshold;
    private final float percentile;
    private final int[] bounds;
    private final float[] levels;
    private final int indexes[];
    private final float levela[];
    private final float[] sinusness;
    private final float[][] windows;
    private final float[] invWindow;
    private final float[] biasWindow;
    private final BitSet noiseBins;
    private final float[] noiseNess;

    public NoiseExtractor(final int nbBins, float sinusThreshold, float percentile,
            float sampleRate, float lowerUp) {
        this.nbBins = nbBins;
        this.sinusThreshold = sinusThreshold;
        this.percentile = percentile;

        levels = new float[nbBins];
        indexes = new int[nbBins];
        levela = new float[nbBins];
        sinusness = new float[nbBins];
        noiseBins = new BitSet(nbBins);
        noiseNess = new float[nbBins];

        int nbBounds = NB_BANDS + 2;
        bounds = new int[nbBounds];
        int prevBin = 0;
        for (int i = 0; i < nbBounds; i++) {
            // Boundaries are evenly spaced in the square root of the bin index, then pushed apart
            // to at least MIN_SPAN bins; with 1025 bins the first comes out at 4 and is raised to
            // 5, and the last lands on 1025.
            int bin = (int) (Math.pow((Math.sqrt(nbBins) * (i + 1)) / nbBounds, 2) + 0.5);
            if (bin < prevBin + MIN_SPAN) {
                bin = prevBin + MIN_SPAN;
            }
            bounds[i] = bin;
            prevBin = bin;
        }

        // Band b runs from bounds[b-1] (0 for the first band) up to bounds[b+OVERLAP-1].
        windows = new float[NB_BANDS][];
        for (int b = 0; b < NB_BANDS; b++) {
            int lower = b == 0 ? 0 : bounds[b - 1];
            int upper = bounds[b + OVERLAP - 1];
            int length = upper - lower;
            windows[b] = new float[length];
            Windows.fillWindow(windows[b], length, Windows.HannCoefs);
            // Flattening the outer halves of the first and last windows keeps full weight at the
            // lowest and highest bins, where no other band overlaps.
            if (b == 0) {
                Arrays.fill(windows[b], 0, length / 2, 1f);
            } else if (b == NB_BANDS - 1) {
                Arrays.fill(windows[b], length / 2, length, 1f);
            }
        }

        // Adds up all band weights covering each bin, then inverts the sum so analyze can divide
        // out the overlap.
        invWindow = new float[nbBins];
        for (int i = 0; i < nbBins; i++) {
            for (int b = 0; b < NB_BANDS; b++) {
                int lower = b == 0 ? 0 : bounds[b - 1];
                int upper = bounds[b + OVERLAP - 1];
                if (i >= lower && i < upper) {
                    invWindow[i] += windows[b][i - lower];
                }
            }
        }
        for (int i = 0; i < nbBins; i++) {
            invWindow[i] = 1 / invWindow[i];
        }

        // The bias is 1 below 16 Hz, ramps down to 0 at lowerUp, stays at 0, then ramps to -1 over
        // the last bin before Nyquist. With 1025 bins at 48000 Hz, freqToBin is 2048 / 48000 ≈
        // 0.0427, so bin 1023 gets 0 and bin 1024 gets -1.
        biasWindow = new float[nbBins];
        int blockSize = (nbBins - 1) * 2;
        double freqToBin = (double) blockSize / sampleRate;
        int lowlow = (int) (LOWER_LOW * freqToBin);
        int lowupp = (int) (lowerUp * freqToBin + 0.5);
        float upperFreq = sampleRate / 2 - 1;
        int upplow = (int) (upperFreq * freqToBin);
        int uppupp = (int) (upperFreq * freqToBin + 0.5);
        for (int i = 0; i < nbBins; i++) {
            if (i < lowlow) {
                biasWindow[i] = 1;
            } else if (i < lowupp) {
                biasWindow[i] = 1 - (i - lowlow) / (float) (lowupp - lowlow);
            } else if (i >= uppupp) {
                biasWindow[i] = -1;
            } else if (i >= upplow) {
                biasWindow[i] = 0 - (i - upplow) / (float) (uppupp - upplow);
            }
        }
    }

    public int getNbBins() {
        return nbBins;
    }

    /**
     * Rejects arrays whose length differs from nbBins, since every work array is sized to it.
     */
    public BitSet analyze(final Cmplx[] source) {
        if (source.length != nbBins) {
            throw new IllegalArgumentException();
        }
        Arrays.fill(sinusness, 0);
        noiseBins.clear();

        for (int i = 0; i < nbBins; i++) {
            levels[i] = source[i].powerMag();
        }

        for (int b = 0; b < NB_BANDS; b++) {
            int lower = b == 0 ? 0 : bounds[b - 1];
            int upper = bounds[b + OVERLAP - 1];

            int count = 0;
            for (int i = lower; i < upper; i++) {
                indexes[count] = i - lower;
                levela[count++] = levels[i];
            }

            // Sorts indexes so that levela[indexes[k]] gives the k-th level in sorted order.
            ShellSort.sort(indexes, levela, count);
            // The reference level is the one at the percentile position in sorted order, scaled by
            // sinusThreshold.
            float pivotLevel = levela[indexes[(int) (count * percentile)]];
            pivotLevel *= sinusThreshold;

            // Walks down from the middle of the sorted order until a level reaches the reference,
            // so pivotRank is at most 0.5; when no level does, the walk stops at 0.
            int pos = count / 2;
            while (pos > 0 && levela[indexes[pos]] < pivotLevel) {
                pos--;
            }
            float pivotRank = (float) pos / count;

            for (int i = 0; i < count; i++) {
                float rank = (float) i / (count - 1);
                assert rank >= 0 && rank <= 1;
                // The piecewise mapping sends the pivot position to 0.5, the start of the order to
                // 0 and the end to 1, and is then inverted, so the bins sorted first score
                // highest. With pivotRank 0 the first branch never runs, which avoids a division
                // by zero.
                if (rank < pivotRank || pivotRank == 1) {
                    rank = 0.5f * rank / pivotRank;
                } else {
                    rank = 0.5f + 0.5f * (rank - pivotRank) / (1 - pivotRank);
                }
                rank = 1 - rank;

                int binNum = indexes[i] + lower;
                sinusness[binNum] += rank * windows[b][binNum - lower];
            }
        }

        // A tonal score above 0.5 counts as tonal; noiseness is 1.5 − 2 × tonal clipped to 0..1,
        // so tonal 0.25 gives 1, 0.5 gives 0.5 and 0.75 gives 0.
        for (int i = 0; i < nbBins; i++) {
            float tonal = sinusness[i] * invWindow[i] + biasWindow[i];
            if (tonal > 0.5f) {
                noiseBins.clear(i);
            } else {
                noiseBins.set(i);
            }

            noiseNess[i] = crop(1.5f - tonal * 2f);
        }

        return noiseBins;
    }

    /**
     * Returns the value from the most recent analyze call; every bin reads 0 before the first
     * call.
     */
    public float getNoiseness(int binNum) {
        return noiseNess[binNum];
    }

    private static float crop(float value) {
        if (value < 0) {
            return 0;
        }
        if (value > 1) {
            return 1;
        }
        return value;
    }
}
