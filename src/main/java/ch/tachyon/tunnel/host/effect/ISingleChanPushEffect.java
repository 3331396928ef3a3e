package ch.tachyon.tunnel.host.effect;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;

/**
 * A single-channel effect that is given its input and writes its output to a sink.
 */
public interface ISingleChanPushEffect extends IEffect {

    boolean canWriteFasterThanRead();

    /**
     * Processes the first {@code length} samples of the input. A length shorter than the array
     * marks the last chunk of the stream.
     */
    void process(float[] input, int length, ISingleChanAudioSink sink);
}
