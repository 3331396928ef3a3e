/*
 * Mixes a 1000 Hz sine of amplitude 0.3 with seeded uniform noise. The mix is run through one
 * splitter keeping only the tonal part and another keeping only the atonal part. Their sum must
 * match the input in a middle window. The tonal output must hold the sine and the atonal output at
 * least half the noise's energy.
 */
package ch.tachyon.sonics.effect.separation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import ch.tachyon.sonics.effect.EffectRunner;

import java.util.Random;

import org.junit.Test;

/**
 * The tonal part and the atonal part of a splitter add up to its input; a sine falls in the tonal
 * part and white noise mostly in the atonal one.
 */
public class TonalnessSplitterTest {

    private static float[] split(float[] input, float tonal, float noise) {
        // A new splitter per call, so no state carries over between the tonal and atonal runs.
        TonalnessSplitter splitter = new TonalnessSplitter();
        splitter.setQuality(2);
        splitter.setTonalLevel(tonal);
        splitter.setNoiseLevel(noise);
        return EffectRunner.runSimple(splitter, input);
    }

    /**
     * Sum of squares over [from, to). It is compared only with another sum over the same range.
     */
    private static double energy(float[] data, int from, int to) {
        double sum = 0;
        for (int i = from; i < to; i++) {
            sum += data[i] * data[i];
        }
        return sum;
    }

    @Test
    public void partsSumBackToTheInput() {
        int length = 44100;
        Random random = new Random(3);
        float[] input = EffectRunner.sine(1000, 0.3, length);
        float[] noise = new float[length];
        for (int i = 0; i < length; i++) {
            // Noise is uniform in [-0.1, 0.1) and is kept apart so its energy can be measured
            // alone.
            noise[i] = (random.nextFloat() - 0.5f) * 0.2f;
            input[i] += noise[i];
        }
        float[] tonal = split(input, 1, 0);
        float[] atonal = split(input, 0, 1);
        float[] sum = new float[length];
        for (int i = 0; i < length; i++) {
            sum[i] = tonal[i] + atonal[i];
        }
        // The window skips the first 10000 samples and stops 10000 before the end of the 44100.
        int from = 10000, to = 34100;
        assertArrayEquals(java.util.Arrays.copyOfRange(input, from, to), java.util.Arrays.copyOfRange(sum, from, to), 2e-3f);

        // 0.27 is 90% of the sine's 0.3 amplitude. At most 0.03 may leak into the atonal part.
        assertTrue(EffectRunner.level(tonal, from, to, 1000) > 0.27);
        assertTrue(EffectRunner.level(atonal, from, to, 1000) < 0.03);
        // Compared with the energy of the mixed-in noise alone.
        assertTrue(energy(atonal, from, to) > 0.5 * energy(noise, from, to));
    }
}
