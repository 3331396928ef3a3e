/*
 * Computes a clock-indexed moving average of the last length pushed floats, readable from several
 * threads at once. push(v, c) stores v at slot c + length, and getAverage(c) sums slots c + 1 to c
 * + length, which hold the values pushed at clocks c - length + 1 to c. Each thread keeps its own
 * last clock and sum, so when its next clock is close it slides the window instead of summing it
 * again.
 */
package ch.tachyon.sonics.effect.utils;

import org.welrano.common.utils.IDisposable;

public class ConcurrentAverageBuffer implements IDisposable
{
	static class ThreadData
	{
		public long lastClock;
		public double lastSum;
	}

	private final int length;
	private final int capacity;
	private final float[] values;
	private final ThreadLocal<ThreadData> threadData;

	public ConcurrentAverageBuffer(int length, int capacity)
	{
		// The extra length + 1 slots keep the window being read from being overwritten while
		// pushes run up to capacity clocks ahead; length 4 and capacity 10 give 15 slots.
		capacity += length + 1;

		this.length = length;
		this.capacity = capacity;
		this.values = new float[capacity];

		threadData = new ThreadLocal<ThreadData>()
		{
			@Override
			protected ThreadData initialValue()
			{
				ThreadData data = new ThreadData();
				// So far in the past that the first call on each thread takes the full-sum branch.
				data.lastClock = Integer.MIN_VALUE;
				data.lastSum = 0;
				return data;
			}
		};
	}

	public void push(float value, long clock)
	{
		int curIndex = (int) ((clock + length) % capacity);

		this.values[curIndex] = value;
	}

	public float getAverage(long clock)
	{
		double sum = 0;

		ThreadData data = threadData.get();

		// When the gap is below length, each clock step removes the slot that left the window and
		// adds the one that entered.
		if (clock - data.lastClock < length)
		{
			// adjust
			int oldOutIndex = (int) ((data.lastClock + capacity) % capacity);
			int oldInIndex = (int) ((data.lastClock + length) % capacity);
			int curIndex = (int) ((clock + length) % capacity);

			sum = data.lastSum;

			// one step increase
			do
			{
				oldOutIndex = (oldOutIndex + 1) % capacity;
				sum -= values[oldOutIndex];

				oldInIndex = (oldInIndex + 1) % capacity;
				sum += values[oldInIndex];
			} while (oldInIndex != curIndex);
		}
		else
		{
			int oldIndex = (int) ((clock) % capacity);
			int curIndex = (int) ((clock + length) % capacity);

			sum = 0;

			do
			{
				oldIndex = (oldIndex + 1) % capacity;
				sum += values[oldIndex];
			} while (oldIndex != curIndex);
		}

		data.lastClock = clock;
		data.lastSum = sum;

		return (float) sum / (float) length;
	}

	public int getLength()
	{
		return length;
	}

	public int getCapacity()
	{
		return capacity;
	}

	@Override
	public void dispose()
	{
		// Clears only the calling thread's saved clock and sum.
		threadData.remove();
	}
}
