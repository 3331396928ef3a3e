package ch.tachyon.tunnel.host.effect;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;

/**
 * A multi-channel effect that reads its input from a source when asked for output.
 */
public interface IPullEffect extends IEffect {

    boolean canWriteFasterThanRead();

    /**
     * Fills the output arrays, one per channel, reading from the source as needed.
     * @return the number of frames written; fewer than the array length at the end of the stream
     */
    int process(IMultiChanAudioSource source, float[][] output);
}
