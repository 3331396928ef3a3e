/*
 * Implements every AudioFileListener callback as a no-op, so a subclass overrides only the events
 * it cares about.
 */
package ch.tachyon.sonics.data.audio;

public class AudioFileAdapter implements AudioFileListener {

	public void channelAdded(AudioFile audio, AudioChannel channel) {
		// Do nothing
	}

	public void channelRemoved(AudioFile audio, AudioChannel channel) {
		// Do nothing
	}
	
	public void channelExchanged(AudioFile audio, AudioChannel sourceChannel, AudioChannel destinationChannel) {
		// Do nothing
	}

	public void fileSaved(AudioFile audio) {
		// Do nothing
	}
}
