/*
 * Sends the same seeded noise through three FFT effects and compares each result with the input
 * sample by sample, within 1e-3. The push result must also match the input length exactly. The
 * pull result is compared only over the input's length.
 */
package ch.tachyon.sonics.effect.scientific;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import ch.tachyon.sonics.effect.EffectRunner;

import java.util.Random;

import org.junit.Test;

/**
 * The FFT effects analyse and resynthesize without touching the spectrum, whatever the processing
 * style (simple, push, pull), so they return their input.
 */
public class FftRoundTripTest {

    private static float[] noise(int length) {
        // Seed 1 makes every call return the same 20000 values, spread over [-0.5, 0.5).
        Random random = new Random(1);
        float[] result = new float[length];
        for (int i = 0; i < length; i++) {
            result[i] = random.nextFloat() - 0.5f;
        }
        return result;
    }

    @Test
    public void returnsTheInput() {
        float[] input = noise(20000);
        SimpleFft simple = new SimpleFft();
        assertArrayEquals(input, EffectRunner.runSimple(simple, input), 1e-3f);
        // The same instance runs again after the quality change and must still give the input
        // back.
        simple.setQuality(1);
        assertArrayEquals(input, EffectRunner.runSimple(simple, input), 1e-3f);

        float[] pushed = EffectRunner.runPush(new PushFft(), input);
        assertEquals(input.length, pushed.length);
        assertArrayEquals(input, pushed, 1e-3f);

        float[] pulled = EffectRunner.runPull(new PullFft(), input);
        // copyOf trims the pulled output to the input's length before comparing. If the output
        // were shorter, it would pad with zeros instead.
        assertArrayEquals(input, java.util.Arrays.copyOf(pulled, input.length), 1e-3f);
    }
}
