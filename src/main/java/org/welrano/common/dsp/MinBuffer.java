package org.welrano.common.dsp;

import java.util.Arrays;

/**
 * A buffer to contain value for doing a running min
 */
public class MinBuffer
{
	private final float[] values;
	private int index;
	private float min;
	
	/**
	 * Create a new MinBuffer
	 * 
	 * @param size the size of the buffer
	 * @param initValues the initial values for the buffer
	 */
	public MinBuffer(int size, float initValues)
	{
		values = new float[size];
		index = 0;
		Arrays.fill(values, initValues);
		min = initValues;
	}
	
	/**
	 * Push a new value in the buffer
	 * 
	 * @param value the value to push
	 */
	public void push(float value)
	{
		float old = values[index];
		values[index] = value;
		
		++index;
		if (index >= values.length)
			index = 0;
		
		// A rescan is needed only when the evicted value was the min. If the next slot also holds
		// min, the min is still present.
		if (value < min)
			min = value;
		else if (old == min && values[index] != min)
			min = recalc();
	}
	
	private float recalc()
	{
		float result = Float.POSITIVE_INFINITY;
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] < result)
				result = values[i];
		}
		return result;
	}
	
	/**
	 * Get the min value of the buffer
	 * 
	 * @return the min value
	 */
	public float getMin() { return min; }
}
