package ch.tachyon.tunnel.common;

import javax.sound.sampled.AudioFormat;

/** Multi channel audio input */
public interface IMultiChanAudioSource {

    /**
     * @return Audio format expected by the source and output by the plugin
     */
    public AudioFormat getAudioFormat();
    /**
     * @param output Per-channel output frame descriptor.
     *        Not valid after the call: it can only be copied, not referenced 
     *        afterwards.
     * @return Number of samples read
     */
    public int readSamples(float[][] output);
}
