package ch.tachyon.tunnel.plugin;

import ch.tachyon.tunnel.common.ISingleChanAudioSource;

/**
 * Single-channel effect that reads its input from a source, as much as it needs, to fill the
 * output array.
 */
public interface IPullEffect extends IPlugin {

    /**
     * @param source where the input samples are read from
     * @param output array to fill with processed samples
     * @return number of valid samples written to output; less than its length at the end of the
     *         stream
     */
    int process(ISingleChanAudioSource source, float[] output);

    /**
     * @return true if the effect can produce more samples than it reads
     */
    boolean canWriteFasterThanRead();
}
