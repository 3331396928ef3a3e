/*
 * Runs pitch and tempo effects over a one-second tone built from three partials, using
 * EffectRunner's push, pull and multi-channel pull helpers. Each output is checked for a length
 * near LENGTH times the effect's ratio and for unchanged partial levels in a window of its middle.
 * One test instead drives TimeStretchEngine directly with random spectra. That test flips a static
 * switch and restores it in a finally block.
 */
package ch.tachyon.sonics.effect.pitchtime;

import static org.junit.Assert.assertEquals;

import ch.tachyon.sonics.effect.EffectRunner;
import ch.tachyon.sonics.effect.pitchtime.bv.TimeStretchBandVocoder;
import ch.tachyon.sonics.effect.pitchtime.bv.TimeStretchEngine;
import ch.tachyon.sonics.effect.pitchtime.old.AdaptiveHalfTempo;
import ch.tachyon.sonics.effect.pitchtime.old.LockedAdaptiveHalfTempo;
import ch.tachyon.sonics.effect.pitchtime.old.MsStftHalfTempo;
import ch.tachyon.sonics.effect.pitchtime.old.PyramidHalfTempo;
import ch.tachyon.tunnel.plugin.IPushEffect;

import java.util.BitSet;
import java.util.Random;

import org.junit.Test;
import org.welrano.common.math.Cmplx;

/**
 * Tempo effects change the length by their ratio; Resample moves the pitch with it, the others
 * keep it.
 */
public class PitchTimeTest {

    /**
     * Input length in samples. Every expected output length is this times the ratio.
     */
    private static final int LENGTH = 44100;

    /** A 220 Hz tone with two harmonics. */
    private static float[] harmonicTone() {
        // The partials are at 0.3, 0.2 and 0.1 amplitude, and assertStretched looks for these same
        // levels after processing.
        float[] result = EffectRunner.sine(220, 0.3, LENGTH);
        float[] h2 = EffectRunner.sine(440, 0.2, LENGTH);
        float[] h3 = EffectRunner.sine(660, 0.1, LENGTH);
        for (int i = 0; i < LENGTH; i++) {
            result[i] += h2[i] + h3[i];
        }
        return result;
    }

    /** Checks the length and that the middle of out still holds the three partials. */
    private static void assertStretched(float[] out, double ratio, String what) {
        // The length may be off by 2% of the expected length. For example, at ratio 2 it must be
        // 88200 ± 1764 samples.
        assertEquals(what, LENGTH * ratio, out.length, LENGTH * ratio * 0.02);
        // The window starts a quarter of the way in and spans 16384 samples. At ratio 2 that is
        // samples 22050 to 38434. At ratio 0.7 (about 30870 samples out) it is 7717 to 24101,
        // still inside the output.
        int from = out.length / 4, to = from + 16384;
        // Tolerances shrink with the partial: 0.06, 0.05 and 0.04 for amplitudes 0.3, 0.2 and 0.1.
        assertEquals(what, 0.3, EffectRunner.level(out, from, to, 220), 0.06);
        assertEquals(what, 0.2, EffectRunner.level(out, from, to, 440), 0.05);
        assertEquals(what, 0.1, EffectRunner.level(out, from, to, 660), 0.04);
    }

    @Test
    public void halfTempoDoublesTheLength() {
        HalfTempo halfTempo = new HalfTempo();
        halfTempo.setQuality(3);
        assertStretched(EffectRunner.runPush(halfTempo, harmonicTone()), 2, "half tempo");
    }

    @Test
    public void resampleChangesLengthAndPitchByItsRatio() {
        Resample resample = new Resample();
        // At ratio 2 the output is half as long, 22050 samples, and the 500 Hz input is expected
        // at 1000 Hz.
        resample.setRatio(2);
        float[] out = EffectRunner.runPull(resample, EffectRunner.sine(500, 0.5, LENGTH));
        assertEquals(LENGTH / 2, out.length, 100);
        assertEquals(0.5, EffectRunner.level(out, 5000, 15000, 1000), 0.01);

        // The same instance is reused. At ratio 0.5 the length doubles to 88200 and 1000 Hz drops
        // to 500 Hz.
        resample.setRatio(0.5);
        out = EffectRunner.runPull(resample, EffectRunner.sine(1000, 0.5, LENGTH));
        assertEquals(LENGTH * 2, out.length, 100);
        // The window 20000 to 60000 lies inside the doubled 88200-sample output.
        assertEquals(0.5, EffectRunner.level(out, 20000, 60000, 500), 0.01);
    }

