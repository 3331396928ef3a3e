/*
 * Records the latest capacity samples in a ring; write appends and advances index, and reads count
 * negative offsets back from the next write slot.
 */
package ch.tachyon.sonics.effect.utils.buffer;

public class HistoryBuffer {

	private final float[]  data;
	private int      index;
	
	public HistoryBuffer(int capacity) {
		data = new float[capacity];
	}
	
	
	public void write(float[] input) {
		for (int i = 0; i < input.length; i++) {
			data[index] = input[i];
			index = (index + 1) % data.length;
		}
	}
	
	public void write(float value) {
		data[index] = value;
		index = (index + 1) % data.length;
	}
	
	/**
	 * @param pastOffset in sample
	 */
	public void read(int pastOffset, float[] output) {
		read(pastOffset, output, output.length);
	}
	
	/**
	 * @param pastOffset in sample
	 */
	public void read(int pastOffset, float[] output, int amount) {
		if (pastOffset > -amount) throw new IllegalArgumentException();
		// e.g. capacity 8 after 3 writes, pastOffset -2 and amount 2 start at slot 1 and copy the
		// last two samples. The check above keeps the span from reaching past the newest sample.
		int offset = (((index + data.length) + (pastOffset)) % data.length);
		if (offset < 0) {
			throw new IllegalArgumentException("Read past capacity");
		}
		for (int i = 0; i < amount; i++) {
			output[i] = data[(i + offset) % data.length];
		}
	}
	
	/**
	 * @param pastOffset in sample
	 */
	public float read(int pastOffset) {
		int offset = (((index + data.length) + (pastOffset)) % data.length);
		if (offset < 0) {
			throw new IllegalArgumentException("Read past capacity");
		}
		return data[offset];
	}
	
}
