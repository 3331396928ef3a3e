package ch.tachyon.tunnel.host;

/**
 * Stores information about the characteristics of an audio stream processing:
 * <ul>
 * <li>the sampling rate in Hz;</li>
 * <li>the number of channels.</li>
 * </ul>
 */
public interface IProcessingInfo {
	
	/** The number of audio channels */
	int getNumberOfChannels();
	
	/** The sample rate in Hz of the input audio */
	float getSampleRate();
	
	/** The quantization in bits */
	int getQuantization();
	
	/**
	 * Returns the recommended maximum chunk length for the plugin
	 * data processing.
	 * @param pluginOptimalChunkLength The optimal chunk length of the plugin
	 * @return the recommended maximum chunk length for the plugin
	 */
	int getMaxChunkLength(int pluginOptimalChunkLength);

	/**
	 * Returns the recommended chunk length for the host application.
	 * @return the recommended chunk length for the host application
	 */
	int getHostPreferredChunkLength();
	
	/**
	 * Negotiates a fixed-size block processing with the host
	 * @param pluginOptimalChunkLength the optimal chunk length of the plugin
	 * @return the fixed chunk length to use
	 */
	int negociateFixedChunkLength(int pluginOptimalChunkLength);
	
	/**
	 * Returns the length of the file, if fixed.
	 * @return the length of the file in samples or
	 * {@code LENGTH_UNKNOWN} if it's unknown
	 */
	long getLength();
	

}
