package ch.tachyon.tunnel.host.effect;

import ch.tachyon.tunnel.common.ISingleChanAudioSource;

/**
 * A single-channel effect that reads its input from a source when asked for output.
 */
public interface ISingleChanPullEffect extends IEffect {

    boolean canWriteFasterThanRead();

    /**
     * Fills the output array, reading from the source as needed.
     * @return the number of samples written; fewer than the array length at the end of the stream
     */
    int process(ISingleChanAudioSource source, float[] output);
}
