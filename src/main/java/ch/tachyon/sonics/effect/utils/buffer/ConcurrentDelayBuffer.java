/*
 * Delays sample blocks by delay samples in a ring addressed by the caller's block clock, so the
 * calls keep no shared position. push writes a block starting at clock * blockSize + delay, and
 * pop reads blockSize samples from clock * blockSize, wrapping sample by sample. The single-sample
 * pair uses the clock directly as a sample index.
 */
package ch.tachyon.sonics.effect.utils.buffer;

import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import org.welrano.common.utils.Out;

public class ConcurrentDelayBuffer {
	
	private final int	   delay;
    private final int	   capacity;
	private final int      blockSize;
	private final float[]  buffer;
	
	public ConcurrentDelayBuffer(int delay, int capacity, int blockSize) {
		this.delay    = delay;
		this.capacity = capacity;
		this.blockSize = blockSize;
		buffer   = new float[capacity]; 
	}
	
	public ConcurrentDelayBuffer(int delay, int blockSize, IMtContext mtContext) {
		// Capacity is the delay plus blockSize times the context's max skew; e.g. delay 100,
		// blockSize 64 and skew 2 give 228.
		this(delay, delay + blockSize * mtContext.getSerialRunningMaxSkew(), blockSize);
	}	
	
	public void push(float[] input, long clock) {
		if (input.length != blockSize) {
			throw new IllegalArgumentException();
		}
		int index = (int)((clock * blockSize + delay) % capacity); 
		for (int i = 0; i < input.length; i++) {
			buffer[index] = input[i];
			index = (index + 1) % capacity;
		}
	}
	
	public void pop(@Out float[] output, long clock) {
		if (output.length != blockSize) {
			throw new IllegalArgumentException();
		}
		int index = (int)((clock *  blockSize) % capacity);
		for (int i = 0; i < output.length; i++) {
			output[i] = buffer[index];
			index = (index + 1) % capacity;
		}
	}
	
	
	public void push(float input, long clock) {
		if (blockSize != 1) {
			throw new IllegalArgumentException();
		}
		int index = (int)((clock + delay) % capacity); 
		buffer[index] = input;
	}
	
	public float pop(long clock) {
		int index = (int) (clock % capacity);
		return buffer[index];  
	}
	
	public int getDelay() {
		return delay;
	}
	
	public int getCapacity() {
		return capacity;
	}

	public int getBlockSize() {
		return blockSize;
	}
}
