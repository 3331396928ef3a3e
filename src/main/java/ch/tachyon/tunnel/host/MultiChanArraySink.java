/*
 * Collects multi-channel chunks in write order and joins them into one array per channel on
 * demand.
 */
package ch.tachyon.tunnel.host;

import ch.tachyon.tunnel.common.IMultiChanAudioSink;

import java.util.ArrayList;
import java.util.List;

/**
 * A sink accepting chunks of data into a simple array in memory
 */
public class MultiChanArraySink implements IMultiChanAudioSink {

	private final List<float[][]> data = new ArrayList<float[][]>();
	private int nbChannels;
	private int length;
	
	@Override
	public void writeSamples(float[][] samples) {
		// The first write fixes the channel count, and later writes must match it.
		if (nbChannels == 0) {
			nbChannels = samples.length;
		} else if (nbChannels != samples.length) {
			throw new IllegalArgumentException(
					"The written samples do not have the same number of channels");
		}
		int nbFrames = 0;
		for (int chan = 0; chan < nbChannels; chan++) {
			if (chan == 0) { nbFrames = samples[0].length; }
			else if (nbFrames != samples[chan].length) {
				throw new IllegalArgumentException(
						"The array does not have the same number of samples in all channels");
			}
		}
		// The caller's array is kept, not copied, so changing it later changes toArray's result.
		data.add(samples);
		length += samples[0].length;
	}
	
	public float[][] toArray() {
		// With no samples written, the result has one empty channel, whatever the channel count.
		if (length == 0) return new float[1][0]; 
		float[][] result = new float[nbChannels][length];
		int offset = 0;
		for (float[][] block: data) {
			for (int chan = 0; chan < nbChannels; chan++) {
				System.arraycopy(block[chan], 0, 
						result[chan], offset, block[chan].length);
			}
			// Chunks of 3 and 2 frames land at offsets 0 and 3 in each channel.
			offset += block[0].length;
		}
		return result;
	}
	

}
