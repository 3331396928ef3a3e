/*
 * Bridges between one multi-channel source and per-channel sources, in a direction set by the
 * constructor. Given single-channel sources, it reads them together as one multi-channel source
 * whose channel count is the array length. Given a multi-channel source, getSourceForChannel hands
 * out one source per channel, and these share a lock. A read on any of them that finds its own
 * queue empty pulls a whole multi-channel block and queues each active channel's part for its
 * reader. All channel sources must therefore exist before the first read, which the started flag
 * enforces.
 */
package ch.tachyon.tunnel.audio.file;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.utils.IOUtils;
import ch.tachyon.tunnel.utils.Monitor;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.sound.sampled.AudioFormat;

/**
 * De-multiplexes an {@link IMultiChanAudioSource} to single channel sources
 * 
 */
public class DemuxAudioSource implements IMultiChanAudioSource, Closeable {

    /**
     * A block request outside 128..32768 frames is read with 2048 frames instead.
     */
    private static final int MIN_MC_LENGTH = 128;
    private static final int DEFAULT_MC_LENGTH = 2048;
    private static final int MAX_MC_LENGTH = 32768;

    private final ISingleChanAudioSource[] audioSources;

    private final IMultiChanAudioSource mcAudioSource;
    private final ISingleChanAudioSource[] resultSources;
    private final List<Queue<float[]>> channelQueues;
    /**
     * Read position inside the head block of each channel's queue; it is 0 whenever that queue is
     * empty.
     */
    private final int[] channelIndex;
    private final BitSet activeChannels = new BitSet();
    private final Object lock = new Monitor("DemuxAudioSource");
    private boolean started = false;

    public DemuxAudioSource(ISingleChanAudioSource[] audioSources) {
        this.audioSources = audioSources;

        // In this mode the demultiplexing fields stay null, and getSourceForChannel returns the
        // given sources themselves.
        mcAudioSource = null;
        resultSources = null;
        channelQueues = null;
        channelIndex = null;
    }

    public DemuxAudioSource(IMultiChanAudioSource mcAudioSource) {
        this.mcAudioSource = mcAudioSource;

        this.audioSources = null;

        int nbChannels = mcAudioSource.getAudioFormat().getChannels();
        resultSources = new ISingleChanAudioSource[nbChannels];
        channelQueues = new ArrayList<Queue<float[]>>(nbChannels);
        for (int i = 0; i < nbChannels; i++)
            channelQueues.add(new LinkedList<float[]>());
        channelIndex = new int[nbChannels];
    }

