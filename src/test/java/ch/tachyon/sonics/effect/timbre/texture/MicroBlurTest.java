package ch.tachyon.sonics.effect.timbre.texture;

import static org.junit.Assert.assertArrayEquals;

import ch.tachyon.sonics.effect.EffectRunner;

import java.util.Arrays;

import org.junit.Test;

/**
 * At strength 1 MicroBlur keeps every frame as it is, so once its declared latency is skipped the
 * output lines up with the input.
 */
public class MicroBlurTest {

    @Test
    public void strengthOneGivesTheInputInTime() {
        float[] input = EffectRunner.sine(440, 0.5, 22050);
        MicroBlur effect = new MicroBlur();
        effect.setStrength(1);
        float[] out = EffectRunner.runSimple(effect, input);
        assertArrayEquals(Arrays.copyOfRange(input, 4000, 18000), Arrays.copyOfRange(out, 4000, 18000), 0.02f);
    }
}
