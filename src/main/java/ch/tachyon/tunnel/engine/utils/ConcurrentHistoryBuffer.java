/*
 * Records samples in a ring positioned by the caller's sample clock instead of a stored index, so
 * writes and reads for different clocks share no position state. Reads start pastOffset samples
 * back from the clock's slot.
 */
package ch.tachyon.tunnel.engine.utils;

public class ConcurrentHistoryBuffer {

	private final int      size;
	private final float[]  data;

	public ConcurrentHistoryBuffer(int size, int capacity) {
		this.size = size;
		data      = new float[capacity];
	}
	
	public void write(float[] input, long clock) {
		write(input, input.length, clock);
	}
	
	public void write(float[] input, int length, long clock) {
		int index = (int)(clock % data.length);
		for (int i = 0; i < length; i++) {
			data[index] = input[i];
			index = (index + 1) % data.length;
		}
	}
	
	public void write(float value, long clock) {
		int index = (int)(clock % data.length);
		data[index] = value;
	}
	
	/**
	 * @param pastOffset in sample
	 */
	public void read(int pastOffset, float[] output, long clock) {
		read(pastOffset, output, output.length, clock);
	}
	
	/**
	 * @param pastOffset in sample
	 */
	public void read(int pastOffset, float[] output, int amount, long clock) {
		if (pastOffset < -size) {
			throw new IllegalArgumentException();
		}
		
		int index = (int)(clock % data.length);
		
		// e.g. capacity 16, clock 20, pastOffset -4, amount 4: index 4 and start slot 0, giving
		// the samples written at clocks 16 to 19. The size check bounds how far back this read
		// reaches, while the single-value read has no such bound.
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
	public float read(int pastOffset, long clock) {
		int index = (int)(clock % data.length);
		int offset = (((index + data.length) + (pastOffset)) % data.length);
		if (offset < 0) {
			throw new IllegalArgumentException("Read past capacity");
		}
		return data[offset];
	}
	
}
