/*
 * Builds chains of pull effects over a multi-channel audio source, and serves as the processing
 * info those effects query for format, chunk length and stream length. A caller gets an effect
 * from getPlugin, which loads it against this object. The caller then passes the effect and a
 * source to filter, which checks the source's format, starts the effect and wraps both in a
 * FilterSource. Reads on that wrapper pull fixed-size chunks from the effect and hand them out in
 * whatever size is asked for.
 */
package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.plugin.IPlugin;

import java.io.Closeable;
import java.util.BitSet;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;

public class StreamProcessor implements IProcessingInfo {
    /**
     * Bounds for a negotiated chunk length are 64 to 16384 frames, and 2048 is used when a plugin
     * asks for a length outside them.
     */
    protected static final int       MIN_CHUNK_LENGTH       = 1<<6;
    protected static final int       PREFERRED_CHUNK_LENGTH = 1<<11;
    protected static final int       MAX_CHUNK_LENGTH       = 1<<14;
    protected final float            sampleRate;
    protected final int              nbChannels;
    /**
     * Total frames of the input, or -1 when unknown; getOutputLength keeps -1 in that case.
     */
    protected final long             length;
    /**
     * Product of the time change of every effect passed to filter, so effects of 2.0 and 0.5
     * together leave it at 1.0.
     */
    protected double                 lengthChange           = 1.0;
    protected int                    chunkLength            = PREFERRED_CHUNK_LENGTH;
    protected BitSet                 channels;

    public StreamProcessor(AudioFormat format) {
        this.sampleRate = format.getSampleRate();
        this.nbChannels = format.getChannels();
        length = -1;
    }

    public StreamProcessor(AudioFormat format, long length) {
        this.sampleRate = format.getSampleRate();
        this.nbChannels = format.getChannels();
        this.length = length;
    }

    public StreamProcessor(AudioFileFormat fileFormat) {
        // getFrameLength gives AudioSystem.NOT_SPECIFIED, which is -1, when the file does not
        // state its length, matching the unknown-length constructor.
        this(fileFormat.getFormat(), fileFormat.getFrameLength());
    }

    public <E extends IPlugin>IPullEffect getPlugin(Class<E> pluginClass) {
        IPullEffect effect = EngineResolver.getEngine().getStaticPlugin(IPullEffect.class, pluginClass);
        // The effect is loaded against this object before it is returned, so it can read format
        // and chunk settings from it.
        effect.load(this);
        return effect;
    }

    public IMultiChanAudioSource filter(IMultiChanAudioSource source,
                                        IPullEffect effect) {
        if (nbChannels != source.getAudioFormat().getChannels()) {
            throw new IllegalArgumentException("The numnber of channel in the "
                + "source (" + source.getAudioFormat().getChannels() + ")" +
                " does not match the number of channels of this StreamProcessor" +
                " (" + nbChannels + ")");
        }
        if (sampleRate != source.getAudioFormat().getSampleRate()) {
            throw new IllegalArgumentException("The sample rate of the source" +
                " (" + source.getAudioFormat().getSampleRate() + ")" + 
                " does not match the sample rate of the StreamProcessor" +
                " (" + sampleRate + ")");
        }
        // startProcessing runs before the FilterSource is built because the wrapper copies the
        // chunk length when it is constructed; any length negotiated during startProcessing is
        // therefore the one its buffer gets.
        effect.startProcessing(this);
        lengthChange *= effect.getTimeChange();
        return new FilterSource(effect, source);
    }

    class FilterSource implements IMultiChanAudioSource, Closeable {
        private final IPullEffect         effect;
        private final IMultiChanAudioSource source;
        /**
         * Copied once, so later negotiation on the outer object cannot change this buffer's size;
         * the buffer initializer below reads this field, not the outer one.
         */
        private final int                 chunkLength  = StreamProcessor.this.chunkLength;
        private final float[][]           buffer       = new float[nbChannels][chunkLength];
        private       int                 available;
        /**
         * Starting at chunkLength forces the first read to pull a chunk from the effect.
         */
        private       int                 index        = chunkLength;
        private       boolean             disposed     = false;

        FilterSource(IPullEffect effect, IMultiChanAudioSource source) {
            this.effect = effect;
            this.source = source;
        }

        @Override
        public int readSamples(float[][] target) {
            int remaining = target[0].length;
            int result    = 0;
            while (remaining > 0) {
                if (index >= chunkLength) {
                    // The returned count is how many frames of buffer hold data; a count below
                    // chunkLength is treated below as the last chunk.
                    available = effect.process(source, buffer);
                    index     = 0;
                }
                int amount = Math.min(remaining, available-index);
                if (amount > 0) {
                    for (int c = 0; c < nbChannels; c++) {
                        System.arraycopy(buffer[c], index,
                            target[c], result, amount);
                    }
                    index     += amount;
                    result    += amount;
                    remaining -= amount;
                }
                // Example with chunkLength 2048 and a 3000-frame target: a full chunk of 2048 is
                // copied, the next process returns 500 and those are copied, then index 500
                // reaches available 500 below 2048, so the effect is closed and 2548 is returned.
                // Later calls copy nothing and return 0.
                if (index >= available && available < chunkLength) {
                    close();
                    break;
                }
            }
            return result;
        }

        @Override
        public void close() {
            // The disposed flag means that, however often close is reached from readSamples,
            // callers or finalize, the effect is stopped and unloaded only once.
            if (!disposed) {
                effect.stopProcessing();
                effect.unload();
                disposed = true;
            }
        }

        @Override
        public AudioFormat getAudioFormat() {
            return source.getAudioFormat();
        }

        @Override
        protected void finalize() throws Throwable {
            close();
        }
    }

    @Override
    public int getNumberOfChannels() {
        return nbChannels;
    }

    public BitSet getChannels() {
        // Built lazily with bits 0 to nbChannels-1 set; the same instance is returned each time,
        // so changes a caller makes to it persist.
        if (channels == null) {
            channels = new BitSet();
            channels.set(0, nbChannels);
        }
        return channels;
    }

    @Override
    public float getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getQuantization() {
        return 24;
    }

    @Override
    public int getMaxChunkLength(int pluginOptimalChunkLength) {
        // Returns the current chunk length whatever the plugin's optimal length is.
        return chunkLength;
    }

    @Override
    public int getHostPreferredChunkLength() {
        return PREFERRED_CHUNK_LENGTH;
    }

    @Override
    public int negociateFixedChunkLength(int pluginOptimalChunkLength) {
        // Example: 100 is accepted as is, while 32 or 20000 fall outside 64 to 16384 and give
        // 2048.
        if (pluginOptimalChunkLength >= MIN_CHUNK_LENGTH
        && pluginOptimalChunkLength <= MAX_CHUNK_LENGTH) {
            chunkLength = pluginOptimalChunkLength;
        } else {
            chunkLength = PREFERRED_CHUNK_LENGTH;
        }
        return chunkLength;
    }

    @Override
    public long getLength() {
        return length;
    }

    public long getOutputLength() {
        if (length < 0) {
            return -1;
        }
        // Rounds half up: 44101 frames with a change of 0.5 gives 22050.5 + 0.5, which truncates
        // to 22051.
        return (long)(length*lengthChange+0.5);
    }
}
