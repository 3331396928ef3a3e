package ch.tachyon.tunnel.plugin;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;

/**
 * Multi-channel effect that reads its input from a source, as much as it needs, to fill the
 * output arrays.
 */
public interface IMultiChanPullEffect extends IPlugin {

    /**
     * @param source where the input samples are read from
     * @param output per-channel arrays to fill with processed samples
     * @return number of valid samples written per channel; less than the array length at the end
     *         of the stream
     */
    int process(IMultiChanAudioSource source, float[][] output);

    /**
     * @return true if the effect can produce more samples than it reads
     */
    boolean canWriteFasterThanRead();
}
