package ch.tachyon.tunnel.plugin;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;

/**
 * Multi-channel effect that is given its input and writes any amount of output to a sink.
 */
public interface IMultiChanPushEffect extends IPlugin {

    /**
     * @param input per-channel samples
     * @param length number of valid samples per channel; less than the array length for the last
     *        chunk of the stream, 0 to flush what the effect still holds
     * @param sink where the processed samples are written
     */
    void process(float[][] input, int length, IMultiChanAudioSink sink);

    /**
     * @return true if the effect can produce more samples than it reads
     */
    boolean canWriteFasterThanRead();
}
