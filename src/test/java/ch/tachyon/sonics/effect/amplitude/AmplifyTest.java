/*
 * Checks that Amplify's gain is in decibels: 6.0206 dB is a factor of 2, turning a 0.25 sine into
 * 0.5, and -20 dB is a factor of 0.1, turning 0.5 into 0.05.
 */
package ch.tachyon.sonics.effect.amplitude;

import static org.junit.Assert.assertEquals;

import ch.tachyon.sonics.effect.EffectRunner;

import org.junit.Test;

public class AmplifyTest {

    @Test
    public void gainInDecibelsScalesTheAmplitude() {
        Amplify amplify = new Amplify();
        amplify.setAmplification(6.0206f);
        float[] out = EffectRunner.runSimple(amplify, EffectRunner.sine(1000, 0.25, 4410));
        assertEquals(0.5, EffectRunner.peak(out, 0, out.length), 1e-3);

        amplify.setAmplification(-20f);
        out = EffectRunner.runSimple(amplify, EffectRunner.sine(1000, 0.5, 4410));
        assertEquals(0.05, EffectRunner.peak(out, 0, out.length), 1e-4);
    }
}
