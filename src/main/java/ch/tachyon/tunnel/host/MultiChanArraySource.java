/*
 * Serves an in-memory float[channel][frame] array as a source, copying successive frames into each
 * read's target.
 */
package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.common.IMultiChanAudioSource;

import javax.sound.sampled.AudioFormat;

/**
 * Provides an audio source from a buffered array in memory
 */
public class MultiChanArraySource implements IMultiChanAudioSource {
	
	private final float[][] array;
	private final AudioFormat format;
	private int offset;
	
	public MultiChanArraySource(float[][] array, float sampleRate) {
		this(array, sampleRate, 24);
	}
	
	public MultiChanArraySource(float[][] array, float sampleRate, int precision) {
		this.array = array;
		// Signed, little-endian format whose channel count is the number of rows in the array.
		format = new AudioFormat(sampleRate, precision, array.length, true, false);
		int nbFrames = 0;
		for (int chan = 0; chan < array.length; chan++) {
			if (chan == 0) { nbFrames = array[0].length; }
			else if (nbFrames != array[chan].length) {
				throw new IllegalArgumentException(
						"The number of samples must be the same in all channels");
			}
		}
	}

	@Override
	public AudioFormat getAudioFormat() {
		return format;
	}

	@Override
	public int readSamples(float[][] target) {
		// Limited by frames left and target size: 1000 frames read 256 at a time gives 256, 256,
		// 256, 232, then 0.
		int amount = Math.min(array[0].length - offset, target[0].length);
		if (amount == 0) return 0;
		for (int chan = 0; chan < array.length; chan++) {
			System.arraycopy(array[chan], offset, target[chan], 0, amount);
		}
		offset += amount;
		return amount;
	}

}
