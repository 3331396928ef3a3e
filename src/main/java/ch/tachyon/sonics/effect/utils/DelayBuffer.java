/*
 * A single-threaded fixed delay line: each push stores a value and returns the one pushed size
 * calls earlier, with zeros at the start. The pushArray variants run push over ranges of arrays,
 * and setSize resizes the line while keeping pending outputs in order.
 */
package ch.tachyon.sonics.effect.utils;

public class DelayBuffer
{
	private int size;
	private float[] values;
	private int index;

	public DelayBuffer(int delay)
	{
		size = delay;
		values = new float[delay];
		index = 0;
	}

	public float push(float value)
	{
		// A zero delay passes values straight through.
		if (size == 0)
			return value;

		float old = values[index];
		values[index] = value;
		index = (index + 1) % size;

		return old;
	}

	public float peek()
	{
		return values[index];
	}

	public void pushArray(float[] values)
	{
		// In-place use works because push reads the old value before overwriting its slot.
		for (int i = 0; i < values.length; i++)
			values[i] = push(values[i]);
	}

	public void pushArray(float[] input, float[] output)
	{
		for (int i = 0; i < input.length; i++)
			output[i] = push(input[i]);
	}

	public void pushArray(float[] input, float[] output, int offset, int length)
	{
		for (int i = offset; i < offset + length; i++)
			output[i] = push(input[i]);
	}

	public void pushArray(float[] input, int inputOffset, float[] output)
	{
		for (int i = 0; i < output.length; i++)
			output[i] = push(input[i + inputOffset]);
	}

	public void pushArray(	float[] input, float[] output, int inputOffset,
			int outputOffset, int length)
	{
		for (int i = 0; i < length; i++)
		{
			output[i + outputOffset] = push(input[i + inputOffset]);
		}
	}

	public void pushArrayAdd(	float[] input, float[] output, int inputOffset,
			int outputOffset, int length)
	{
		for (int i = 0; i < length; i++)
		{
			// Adds the delayed value into output instead of replacing it.
			output[i + outputOffset] += push(input[i + inputOffset]);
		}
	}

	public float getPast(int time)
	{
		if (time <= 0)
			throw new IllegalArgumentException("Time must be positive");
		if (time > size)
			throw new IllegalArgumentException("Time is greater than my size");
		// Time 1 is the latest push and time size the oldest; with size 4 and index 1, time 1
		// gives slot 0.
		int index = (this.index + size - time) % size;
		return values[index];
	}

	public int getSize()
	{
		return size;
	}

	public void setSize(int size)
	{
		if (size == this.size)
			return;
		float[] old = values;
		this.size = size;
		this.values = new float[size];

		// The oldest min values are copied, right-aligned. Growing from 4 to 8 puts four zeros
		// ahead of the old contents, which adds silence, while shrinking drops the newest values.
		final int min = size < old.length ? size : old.length;
		final int offset = size - min;
		for (int i = 0; i < min; i++)
			this.values[i + offset] = old[(index + i) % old.length];
		this.index = 0;
	}
}
