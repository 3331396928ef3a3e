/*
 * Runs Headphonize on a tone present in the left channel only, then on equal channels, measuring
 * levels and the lag between channels.
 */
package ch.tachyon.sonics.effect.channels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ch.tachyon.sonics.effect.EffectRunner;

import org.junit.Test;

/**
 * Headphonize turns a level difference between the channels into a delay of up to the 0.66 ms
 * between the ears, and leaves a centred sound centred.
 */
public class HeadphonizeTest {

    /**
     * Returns the lag d in [-100, 100] that maximizes the sum of left[i] * right[i + d]; from and
     * to must leave 100 samples of margin on each side.
     */
    private static int delay(float[] left, float[] right, int from, int to) {
        int best = 0;
        double bestCorrelation = Double.NEGATIVE_INFINITY;
        for (int d = -100; d <= 100; d++) {
            double correlation = 0;
            for (int i = from; i < to; i++) {
                correlation += left[i] * right[i + d];
            }
            if (correlation > bestCorrelation) {
                bestCorrelation = correlation;
                best = d;
            }
        }
        return best;
    }

    @Test
    public void intensityBecomesDelay() {
        Headphonize headphonize = new Headphonize();
        headphonize.setStrength(1);
        headphonize.setAperture(90);
        headphonize.setQuality(2);
        float[] tone = EffectRunner.sine(500, 0.5, 44100);
        float[][] out = EffectRunner.runMultiChan(headphonize, new float[][] { tone, new float[tone.length] });
        // Samples 11025 to 33075, the middle half of the one-second output, away from the start
        // and end of processing.
        int from = 11025, to = 33075;
        assertEquals(EffectRunner.level(out[0], from, to, 500), EffectRunner.level(out[1], from, to, 500), 0.01);
        // 29 samples at 44100 Hz is about 0.66 ms, the full delay between the ears; positive means
        // the right channel lags.
        assertEquals(29, delay(out[0], out[1], from, to), 1);

        // Identical channels must come out identical, within 1e-6.
        out = EffectRunner.runMultiChan(headphonize, new float[][] { tone.clone(), tone.clone() });
        assertArrayEquals(out[0], out[1], 1e-6f);
    }
}