    @Override
    public AudioFormat getAudioFormat() {
        // In split mode the format is single-channel, and in combined mode it has one channel per
        // array entry; either way it is signed unless the source is PCM_UNSIGNED.
        if (mcAudioSource != null) {
            AudioFormat af = mcAudioSource.getAudioFormat();
            return new AudioFormat(af.getSampleRate(),
                    af.getSampleSizeInBits(), 1,
                    !af.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED),
                    af.isBigEndian());
        } else {
            AudioFormat af = audioSources[0].getAudioFormat();
            return new AudioFormat(
                    af.getSampleRate(),
                    af.getSampleSizeInBits(),
                    audioSources.length,
                    !af.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED),
                    af.isBigEndian());
        }
    }

    public int getNbChannels() {
        if (mcAudioSource != null) {
            return mcAudioSource.getAudioFormat().getChannels();
        } else {
            return audioSources.length;
        }
    }

    /**
     * Reads a block sized to what the caller still needs: 1000 stays 1000, while 50 or 40000
     * become 2048. A short read is copied into arrays of the real length so queued blocks carry no
     * padding, and nothing is queued when the source yields no frames. Only channels whose source
     * has been created get their array; the others are dropped.
     */
    private void readNextMultiChanBlock(int length) {
        if (length < MIN_MC_LENGTH || length > MAX_MC_LENGTH)
            length = DEFAULT_MC_LENGTH;
        float[][] block = new float[channelIndex.length][length];
        int amount = mcAudioSource.readSamples(block);
        if (amount <= 0)
            return;
        if (amount < length) {
            float[][] shrunk = new float[block.length][amount];
            for (int c = 0; c < block.length; c++)
                System.arraycopy(block[c], 0, shrunk[c], 0, amount);
            block = shrunk;
        }
        for (int c = 0; c < block.length; c++) {
            if (activeChannels.get(c))
                channelQueues.get(c).add(block[c]);
        }
    }

    /**
     * Copies from the channel's queued blocks, reading a new block whenever the queue runs dry.
     * With 1000 samples wanted and 548 left in the head block, those 548 are copied, the block is
     * dropped, and a new 452-frame request is clamped to 2048. The result is the full length, or
     * less only when the source has no more frames.
     */
    int readSamples(int chan, float[] target) {
        if (audioSources != null)
            return audioSources[chan].readSamples(target);
        synchronized (lock) {
            // Marks that reading has begun, so getSourceForChannel refuses to add channels
            // afterwards.
            started = true;
            int remaining = target.length;
            int offset = 0;
            Queue<float[]> queue = channelQueues.get(chan);
            while (remaining > 0) {
                if (queue.isEmpty()) {
                    assert channelIndex[chan] == 0;
                    readNextMultiChanBlock(remaining);
                }
                if (queue.isEmpty())
                    return offset;
                float[] block = queue.peek();
                int amount = Math.min(remaining, block.length
                        - channelIndex[chan]);
                System.arraycopy(block, channelIndex[chan], target, offset,
                        amount);
                offset += amount;
                remaining -= amount;
                channelIndex[chan] += amount;
                if (channelIndex[chan] >= block.length) {
                    queue.remove();
                    channelIndex[chan] = 0;
                }
            }
        }
        return target.length;
    }

    /**
     * In combined mode each source fills its own target array, and the count returned is that of
     * the last source.
     */
    public int readSamples(float[][] target) {
        if (mcAudioSource != null)
            return mcAudioSource.readSamples(target);
        int result = 0;
        for (int i = 0; i < audioSources.length; i++)
            result = audioSources[i].readSamples(target[i]);

        return result;
    }

    public int getNumberOfChannels() {
        if (mcAudioSource != null) {
            return mcAudioSource.getAudioFormat().getChannels();
        } else {
            return audioSources.length;
        }
    }

    public ISingleChanAudioSource getSourceForChannel(int chan) {
        if (audioSources != null)
            return audioSources[chan];
        // Creating a source also activates its channel, so blocks read from then on are queued for
        // it.
        if (resultSources[chan] == null) {
            synchronized (lock) {
                if (started)
                    throw new IllegalStateException(
                            "Cannot create a single chan source after reading "
                                    + "has started. You must create all "
                                    + "the sources before reading");
                resultSources[chan] = new SingleChanSource(chan);
                activeChannels.set(chan);
            }
        }
        return resultSources[chan];
    }

    class SingleChanSource implements ISingleChanAudioSource, Closeable {

        private final int chan;

        private SingleChanSource(int chan) {
            this.chan = chan;
        }

        @Override
        public int readSamples(float[] target) {
            return DemuxAudioSource.this.readSamples(chan, target);
        }

        @Override
        public void close() throws IOException {
            // Closing any one channel source closes the whole demultiplexer, including the shared
            // multi-channel source.
            DemuxAudioSource.this.close();
        }

        @Override
        public AudioFormat getAudioFormat() {
            return DemuxAudioSource.this.getAudioFormat();
        }

    }

    @Override
    public void close() throws IOException {
        if (mcAudioSource != null) {
            IOUtils.close(mcAudioSource);
        }
        if (audioSources != null) {
            for (ISingleChanAudioSource source : audioSources)
                IOUtils.close(source);
        }
    }

}
