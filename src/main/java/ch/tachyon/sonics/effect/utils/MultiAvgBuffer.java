/*
 * Chains count AverageBuffer stages, each fed the previous stage's average, to smooth a signal
 * more strongly than a single stage. getLatency adds up the delay of every stage, and main prints
 * the response to a single impulse as a text plot.
 */
package ch.tachyon.sonics.effect.utils;

import org.welrano.common.dsp.AverageBuffer;

public class MultiAvgBuffer
{
	private final AverageBuffer[] buffers;
	private final int size;

	public MultiAvgBuffer(int count, int size)
	{
		if (count < 1 || size < 1)
			throw new IllegalArgumentException();
		this.size = size;
		this.buffers = new AverageBuffer[count];
		for (int i = 0; i < count; i++)
			this.buffers[i] = new AverageBuffer(size);
	}

	public float push(float value)
	{
		for (int i = 0; i < buffers.length; i++)
		{
			buffers[i].push(value);
			value = buffers[i].getAverage();
		}
		return value;
	}

	public float getValue()
	{
		return buffers[buffers.length - 1].getAverage();
	}

	public int getSize()
	{
		return size;
	}

	public int getCount()
	{
		return buffers.length;
	}

	public float getLatency()
	{
		// Each stage of size N delays by (N - 1) / 2 samples, so four stages of 33 give 64.
		float oneLatency = (size - 1f) / 2f;
		return oneLatency * buffers.length;
	}

	public static void main(String[] args)
	{
		final float[] values = new float[128];
		values[8] = 6400;
		MultiAvgBuffer buffer = new MultiAvgBuffer(4, 33);
		for (int i = 0; i < values.length; i++)
		{
			values[i] = buffer.push(values[i]);
			// Rounds each output to a count of leading spaces for the plot.
			int k = (int) (values[i] + 0.5f);
			for (int j = 0; j < k; j++)
				System.out.print(" ");
			System.out.println("0");
		}
	}
}
