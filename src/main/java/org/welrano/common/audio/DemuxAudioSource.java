/*
 * Adapts between one multichannel source and per-channel reads. Built from an array of mono
 * sources, it serves either one chosen channel or all channels at once. Built from a multichannel
 * source, it reads a whole block and hands it out one channel at a time, with the caller choosing
 * the channel through setChan before each read. Exactly one of the two source fields is non-null,
 * depending on the constructor used.
 */
package org.welrano.common.audio;

import ch.tachyon.tunnel.utils.Debug;

import java.io.IOException;
import java.util.BitSet;

public class DemuxAudioSource implements IAudioSource, IMultiChannelAudioSource {

    private final IAudioSource[] audioSources;
    private final IMultiChannelAudioSource mcAudioSource;
    private int chan;
    private float[][] buffer;
    /**
     * Marks which channels have already been served from the current block.
     */
    private final BitSet channelsRead = new BitSet();
    private int mcAmount = -1;

    public DemuxAudioSource(IAudioSource[] audioSources) {
        this.audioSources = audioSources;
        this.mcAudioSource = null;
    }

    public DemuxAudioSource(IMultiChannelAudioSource mcAudioSource) {
        this.mcAudioSource = mcAudioSource;
        this.audioSources = null;
    }

    public int getChan() {
        return chan;
    }

    public void setChan(int chan) {
        this.chan = chan;
    }

    public int getNbChannels() {
        if (mcAudioSource != null) {
            return mcAudioSource.getNbChannels();
        }
        return audioSources.length;
    }

    public int getSamples(float[] target, int offset, int count) {
        if (audioSources != null) {
            return audioSources[chan].getSamples(target, offset, count);
        }
        // The buffer holds exactly count frames per channel; a resize forces a new block read.
        if (buffer == null || buffer[0].length != count) {
            buffer = new float[getNbChannels()][count];
            mcAmount = -1;
        }
        // A new block is read when the requested channel was already served from this one, or when
        // there is no block yet. Example with 2 channels: reading 0, then 1, then 0 again triggers
        // the next block on the third call. A channel that is not read before that point misses
        // the block.
        if (channelsRead.get(chan) || mcAmount < 0) {
            try {
                mcAmount = mcAudioSource.getSamples(buffer);
            } catch (IOException ex) {
                Debug.error(ex);
                // A failed read is logged and counted as zero frames, so callers receive 0 rather
                // than an exception.
                mcAmount = 0;
            }
            channelsRead.clear();
        }
        channelsRead.set(chan);
        System.arraycopy(buffer[chan], 0, target, offset, mcAmount);
        return mcAmount;
    }

    public int getSamples(float[][] target) throws IOException {
        if (mcAudioSource != null) {
            return mcAudioSource.getSamples(target);
        }
        int result = 0;
        // Each source fills its own row; the count returned is the one from the last source.
        for (int i = 0; i < audioSources.length; ++i) {
            result = audioSources[i].getSamples(target[i], 0, target[i].length);
        }
        return result;
    }

}
