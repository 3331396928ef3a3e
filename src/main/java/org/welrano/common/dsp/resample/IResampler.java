package org.welrano.common.dsp.resample;

/**
 * Pulls audio from a source and gives it back at another sample rate.
 */
public interface IResampler {

    /**
     * Starts again from the beginning of the source.
     */
    void reset();

    /**
     * Fills the output with resampled audio.
     *
     * @return the number of samples written; less than output.length only at the end of the source
     */
    int resample(float[] output);

    /**
     * @return the delay of the output, in source samples
     */
    int getLatency();
}
