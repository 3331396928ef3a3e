package ch.tachyon.tunnel.host.effect;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;

/**
 * A multi-channel effect that is given its input and writes its output to a sink.
 */
public interface IPushEffect extends IEffect {

    boolean canWriteFasterThanRead();

    /**
     * Processes the first {@code length} frames of the input arrays. A length shorter than the
     * arrays marks the last chunk of the stream.
     */
    void process(float[][] input, int length, IMultiChanAudioSink sink);
}
