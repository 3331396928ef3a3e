/*
 * Exposes an AudioFile's channel data as a multi-channel source, reading in order from frame zero
 * and advancing by each amount actually read.
 */
package ch.tachyon.sonics.data.audio;

import java.io.IOException;

import org.welrano.common.audio.IMultiChannelAudioSource;

public class AudioFileSource implements IMultiChannelAudioSource {
	
	private final AudioFile file;
	private long offset = 0;

	public AudioFileSource(AudioFile file) {
		this.file = file;
	}

	public int getNbChannels() {
		return file.getNbChannels();
	}

	public int getSamples(float[][] target) throws IOException {
		int amount = file.getData().read(null, offset, target, target[0].length);
		offset += amount;
		return amount;
	}
}
