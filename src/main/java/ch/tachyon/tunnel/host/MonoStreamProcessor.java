package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.host.effect.ISingleChanPullEffect;
import ch.tachyon.tunnel.plugin.IPlugin;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;

/**
 * <p>Processes single-channel (mono) audio streams.</p>
 * <p>
 * Provides functionalities to process audio streams by sending chunks of
 * data to an audio effect.
 * </p>
 */
public class MonoStreamProcessor implements IProcessingInfo {
	
	/** The minimal size in samples of processing blocks */
	protected static final int MIN_CHUNK_LENGTH = 64;
	
	/** The preferred size in samples of processing blocks */
	protected static final int PREFERRED_CHUNK_LENGTH = 2048;
	
	/** The maximal size in samples of processing blocks */
	protected static final int MAX_CHUNK_LENGTH = 16384;
	
	
	/** The sample rate */
	protected float sampleRate;
	
	/** The total length of the data, if known (otherwise -1) */
	protected final long length;
	
	/** The chunk length used for data processing */
	protected int chunkLength = PREFERRED_CHUNK_LENGTH;
	
	/** Instantiates a new MonoStreamProcessor for streams of unspecified length */
	public MonoStreamProcessor() {
		// -1 has the same value as ProcessingInfo.LENGTH_UNKNOWN.
		this(-1);
	}
	
	/**
	 * Instantiates a new MonoStreamProcessor
	 * @param length The length in samples of the streams
	 */
	public MonoStreamProcessor(long length) {
		this.length = length;
	}
	
	
	/**
	 * Gets a stream processing plugin from the engine and loads it.
	 * @param <E> The plugin class
	 * @param pluginClass The class of the plugin as declared in the API
	 * @return The loaded plugin, ready to accept chunks of data to process
	 */
	public <E extends IPlugin> ISingleChanPullEffect getPlugin(
			Class<E> pluginClass) {
		// Throws ClassCastException if the engine returns something other than an
		// ISingleChanPullEffect.
		ISingleChanPullEffect effect = (ISingleChanPullEffect) 
				EngineResolver.getEngine().getStaticPlugin(
						ISingleChanPullEffect.class, pluginClass);
		// The effect receives this processor as its IProcessingInfo, so it may renegotiate
		// chunkLength during load.
		effect.load(this);
		return effect;
	}
	
	
	/**
	 * <p>Streams processing from a source to an effect and receiving the
	 * processed data into a sink</p>
	 * 
	 * <p>The effect is stopped and unloaded once the processing is done.</p>
	 * 
	 * @param source The audio source to read samples from
	 * @param effect The audio effect handling the processing, already loaded
	 * @param target The audio sink receiving the processed samples
	 */
	public void process(ISingleChanAudioSource source, 
			ISingleChanPullEffect effect, ISingleChanAudioSink target) {
		// The sample rate must be set before startProcessing so the effect reads it through
		// getSampleRate.
		this.sampleRate = source.getAudioFormat().getSampleRate();
		effect.startProcessing(this);
		try {
			// Allocated after startProcessing, so any chunk length negotiated during load or start
			// applies.
			float[] buffer = new float[chunkLength];
			int amount;
			do {
				amount = effect.process(source, buffer);
				// The same buffer is reused on the next pass, so sinks must copy what they keep.
				if (amount == chunkLength) {
					target.writeSamples(buffer);
				} else {
					// A short chunk marks the end of the stream; only its valid samples are
					// written. An amount of 0 writes an empty array.
					float[] tail = new float[amount];
					System.arraycopy(buffer, 0, tail, 0, amount);
					target.writeSamples(tail);
				}
			} while (amount == chunkLength);
		} finally {
			// Runs even on failure, so the effect cannot be reused after process returns.
			effect.stopProcessing();
			effect.unload();
		}
	}
	
	
	/**
	 * Processes a full array of samples returning the modified data
	 * @param audio The audio samples of the mono stream
	 * @param sampleRate The sample rate of the stream
	 * @param effect The effect to process the data
	 * @return The modified data
	 */
	public float[] process(final float[] audio, float sampleRate,
			ISingleChanPullEffect effect) {
		this.sampleRate = sampleRate;
		ISingleChanAudioSource source = new ISingleChanAudioSource() {
			private final int length = audio.length; 
			private int offset = 0;
			@Override
			public int readSamples(float[] target) {
				int requested = target.length;
				// Returns 0, never a negative count, once the array is exhausted.
				int amount = Math.min(requested, length - offset);
				if (amount > 0) {
					System.arraycopy(audio, offset, target, 0, amount);
					offset += amount;
				}
				return amount;
			}
			@Override
			public AudioFormat getAudioFormat() {
				// Reported as 24-bit signed little-endian mono, matching getQuantization.
				return new AudioFormat(sampleRate, 24, 1, true, false);
			}
		};
		final List<float[]> outputs = new ArrayList<float[]>();
		ISingleChanAudioSink sink = new ISingleChanAudioSink() {
			@Override
			public void writeSamples(float[] samples) {
				// Copied because process reuses its buffer for the next chunk.
				float[] copy = new float[samples.length];
				System.arraycopy(samples, 0, copy, 0, samples.length);
				outputs.add(copy);
			}
		};
		process(source, effect, sink);
		// Concatenates the chunks in order. Example: 5000 input samples with chunkLength 2048 give
		// 2048 + 2048 + 904 samples.
		int length = 0;
		for (float[] chunk: outputs) {
			length += chunk.length;
		}
		float[] output = new float[length];
		int offset = 0;
		for (float[] chunk: outputs) {
			int chunkLength = chunk.length;
			System.arraycopy(chunk, 0, output, offset, chunkLength);
			offset += chunkLength;
		}
		return output;
	}
	
	
	/**
	 * Streams processing to a filter source in a read pulled manner
	 * @param source The audio source to filter from. This source will then
	 * be processed by the plugin when doing reads from the filter.
	 * @param plugin The plugin to use for processing. It is stopped and
	 * unloaded when the filter is closed or reaches the end of the stream
	 * @return The filter based of the specified data source.
	 * Closing it will also release the plugin
	 */
	public ISingleChanAudioSource filter(ISingleChanAudioSource source,
			ISingleChanPullEffect plugin) {
		sampleRate = source.getAudioFormat().getSampleRate();
		// Unlike process, the plugin stays started until the returned filter is closed or reaches
		// the end of the stream.
		plugin.startProcessing(this);
		return new FilterSource(source, plugin);
	}

	
	
