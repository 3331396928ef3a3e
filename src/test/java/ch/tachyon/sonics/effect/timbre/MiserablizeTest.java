package ch.tachyon.sonics.effect.timbre;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ch.tachyon.sonics.effect.EffectRunner;

import org.junit.Test;

/**
 * Miserablize feeds its output back through a pitch shifter that lowers every band by 1%, so a
 * tone gains a ladder of copies below it and none above.
 */
public class MiserablizeTest {

    @Test
    public void addsCopiesDetunedDownwards() {
        float[] input = EffectRunner.sine(1000, 0.5, 88200);
        Miserablize effect = new Miserablize();
        effect.setStrength(1);
        float[] out = EffectRunner.runSimple(effect, input);
        int from = 44100, to = 88200;
        // the dry tone enters the loop 7 dB down
        assertEquals(0.5 * Math.pow(10, -7 / 20.0), EffectRunner.level(out, from, to, 1000), 0.02);
        assertTrue(EffectRunner.level(out, from, to, 990) > 0.15);
        assertTrue(EffectRunner.level(out, from, to, 980.1) > 0.1);
        assertTrue(EffectRunner.level(out, from, to, 1010) < 0.01);

        effect.setStrength(0);
        assertArrayEquals(input, EffectRunner.runSimple(effect, input), 1e-6f);
    }
}
