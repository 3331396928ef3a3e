package ch.tachyon.tunnel.common;

import javax.sound.sampled.AudioFormat;

/** Single channel audio input */
public interface ISingleChanAudioSource {

    /**
     * @return Audio format expected by the source and output by the plugin
     */
    public AudioFormat getAudioFormat();
    /**
     * @param samples
     *            Output frame descriptor
     * @return Number of samples read
     */
    public int readSamples(float[] samples);
}
