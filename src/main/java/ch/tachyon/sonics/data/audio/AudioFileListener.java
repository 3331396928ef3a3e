/*
 * Receives notifications when channels of an AudioFile are added, removed or exchanged, and when
 * the file is saved.
 */
package ch.tachyon.sonics.data.audio;

public interface AudioFileListener {

	public void channelAdded(AudioFile audio, AudioChannel channel);
	
	public void channelRemoved(AudioFile audio, AudioChannel channel);
	
	public void channelExchanged(AudioFile audio, AudioChannel sourceChannel, AudioChannel destinationChannel);

	public void fileSaved(AudioFile audio);
}
