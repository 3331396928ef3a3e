package org.welrano.common.dsp.resample;

import org.welrano.common.audio.IAudioSource;

/**
 * Makes the resampler of a quality level: 0 (fastest) to 5 (most accurate).
 */
public class ResamplerFactory {

    private static final int NB_SAMPLES_PER_ZERO_CROSS = 512;

    /**
     * Zero crossings of the sinc on each side, per quality; also the latency in source samples.
     */
    private static final int[] NB_ZERO_CROSS = {4, 8, 16, 32, 64, 128};

    private static final float[] KAISER_ATTENUATION_DB = {40f, 56f, 72f, 88f, 104f, 120f};

    /**
     * @param source the audio to resample, read in chunks of bufferSize samples
     * @param ratio output samples per source sample
     * @param quality 0 to 5
     * @param zeroLatency drop the latency from the start of the output
     * @param bufferSize number of samples read from the source at once
     */
    public static IResampler getResampler(IAudioSource source, double ratio, int quality, boolean zeroLatency, int bufferSize) {
        IResampler result = new FastSincResampler(source, ratio, NB_SAMPLES_PER_ZERO_CROSS, NB_ZERO_CROSS[quality],
            KAISER_ATTENUATION_DB[quality], 0f, bufferSize);
        if (zeroLatency) {
            result = new ZeroLatencyResampleWrapper(result, ratio);
        }
        return result;
    }
}
