/*
 * Builds a synthetic power spectrum with two harmonic series and one lone strong peak, then checks
 * that the detector reports just the two series, stronger first. Each reported harmonic's
 * frequency is compared with its fractional bin divided by the block size. A second detector,
 * built with a different int[][] argument, must drop the series whose fundamental lies below bin
 * 60.
 */
package ch.tachyon.sonics.effect.harmonic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class HarmonicSoundsDetectorTest {

    private static final int BLOCK_SIZE = 4096;

    /** Adds a Gaussian peak (a parabola in dB) centred at the given fractional bin. */
    private static void addPeak(float[] powerMags, double center, double power) {
        for (int i = 0; i < powerMags.length; i++) {
            // In linear power this is a Gaussian one bin wide in standard deviation. For example,
            // at one bin from the centre it is power·e^-0.5 ≈ 0.61·power.
            powerMags[i] += (float) (power * Math.exp(-(i - center) * (i - center) / 2));
        }
    }

    @Test
    public void findsTheHarmonicSeriesStrongestFirst() {
        float[] powerMags = new float[BLOCK_SIZE / 2 + 1];
        for (int k = 1; k <= 5; k++) {
            // Series at multiples of 50.5 bins with power 1/k, and at multiples of 73.25 bins with
            // a tenth of that. So the 50.5 series is expected first. The fractional centres make
            // the detector interpolate between bins.
            addPeak(powerMags, 50.5 * k, 1.0 / k);
            addPeak(powerMags, 73.25 * k, 0.1 / k);
        }
        // 333.3 bins is 6.6 times 50.5 and 4.55 times 73.25, so it fits neither series. Despite
        // having the largest power, it must not appear as a sound.
        addPeak(powerMags, 333.3, 2.0); // inharmonic and alone
        for (int i = 0; i < powerMags.length; i++) {
            // Adds a floor of 1e-9 so that no bin holds exactly zero power.
            powerMags[i] += 1e-9f;
        }

        List<HarmonicSound> sounds = new HarmonicSoundsDetector(BLOCK_SIZE, new int[][] { { 0, 3 } })
                .detectHarmonicSounds(powerMags);
        assertEquals(2, sounds.size());
        double[] fundamentals = { 50.5, 73.25 };
        for (int s = 0; s < 2; s++) {
            FrequencyPeak[] harmonics = sounds.get(s).getHarmonics();
            // Harmonics are indexed by harmonic number: slot 0 is empty, slots 1 to 5 hold the
            // five added peaks, and slot 6 is empty because nothing was added there.
            assertNull(harmonics[0]);
            for (int k = 1; k <= 5; k++) {
                // Frequencies are in cycles per sample. For example, the third harmonic of 50.5 is
                // expected at 151.5/4096 ≈ 0.037, within a tenth of a bin.
                assertEquals(fundamentals[s] * k / BLOCK_SIZE, harmonics[k].getFrequency(), 0.1 / BLOCK_SIZE);
            }
            assertNull(harmonics[6]);
        }

        // no fundamental below the highpass
        sounds = new HarmonicSoundsDetector(BLOCK_SIZE, new int[][] { { 60, 1 } }).detectHarmonicSounds(powerMags);
        assertEquals(1, sounds.size());
        assertTrue(sounds.get(0).getHarmonics()[1].getFrequency() * BLOCK_SIZE >= 60);
    }
}
