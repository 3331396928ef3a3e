package org.welrano.common.dsp.resample;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.welrano.common.audio.IAudioSource;

public class ResamplerTest {

    private static final int LENGTH = 20000;

    /** Sine of period 100 samples, ending after LENGTH samples */
    private static class SineSource implements IAudioSource {
        private int pos;

        public int getSamples(float[] target, int offset, int count) {
            int amount = Math.min(count, LENGTH - pos);
            for (int i = 0; i < amount; i++) {
                target[offset + i] = (float) Math.sin(2 * Math.PI * (pos + i) / 100);
            }
            pos += amount;
            return amount;
        }
    }

    /**
     * Reads the whole output and checks its length, and in its middle that sample j is the source
     * sine at j / ratio, less the latency.
     */
    private static void check(double ratio, boolean zeroLatency) {
        IResampler resampler = ResamplerFactory.getResampler(new SineSource(), ratio, 3, zeroLatency, 1000);
        int latency = 32;
        assertEquals(zeroLatency ? 0 : latency, resampler.getLatency());
        float[] output = new float[(int) (LENGTH * ratio) + 1000];
        float[] chunk = new float[777];
        int total = 0, amount;
        do {
            amount = resampler.resample(chunk);
            System.arraycopy(chunk, 0, output, total, amount);
            total += amount;
        } while (amount == chunk.length);
        int skipped = zeroLatency ? (int) (latency * ratio + 0.5) : 0;
        assertEquals((int) Math.ceil(LENGTH * ratio) - skipped, total);

        // One sample late would be off by 0.04; below ratio 1 the widened sinc has a gain of
        // about 1.013
        double delay = zeroLatency ? 0 : latency;
        for (int j = total / 4; j < total * 3 / 4; j++) {
            double expected = Math.sin(2 * Math.PI * (j / ratio - delay) / 100);
            assertEquals("sample " + j, expected, output[j], 0.025);
        }
    }

    @Test
    public void resamplesSine() {
        check(1.5, false);
        check(0.625, true);
    }
}
