package org.welrano.common.dsp;

import java.util.Arrays;

/**
 * A buffer store some points for doing a running-average
 */
public class AverageBuffer implements IMovingFilter
{
	private int size;
	private float[] values;
	private int index;
	private float sum = 0;
	
	/**
	 * Create a new AverageBuffer filled with zeros
	 * 
	 * @param size the number of point to keep in the buffer
	 */
	public AverageBuffer(int size)
	{
		this.size = size;
		values = new float[size];
		index = 0;
	}
	
	/**
	 * Push a new value in the buffer
	 * 
	 * @param value the value to push
	 */
	public void push(double value)
	{
		push((float)value);
	}
	
	/**
	 * Push a new value in the buffer
	 * 
	 * @param value the value to push
	 */
	public void push(float value)
	{
		// The sum is kept incrementally, so the value being overwritten must be subtracted before
		// it is replaced.
		sum -= values[index];
		values[index] = value;
		sum += value;
		
		// After the wrap, index always points at the oldest value, which the next push replaces.
		index = (index + 1) % size;
	}
			
	/**
	 * Get the average value of the buffer
	 * 
	 * @return the average value
	 */
	public float getAverage() 
	{ 
		// Divides by the full size, so the zeros from the constructor pull the average down until
		// size values have been pushed.
		return sum / (float)size;
	}
	
	/* (non-Javadoc)
	 * @see org.welrano.common.dsp.IMovingFilter#getFiltered()
	 */
	public float getFiltered() 
	{
		return getAverage();
	}
	
	public int getSize()
	{
		return size;
	}
	
	public float getLatency()
	{
		// Delay of a centred moving average, e.g. size 5 gives 2 samples.
		return (size - 1f) / 2f;
	}
	
	public void setSize(int size)
	{
		if (size == this.size)
			return;
		
		float[] old = values;
		float average = getAverage();
		this.size = size;
		values = new float[size];
		
		int min = size < old.length ? size : old.length;
		int offset = size - min;
		
		// Copies old values in age order, starting from the oldest at index. When growing, the
		// front is padded with the previous average.
		for (int i = 0; i < min; i++)
			values[i + offset] = old[(index + i) % old.length];
		for (int i = 0; i < offset; i++)
			values[i] = average;
		
		// Recomputed from scratch because the contents were rearranged.
		sum = 0;
		for (int i = 0; i < size; i++)
			sum += values[i];
			
		index = 0;
	}
	
	public void resetTo(float value)
	{
		Arrays.fill(values, value);
		sum = value * values.length;
		index = 0;
	}
	
	public void raiseBy(float amount)
	{
		for (int i = 0; i < size; i++)
		{
			values[i] += amount;
			sum += amount;
		}
	}
}