	/**
	 * Source pulling its samples through the effect, buffering one chunk
	 * of processed data at a time
	 */
	class FilterSource implements ISingleChanAudioSource, Closeable {
		
		private final ISingleChanAudioSource source;
		private final ISingleChanPullEffect effect;
		private final int chunkLength = MonoStreamProcessor.this.chunkLength;
		private final float[] buffer = new float[chunkLength];
		
		private int available = 0;
		/**
		 * Starting at chunkLength forces the first read to pull a chunk from the effect.
		 */
		private int index = chunkLength;

		private boolean disposed = false; 
		
		private FilterSource(ISingleChanAudioSource source,
				ISingleChanPullEffect effect) {
			this.source = source;
			this.effect = effect;
		}
		
		@Override
		public int readSamples(float[] target) {
			int remaining = target.length;
			int result = 0;
			while (remaining > 0) {
				// The buffered chunk is consumed, so the next one is pulled through the effect.
				if (index >= chunkLength) {
					available = effect.process(source, buffer);
					index = 0;
				}
				int amount = Math.min(remaining, available - index);
				if (amount > 0) {
					System.arraycopy(buffer, index, target, result, amount);
					index += amount;
					result += amount;
					remaining -= amount;
				}
				// A short chunk that is fully consumed is the end of the stream. After close,
				// index stays at least available and below chunkLength, so later reads return 0
				// without touching the effect.
				if (index >= available && available < chunkLength) {
					close();
					break;
				}
			}
			return result;
		}
		
		@Override
		public AudioFormat getAudioFormat() {
			return source.getAudioFormat();
		}
		
		@Override
		public void close() {
			// The flag makes close idempotent across explicit close, end of stream and
			// finalization.
			if (!disposed) {
				effect.stopProcessing();
				effect.unload();
				disposed = true;
			}
		}
		
		@Override
		protected void finalize() throws Throwable {
			// Releases the plugin if the caller never closed the filter; when this runs is up to
			// the garbage collector.
			close();
		}
		
	}
	
	
	// IProcessingInfo
	
	/** @see IProcessingInfo#getNumberOfChannels() */
	public int getNumberOfChannels() {
		return 1;
	}
	
	/** @see IProcessingInfo#getSampleRate() */
	public float getSampleRate() {
		return sampleRate;
	}
	
	/** @see IProcessingInfo#getQuantization() */
	public int getQuantization() {
		// We accept all data in 24 bits for the moment
		return 24;
	}
	
	/** @see IProcessingInfo#getMaxChunkLength(int) */
	public int getMaxChunkLength(int pluginOptimalChunkLength) {
		// Ignores the plugin's optimum; the maximum is always the current chunk length.
		return chunkLength;
	}

	/** @see IProcessingInfo#getHostPreferredChunkLength() */
	public int getHostPreferredChunkLength() {
		return PREFERRED_CHUNK_LENGTH;
	}

	/** @see IProcessingInfo#negociateFixedChunkLength(int) */
	public int negociateFixedChunkLength(int pluginOptimalChunkLength) {
		// Example: 512 is accepted, while 32 or 32768 fall back to 2048.
		if (pluginOptimalChunkLength >= MIN_CHUNK_LENGTH 
				&& pluginOptimalChunkLength <= MAX_CHUNK_LENGTH) {
			chunkLength = pluginOptimalChunkLength;
		} else {
			chunkLength = PREFERRED_CHUNK_LENGTH;
		}
		return chunkLength;
	}

	/** @see IProcessingInfo#getLength() */
	public long getLength() {
		return length;
	}

}
