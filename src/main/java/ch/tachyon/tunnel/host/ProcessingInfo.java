package ch.tachyon.tunnel.host;

import java.io.Serializable;

import javax.sound.sampled.AudioFormat;

/**
 * Stores information about the characteristics of an audio stream processing:
 * <ul>
 * <li>the sampling rate in Hz;</li>
 * <li>the number of channels.</li>
 * </ul>
 */
public class ProcessingInfo
		implements IProcessingInfo, Cloneable, Serializable {
	
	/** 
	 * The state not specified, so that a processing audio plugin should
	 * be able to process sound sources of any length
	 */
	public static final int LENGTH_ANY = -2;
	
	/**
	 * The state length unknown.
	 * A processing audio plugin should be able to process such sources
	 */
	public static final int LENGTH_UNKNOWN = -1;
	
	private int numberOfChannels;
	private float sampleRate;
	private int quantization;
	private long length;
	private int maxChunkLength;
	private int fixedChunkLength;
	
	/**
	 * Instantiates a new ProcessingInfo of unknown length, using the same
	 * maximum and fixed chunk length.
	 * @param numberOfChannels The number of channels in the stream
	 * @param sampleRate The sample rate in Hz
	 * @param quantization the quantization of the stream in bits
	 * @param chunkLength the maximum and fixed processing chunk length
	 */
	public ProcessingInfo(int numberOfChannels, float sampleRate, int quantization,
			int chunkLength) {
		// Unknown length, with the maximum and fixed chunk lengths both set to chunkLength.
		this(numberOfChannels, sampleRate, quantization,
				LENGTH_UNKNOWN, chunkLength, chunkLength);
	}

	/**
	 * Instantiates a new ProcessingInfo
	 * @param numberOfChannels The number of channels in the stream
	 * @param sampleRate The sample rate in Hz
	 * @param quantization the quantization of the stream in bits
	 * @param length The length of the stream in samples per channel
	 * or {@link #LENGTH_UNKNOWN} if the length is unknown
	 * @param maxChunkLength the maximum processing chunk length
	 * @param fixedChunkLength the fixed chunk length or {@link #LENGTH_ANY}
	 */
	public ProcessingInfo(int numberOfChannels, float sampleRate, 
			int quantization, long length, int maxChunkLength,
			int fixedChunkLength) {
		this.numberOfChannels = numberOfChannels;
		this.sampleRate = sampleRate;
		this.quantization = quantization;
		this.length = length;
		this.maxChunkLength = maxChunkLength;
		this.fixedChunkLength = fixedChunkLength;
	}

	
	/**
	 * Returns the number of channels of the audio file.
	 * @return the number of channels of the audio file
	 */
	public int getNumberOfChannels() {
		return numberOfChannels;
	}

	/**
	 * Sets the number of channels of the audio file.
	 * @param numberOfChannels the number of channels of the audio file
	 */
	public void setNumberOfChannels(int numberOfChannels) {
		this.numberOfChannels = numberOfChannels;
	}

	/**
	 * Returns the sampling rate used to capture the signal.
	 * @return the sampling rate used to capture the signal
	 */
	public float getSampleRate() {
		return sampleRate;
	}

	/**
	 * Sets the sampling rate used to capture the signal.
	 * @param sampleRate the sampling rate used to capture the signal
	 */
	public void setSampleRate(float sampleRate) {
		this.sampleRate = sampleRate;
	}

	/**
	 * Returns the quantization in bits of the audio file
	 * @return the quantization in bits of the audio file
	 */
	public int getQuantization() {
		return quantization;
	}

	/**
	 * Sets the quantization in bits of the audio file
	 * @param quantization the quantization in bits of the audio file
	 */
	public void setQuantization(int quantization) {
		this.quantization = quantization;
	}

	/**
	 * Returns the length of the audio file in samples per channel.
	 * @return the length of the audio file or {@link #LENGTH_UNKNOWN}
	 */
	public long getLength() {
		return length;
	}
	
	/**
	 * Sets the length of the audio file.
	 * @param length the length of the audio file in samples per channel,
	 * or {@link #LENGTH_UNKNOWN} if the length is unknown
	 */
	public void setLength(long length) {
		this.length = length;
	}

	/**
	 * Returns the maximum processing chunk size.
	 * @return the maximum processing chunk number of samples per channel
	 */
	public int getMaxChunkLength() {
		return maxChunkLength;
	}
	
	/**
	 * Returns the maximum processing chunk length intended by the host.
	 * @param pluginOptimalChunkLength The chunk length optimal for this
	 * plugin
	 * @return the maximum chunk length intended by the host
	 */
	@Override
	public int getMaxChunkLength(int pluginOptimalChunkLength) {
		// The plugin's optimum is ignored; the configured maximum is returned as is.
		return maxChunkLength;
	}

	/**
	 * @param maxChunkLength the maximum processing chunk length
	 */
	public void setMaxChunkLength(int maxChunkLength) {
		this.maxChunkLength = maxChunkLength;
	}
	
	/**
	 * @return the fixed processing chunk size, or {@link #LENGTH_ANY}
	 * to indicate an arbitrary chunk length
	 */
	public int getFixedChunkLength() {
		return fixedChunkLength;
	}
	
	public int getHostPreferredChunkLength() {
		// LENGTH_ANY (-2) is reported as -1, meaning no preference. A positive fixed length such
		// as 1024 is returned as is.
		return Math.max(LENGTH_UNKNOWN, fixedChunkLength);
	}
	
	public int negociateFixedChunkLength(int pluginOptimalChunkLength) {
		// Negotiates only while no length is fixed. Example: max 4096 and plugin optimum 1024 give
		// 1024. The result is stored, so later calls return it and ignore the plugin's value.
		if (fixedChunkLength <= LENGTH_ANY) {
			fixedChunkLength = Math.min(maxChunkLength, pluginOptimalChunkLength);
		}
		return fixedChunkLength;
	}
	
	/**
	 * @param fixedChunkLength the fixed processing chunk size, or 
	 * {@link #LENGTH_ANY} 
	 * to indicate an arbitrary chunk length
	 */
	public void setFixedChunkLength(int fixedChunkLength) {
		this.fixedChunkLength = fixedChunkLength;
	}
	
	/** Converts the processing info to an {@link AudioFormat} object */
	public static AudioFormat toAudioFormat(IProcessingInfo info) {
		// Signed little-endian, with channels and bits taken from the given info.
		return new AudioFormat(info.getSampleRate(), info.getQuantization(),
				info.getNumberOfChannels(), true, false);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// quantization is left out of both hashCode and equals, so infos differing only in
		// quantization compare equal.
		final int prime = 31;
		int result = 1;
		result = prime * result + fixedChunkLength;
		// Folds the 64-bit length into 32 bits by XOR of its two halves.
		result = prime * result + (int) (length ^ (length >>> 32));
		result = prime * result + maxChunkLength;
		result = prime * result + numberOfChannels;
		// floatToIntBits makes NaN equal to itself and separates 0.0 from -0.0, consistently with
		// equals.
		result = prime * result + Float.floatToIntBits(sampleRate);
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// getClass keeps a subclass instance from equalling a base instance.
		if (getClass() != obj.getClass()) return false;
		ProcessingInfo other = (ProcessingInfo) obj;
		if (fixedChunkLength != other.fixedChunkLength) return false;
		if (length != other.length) return false;
		if (maxChunkLength != other.maxChunkLength) return false;
		if (numberOfChannels != other.numberOfChannels) return false;
		if (Float.floatToIntBits(sampleRate) != Float
				.floatToIntBits(other.sampleRate)) return false;
		return true;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return "ProcessingInfo [numberOfChannels=" + numberOfChannels
				+ ", sampleRate=" + sampleRate + ", length=" + length
				+ ", maxChunkLength=" + maxChunkLength
				+ ", fixedChunkLength=" + fixedChunkLength + "]";
	}
	
	/** Returns a copy of this processing info */
	@Override
	public ProcessingInfo clone() {
		try {
			// All fields are primitives, so the shallow copy is independent of the original.
			return (ProcessingInfo) super.clone();
		} catch (CloneNotSupportedException ex) {
			// Unreachable because the class implements Cloneable.
			throw new InternalError(); // should never happen
		}
	}
	
}
