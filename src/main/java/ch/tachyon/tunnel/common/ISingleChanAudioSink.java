package ch.tachyon.tunnel.common;

/** Single channel audio output */
public interface ISingleChanAudioSink {

    /**
     * Write an audio frame to the sink.
     * 
     * After the call, the data in the input samples will have been
     * copied: the input samples can be immediately reused.
     * 
     *  @param samples Sample frame
     */
    public void writeSamples(float[] samples);
}
