/*
 * Delays a stream of floats by delay samples, handled in blocks indexed by a clock. Block c is
 * written starting at sample c * blockSize + delay and read starting at c * blockSize, so each
 * output sample equals the input from delay samples earlier. The single-value push and pop do the
 * same with blocks of one.
 */
package ch.tachyon.sonics.effect.utils;

import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;

import org.welrano.common.utils.Out;

public class ConcurrentDelayBuffer
{
	private final int delay;
	private final int capacity;
	private final int blockSize;
	private final float[] buffer;

	public ConcurrentDelayBuffer(int delay, int capacity, int blockSize)
	{
		this.delay = delay;
		this.capacity = capacity;
		this.blockSize = blockSize;
		this.buffer = new float[capacity];
	}

	public ConcurrentDelayBuffer(int delay, int blockSize, IMtContext mtContext)
	{
		// Room for the delay plus blockSize samples for each block of skew that the context allows
		// between threads.
		this(	delay, delay + blockSize * mtContext.getSerialRunningMaxSkew(),
				blockSize);
	}

	public void push(float[] input, long clock)
	{
		if (input.length != blockSize)
			throw new IllegalArgumentException();
		// Example: with delay 3, blockSize 4 and capacity 11, block 0 fills slots 3 to 6, and pop
		// at clock 1 reads slots 4 to 7.
		int index = (int) (((clock * blockSize) + delay) % capacity);
		for (int i = 0; i < input.length; i++)
		{
			this.buffer[index] = input[i];
			index = (index + 1) % capacity;
		}
	}

	public void pop(@Out float[] output, long clock)
	{
		if (output.length != blockSize)
			throw new IllegalArgumentException();
		int index = (int) ((clock * blockSize) % capacity);
		for (int i = 0; i < output.length; i++)
		{
			output[i] = this.buffer[index];
			index = (index + 1) % capacity;
		}
	}

	public void push(float value, long clock)
	{
		if (blockSize != 1)
			throw new IllegalArgumentException();

		int index = (int) ((clock + delay) % capacity);

		this.buffer[index] = value;
	}

	public float pop(long clock)
	{
		int index = (int) ((clock) % capacity);

		return this.buffer[index];
	}

	public int getDelay()
	{
		return delay;
	}

	public int getCapacity()
	{
		return capacity;
	}

	public int getBlockSize()
	{
		return blockSize;
	}
}
