/*
 * Measures the band-pass filter's linear gain at single frequencies by running a sine of amplitude
 * 0.5 through it and dividing the measured level by 0.5. The one filter instance is reused, with
 * only its cut-offs changed between the two groups of checks.
 */
package ch.tachyon.sonics.effect.filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.tachyon.sonics.effect.EffectRunner;

import org.junit.Test;

public class ButterworthBandPassTest {

    /**
     * Only samples 11025 to 22050 are measured, the second half of the 22050-sample sine, so the
     * filter's first samples are left out. Dividing by the input amplitude makes 1.0 mean unity
     * gain.
     */
    private static double gain(ButterworthBandPass filter, double freq) {
        float[] out = EffectRunner.runSimple(filter, EffectRunner.sine(freq, 0.5, 22050));
        return EffectRunner.level(out, 11025, 22050, freq) / 0.5;
    }

    @Test
    public void keepsTheBandAndRemovesTheRest() {
        ButterworthBandPass filter = EffectRunner.load(new ButterworthBandPass());
        filter.setStrength(4);
        // Cut-offs are passed as fractions of EffectRunner.RATE rather than in hertz.
        filter.setLowCut(400f / EffectRunner.RATE);
        filter.setHighCut(4000f / EffectRunner.RATE);
        assertEquals(1.0, gain(filter, 1200), 0.01);
        // At the low cut the gain should be sqrt(0.5) ≈ 0.707, the -3 dB point.
        assertEquals(Math.sqrt(0.5), gain(filter, 400), 0.01);
        assertTrue(gain(filter, 100) < 1e-3);
        assertTrue(gain(filter, 15000) < 1e-3);

        // cuts given in reverse order are swapped; a low cut of 0 gives a low-pass
        filter.setLowCut(4000f / EffectRunner.RATE);
        // A high cut of 0 below a low cut of 4000 Hz only works if the swap happens.
        filter.setHighCut(0f);
        assertEquals(1.0, gain(filter, 50), 0.01);
        assertTrue(gain(filter, 15000) < 1e-3);
    }
}
