package org.welrano.common.dsp;

import java.util.Arrays;

/**
 * A buffer to contain value for doing a running max
 */
public class MaxBuffer implements IMovingFilter
{
	private int size;
	private float[] values;
	private int index;
	private float max;
	
	/**
	 * Create a new MaxBuffer
	 * 
	 * @param size the size of the buffer
	 * @param initValues the initial values for the buffer
	 */
	public MaxBuffer(int size, float initValues)
	{
		this.size = size;
		values = new float[size];
		index = 0;
		Arrays.fill(values, initValues);
		max = initValues;
	}
	
	/**
	 * Push a new value in the buffer
	 * 
	 * @param value the value to push
	 */
	public void push(float value)
	{
		// Keep the evicted value to tell whether the current max is leaving the window.
		float old = values[index];
		values[index] = value;
		
		++index;
		if (index >= size)
			index = 0;
		
		// A rescan is needed only when the evicted value was the max. If the next slot also holds
		// max, the max is still present.
		if (value > max)
			max = value;
		else if (old == max && values[index] != max)
			max = recalc();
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
	
	private float recalc()
	{
		// Starting from negative infinity lets an all-negative buffer report its true max.
		float result = Float.NEGATIVE_INFINITY;
		for (int i = 0; i < values.length; i++)
		{
			if (values[i] > result)
				result = values[i];
		}
		return result;
	}

	public void raiseBy(float amount)
	{
		for (int i = 0; i < size; i++)
			values[i] += amount;
		// Raising every value by the same amount raises the max by that amount.
		max += amount;
	}
	
	/**
	 * Get the max value of the buffer
	 * 
	 * @return the max value
	 */
	public float getMax() { return max; }
	
	/**
	 * @see org.welrano.common.dsp.IMovingFilter#getFiltered()
	 */
	public float getFiltered() { return getMax(); }
	
	public int getSize() { return size; }
	
	public void setSize(int size)
	{
		if (size == this.size)
			return;
		
		float[] old = values;
		this.size = size;
		values = new float[size];
		
		int min = size < old.length ? size : old.length;
		int offset = size - min;
		
		for (int i = 0; i < min; i++)
			values[i + offset] = old[(index + i) % old.length];
		for (int i = 0; i < offset; i++)
			values[i] = max;
		
		// Growing keeps every old value and pads with the current max, so max is recalculated
		// only when shrinking.
		if (size < old.length)
			max = recalc();
		
		index = 0;
	}
	
	public void resetTo(float value)
	{
		Arrays.fill(values, value);
		max = value;
		index = 0;
	}
}
