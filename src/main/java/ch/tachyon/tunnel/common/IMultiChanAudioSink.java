package ch.tachyon.tunnel.common;

/** Multi channel audio output */
public interface IMultiChanAudioSink {

    /**
     * Write an audio frame to the sink.
     * 
     * After the call, the data in the input samples will have been
     * copied: the input samples can be immediately reused.
     * 
     *  @param samples Per-channel sample frame
     */
    public void writeSamples(float[][] samples);
}
