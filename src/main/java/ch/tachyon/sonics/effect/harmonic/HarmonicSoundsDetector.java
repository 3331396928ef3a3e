package ch.tachyon.sonics.effect.harmonic;

import ch.tachyon.sonics.effect.utils.PeakPicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Finds harmonic sounds in a power spectrum. The peaks are picked, then the fundamental that
 * gathers the most power over its harmonics is kept, its peaks are removed, and the search is
 * repeated as many times as asked.
 */
public class HarmonicSoundsDetector {

    /**
     * Peaks more than 60 dB below the loudest one are ignored.
     */
    private static final double MIN_RELATIVE_POWER = 1e-6;

    /**
     * A peak belongs to harmonic k when it lies within a twentieth of the fundamental from k times
     * the fundamental, and anyway within half a bin.
     */
    private static final double TOLERANCE = 0.05;

    /**
     * Highest harmonic number looked for.
     */
    private static final int MAX_HARMONICS = 32;

    /**
     * A sound needs at least this many harmonics found.
     */
    private static final int MIN_NB_HARMONICS = 2;

    private final int blockSize;
    private final int[][] highpassAndCounts;
    private final PeakPicker peakPicker;
    private final double[] peakBins;
    private final double[] peakPowers;
    private final boolean[] used;

    /**
     * @param blockSize FFT size of the spectrums, whose bin count is blockSize / 2 + 1
     * @param highpassAndCounts pairs {lowest fundamental bin, number of sounds}: for each pair, up
     * to that many sounds whose fundamental is at or above that bin are detected
     */
    public HarmonicSoundsDetector(int blockSize, int[][] highpassAndCounts) {
        this.blockSize = blockSize;
        this.highpassAndCounts = highpassAndCounts;
        int nbBins = blockSize / 2 + 1;
        peakPicker = new PeakPicker(nbBins);
        int maxNbPeaks = peakPicker.getMaxNbPeaks();
        peakBins = new double[maxNbPeaks];
        peakPowers = new double[maxNbPeaks];
        used = new boolean[maxNbPeaks];
    }

    /**
     * Detects the harmonic sounds of a power spectrum (squared magnitudes, blockSize / 2 + 1
     * bins), the strongest first within each highpass pair.
     */
    public List<HarmonicSound> detectHarmonicSounds(float[] powerMags) {
        List<HarmonicSound> result = new ArrayList<HarmonicSound>();

        peakPicker.pickPeaks(powerMags);
        peakPicker.fillPeakFrequencies(peakBins);
        peakPicker.fillPeakPowerLevels(peakBins, peakPowers);
        int nbPeaks = peakPicker.getNbPeaks();

        double maxPower = 0;
        for (int p = 0; p < nbPeaks; p++) {
            maxPower = Math.max(maxPower, peakPowers[p]);
        }
        if (maxPower <= 0) {
            return result;
        }
        double minPower = maxPower * MIN_RELATIVE_POWER;
        for (int p = 0; p < nbPeaks; p++) {
            used[p] = peakPowers[p] < minPower;
        }

        int[] matches = new int[MAX_HARMONICS + 1];
        for (int[] highpassAndCount : highpassAndCounts) {
            // A fundamental below one bin cannot be told from the DC component.
            double lowestBin = Math.max(1, highpassAndCount[0]);
            for (int n = 0; n < highpassAndCount[1]; n++) {
                int bestPeak = -1;
                double bestScore = 0;
                for (int p = 0; p < nbPeaks; p++) {
                    if (!used[p] && peakBins[p] >= lowestBin) {
                        double score = matchHarmonics(peakBins[p], nbPeaks, matches);
                        if (score > bestScore) {
                            bestScore = score;
                            bestPeak = p;
                        }
                    }
                }
                // No free peak has enough harmonics left.
                if (bestPeak < 0) {
                    break;
                }
                matchHarmonics(peakBins[bestPeak], nbPeaks, matches);
                FrequencyPeak[] harmonics = new FrequencyPeak[MAX_HARMONICS + 1];
                for (int k = 1; k <= MAX_HARMONICS; k++) {
                    if (matches[k] >= 0) {
                        harmonics[k] = new FrequencyPeak(peakBins[matches[k]] / blockSize);
                        used[matches[k]] = true;
                    }
                }
                result.add(new HarmonicSound(harmonics));
            }
        }
        return result;
    }

    /**
     * Finds for each harmonic of the fundamental (in bins) the strongest free peak near it, stores
     * its number in matches[k] (-1 for none) and returns the power summed over the found peaks, or
     * 0 if fewer than MIN_NB_HARMONICS were found.
     */
    private double matchHarmonics(double fundamental, int nbPeaks, int[] matches) {
        double score = 0;
        int nbFound = 0;
        double maxBin = blockSize / 2.0;
        double tolerance = Math.max(0.5, fundamental * TOLERANCE);
        for (int k = 1; k <= MAX_HARMONICS; k++) {
            matches[k] = -1;
            double target = fundamental * k;
            if (target > maxBin) {
                continue;
            }
            // The peaks come in increasing bin order.
            int first = Arrays.binarySearch(peakBins, 0, nbPeaks, target - tolerance);
            for (int p = first < 0 ? -first - 1 : first; p < nbPeaks && peakBins[p] <= target + tolerance; p++) {
                if (!used[p] && (matches[k] < 0 || peakPowers[p] > peakPowers[matches[k]])) {
                    matches[k] = p;
                }
            }
            if (matches[k] >= 0) {
                score += peakPowers[matches[k]];
                nbFound++;
            }
        }
        return nbFound >= MIN_NB_HARMONICS ? score : 0;
    }
}
