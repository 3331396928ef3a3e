package org.welrano.common.dsp.resample;

/**
 * Drops the first output samples of a resampler, as many as its latency, so that output sample j
 * is the source at position j / ratio.
 */
public class ZeroLatencyResampleWrapper implements IResampler {

    private final IResampler resampler;

    private final float[] skipBuffer;

    private boolean skipped = false;

    /**
     * @param ratio output samples per source sample
     */
    public ZeroLatencyResampleWrapper(IResampler resampler, double ratio) {
        this.resampler = resampler;
        skipBuffer = new float[(int) (resampler.getLatency() * ratio + 0.5)];
    }

    @Override
    public void reset() {
        resampler.reset();
        skipped = false;
    }

    @Override
    public int resample(float[] output) {
        if (!skipped) {
            skipped = true;
            if (resampler.resample(skipBuffer) < skipBuffer.length) {
                return 0;
            }
        }
        return resampler.resample(output);
    }

    @Override
    public int getLatency() {
        return 0;
    }
}
