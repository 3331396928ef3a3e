package ch.tachyon.tunnel.plugin;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;

/**
 * Single-channel effect that is given its input and writes any amount of output to a sink.
 */
public interface IPushEffect extends IPlugin {

    /**
     * @param input samples of one channel
     * @param length number of valid samples in input; less than its length for the last chunk of
     *        the stream, 0 to flush what the effect still holds
     * @param sink where the processed samples are written
     */
    void process(float[] input, int length, ISingleChanAudioSink sink);

    /**
     * @return true if the effect can produce more samples than it reads
     */
    boolean canWriteFasterThanRead();
}
