/*
 * Holds the channel count, sample rate and optional length of an audio stream, and serves them to
 * plugins through IProcessingInfo. getPlugin loads a pull effect bound to this processor. filter
 * checks that a source matches this processor's format, starts processing and wraps the pair in a
 * FilterSource. FilterSource pulls fixed-size chunks from the effect and copies them out in
 * whatever sizes the caller reads. A FilterSource copies chunkLength when it is built, so
 * negociateFixedChunkLength must run before filter for the new value to apply.
 */
package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.host.effect.IPullEffect;
import ch.tachyon.tunnel.plugin.IPlugin;

import java.io.Closeable;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;

/**
 * Cette classe représente un moteur d'application d'un filtre sur un flux audio.
 * La longueur du flux peut être spécifiée ou non (-1 si non spécifiée).
 */
public class StreamProcessor implements IProcessingInfo {

    /**
     * These bounds limit the chunk length a plugin may request in negociateFixedChunkLength.
     */
    protected static final int MIN_CHUNK_LENGTH = 64;
    protected static final int PREFERRED_CHUNK_LENGTH = 2048;
    protected static final int MAX_CHUNK_LENGTH = 16384;

    protected final float sampleRate;
    protected final int nbChannels;
    protected final long length;
    protected int chunkLength = 2048;



    public StreamProcessor(final AudioFormat streamFormat) {
        this.sampleRate = streamFormat.getSampleRate();
        this.nbChannels = streamFormat.getChannels();
        // -1 marks a stream of unknown length.
        this.length = -1;
    }
    
    public StreamProcessor(final AudioFormat streamFormat, final long streamLength) {
        this.sampleRate = streamFormat.getSampleRate();
        this.nbChannels = streamFormat.getChannels();
        this.length = streamLength;
    }

    public StreamProcessor(final AudioFileFormat format) {
        // AudioFileFormat reports an unknown frame count as AudioSystem.NOT_SPECIFIED (-1), which
        // matches the unknown-length marker.
        this(format.getFormat(), format.getFrameLength());
    }

    public <E extends IPlugin> IPullEffect getPlugin(Class<E> pluginClass) {
        IPullEffect result = EngineResolver.getEngine().getStaticPlugin(IPullEffect.class, pluginClass);
        // Loading with this processor lets the plugin query channels, rate and chunk sizes from
        // it.
        result.load(this);
        return result;
    }

    public IMultiChanAudioSource filter(IMultiChanAudioSource source, IPullEffect effect) {
        // The source must match the channel count and sample rate exactly, or an
        // IllegalArgumentException is thrown before the effect starts.
        if (nbChannels != source.getAudioFormat().getChannels())
            throw new IllegalArgumentException(
                    "The numnber of channel in the source ("+source.getAudioFormat().getChannels()+")"+
                    " does not match the number of channels of this StreamProcessor ("+nbChannels+")");
        if (sampleRate != source.getAudioFormat().getSampleRate())
            throw new IllegalArgumentException(
                    "The sample rate of the source ("+source.getAudioFormat().getSampleRate()+")"+
                    " does not match the sample rate of the StreamProcessor ("+sampleRate+")");

        // Processing starts here, so the returned FilterSource reads from an effect that is
        // already running.
        effect.startProcessing(this);
        return new FilterSource(effect, source);
    }


    /**
     * This class allow memorize the position in the stream
     * when we stream a soundEffect
     */
    class FilterSource implements IMultiChanAudioSource, Closeable {

        private final IPullEffect effect;
        private final IMultiChanAudioSource source;
        /**
         * Later negotiations do not affect a FilterSource already built; its buffer is sized with
         * this copy.
         */
        private final int chunkLength = StreamProcessor.this.chunkLength;
        private final float[][] buffer;
        private int available;
        private int index;
        private boolean disposed;

        /**
         *
         * @param effect is the soundEffect
         * @param source is the StreamSource for the soundEffect
         */
        FilterSource(IPullEffect effect, IMultiChanAudioSource source) {
            super();
            this.effect = effect;
            this.source = source;
            this.buffer = new float[nbChannels][chunkLength];
            // Starting the index at chunkLength makes the first read refill the buffer.
            this.index = chunkLength;
            disposed = false;
        }

        @Override
        public int readSamples(float[][] dest) {
            int nbToRead = dest[0].length;
            int i = 0;
            int dstOffset = 0;
            while (nbToRead > 0) {
                //Refill the buffer from the effect, if needed
                if (index >= chunkLength) {
                    // The effect fills the buffer and returns how many frames are valid, which may
                    // be fewer than chunkLength.
                    available = effect.process(source, buffer);
                    index = 0;
                }
                //We compute here how much can be copied
                int toRead = Math.min(nbToRead, available - index);
                if (toRead > 0) {
                    //Copy data from buffer to dest
                    for (i = 0; i < nbChannels; ++i) {
                        System.arraycopy(buffer[i], index, dest[i], dstOffset, toRead);
                    }
                    //Update index
                    index += toRead;
                    //Update dstOffset
                    dstOffset += toRead;
                    //Compute remaining stuff to read
                    nbToRead -= toRead;
                }
                
                //The effect returned a short chunk and it is fully consumed: end of stream
                if (index >= available && available < chunkLength) {
                    // For example, with chunkLength 2048 and a 3000-frame read, a full first chunk
                    // supplies 2048 frames. If the effect then returns 500, those 500 are copied,
                    // the stream closes and the read returns 2548.
                    close();
                    break;
                }
            }
            
            // The count is below dest[0].length only when the end of the stream was reached.
            return dstOffset;
        }

        public void close() {
            // The disposed flag makes repeated closes harmless; close is reached from readSamples,
            // from callers and from finalize.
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
            // Stops and unloads the effect if the reader was dropped without being closed.
            close();
        }
    }










    /* **********************************************************************
     * The following section contains the interface that allow the plugin to
     * obtain information about the stream.
     */
    @Override
    public int getNumberOfChannels() {
        return nbChannels;
    }

    @Override
    public float getSampleRate() {
        return sampleRate;
    }

    @Override
    public int getQuantization() {
        // The reported quantization is always 24 bits, whatever the source format.
        return 24;
    }

    @Override
    public int getMaxChunkLength(int pluginOptimalChunkLength) {
        // The plugin's argument is ignored; the current negotiated chunk length is returned.
        return chunkLength;
    }

    @Override
    public int getHostPreferredChunkLength() {
        return PREFERRED_CHUNK_LENGTH;
    }

    @Override
    public int negociateFixedChunkLength(int pluginOptimalChunkLength) {
        // For example, a request of 32 or 32768 falls back to 2048, while 4096 is accepted as is.
        if (pluginOptimalChunkLength < MIN_CHUNK_LENGTH || pluginOptimalChunkLength > MAX_CHUNK_LENGTH) {
            chunkLength = PREFERRED_CHUNK_LENGTH;
        } else {
            chunkLength = pluginOptimalChunkLength;
        }
        return chunkLength;
    }

    @Override
    public long getLength() {
        return length;
    }
}
