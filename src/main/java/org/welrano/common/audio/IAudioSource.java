package org.welrano.common.audio;

/**
 * A source of mono audio samples, read in consecutive chunks.
 */
public interface IAudioSource {

    /**
     * Reads up to count samples into target, starting at offset.
     * 
     * @return the number of samples actually read; less than count (down to 0) at the end of the
     *         stream
     */
    int getSamples(float[] target, int offset, int count);
}
