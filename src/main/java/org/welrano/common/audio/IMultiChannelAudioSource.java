package org.welrano.common.audio;

import java.io.IOException;

/**
 * A source of audio samples over several channels, read block by block.
 */
public interface IMultiChannelAudioSource {

    int getNbChannels();

    /**
     * Reads the next block, one row per channel, as many frames as the rows are long.
     * 
     * @return Number of frames read, 0 or less at the end
     */
    int getSamples(float[][] target) throws IOException;
}