    @Test
    public void vocodersStretchWithoutChangingThePitch() {
        TimeStretchVocoder vocoder = new TimeStretchVocoder();
        vocoder.setRatio(2);
        vocoder.setLogInputOverlap(2);
        vocoder.setLogOutputOverlap(2);
        vocoder.setNbBands(25);
        vocoder.setLogBlockSize(12);
        // One vocoder instance is reused for the three modes, with only the mode changed. Each run
        // gets a fresh tone.
        for (TimeStretchVocoder.Mode mode : new TimeStretchVocoder.Mode[] {
                TimeStretchVocoder.Mode.SCALED_LOCKING, TimeStretchVocoder.Mode.N_PEAKS_AVG,
                TimeStretchVocoder.Mode.HARMONICS }) {
            vocoder.setMode(mode);
            // The multi-channel runner takes and returns one array per channel; [0] is the single
            // channel here.
            float[] out = EffectRunner.runMultiChanPull(vocoder, new float[][] { harmonicTone() })[0];
            assertStretched(out, 2, mode.name());
        }

        // The band vocoder is set up separately, with its own overlap and crisp/smooth settings,
        // and must pass the same check at ratio 2.
        TimeStretchBandVocoder bandVocoder = new TimeStretchBandVocoder();
        bandVocoder.setRatio(2);
        bandVocoder.setCrispSmooth(0.5f);
        bandVocoder.setLogBlockSize(12);
        bandVocoder.setLogOverlap(2);
        float[] out = EffectRunner.runMultiChanPull(bandVocoder, new float[][] { harmonicTone() })[0];
        assertStretched(out, 2, "band vocoder");
    }

    /** At ratios other than 2 the phase advances only fit the conjugated spectra of BooFFT. */
    @Test
    public void vocodersKeepThePitchAtRatio07() {
        TimeStretchVocoder vocoder = new TimeStretchVocoder();
        // At 0.7 the output should be about 30870 samples, with ±617 allowed.
        vocoder.setRatio(0.7);
        vocoder.setLogInputOverlap(2);
        vocoder.setLogOutputOverlap(2);
        vocoder.setNbBands(25);
        vocoder.setLogBlockSize(12);
        vocoder.setMode(TimeStretchVocoder.Mode.SCALED_LOCKING);
        assertStretched(EffectRunner.runMultiChanPull(vocoder, new float[][] { harmonicTone() })[0], 0.7, "vocoder");

        TimeStretchBandVocoder bandVocoder = new TimeStretchBandVocoder();
        bandVocoder.setRatio(0.7);
        bandVocoder.setCrispSmooth(0.5f);
        bandVocoder.setLogBlockSize(12);
        bandVocoder.setLogOverlap(2);
        assertStretched(EffectRunner.runMultiChanPull(bandVocoder, new float[][] { harmonicTone() })[0], 0.7, "band vocoder");
    }

    /** The pure vocoder's bands end at the Nyquist frequency of a file below 44.1 kHz. */
    @Test
    public void pureVocoderRunsBelow44100Hz() {
        // PURE_VOCODER is static, so it is shared by every engine. The finally block resets it
        // even when processing throws, so it cannot leak into other tests.
        TimeStretchEngine.PURE_VOCODER = true;
        try {
            // The 22050f argument is the rate below 44.1 kHz that the javadoc refers to. The test
            // asserts nothing, so it passes as long as processing throws no exception.
            TimeStretchEngine engine = new TimeStretchEngine(2, 1024, 4, 0.5f, 22050f, false, true, false);
            engine.startProcessing();
            Random random = new Random(1);
            for (int hop = 0; hop < 4; hop++) {
                // 513 bins is 1024/2 + 1, the bin count of a 1024-point real spectrum matching the
                // 1024 given to the engine. The seeded Random makes each run use the same values.
                Cmplx[] spectrum = Cmplx.newArray(513);
                for (Cmplx bin : spectrum) bin.set(random.nextFloat(), random.nextFloat());
                // Four hops of 256 samples cover 1024 samples. The same array is passed both as
                // the spectrum and as the single channel's spectrum.
                engine.process(256, spectrum, new Cmplx[][] { spectrum }, new BitSet(), new BitSet());
            }
        } finally {
            TimeStretchEngine.PURE_VOCODER = false;
        }
    }

    /** The old half-tempo effects double the phases and must shift the block by half its length. */
    @Test
    public void oldHalfTemposDoubleTheLength() {
        // Each old effect runs through the push runner on a fresh tone. Its class name labels any
        // failure.
        for (IPushEffect effect : new IPushEffect[] { new AdaptiveHalfTempo(), new LockedAdaptiveHalfTempo(),
                new MsStftHalfTempo(), new PyramidHalfTempo() }) {
            assertStretched(EffectRunner.runPush(effect, harmonicTone()), 2, effect.getClass().getSimpleName());
        }
    }
}
