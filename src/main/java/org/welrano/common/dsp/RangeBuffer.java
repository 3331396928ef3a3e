package org.welrano.common.dsp;

/**
 * A buffer implementation for doing a running mid-range ((min + max) / 2)
 */
public class RangeBuffer implements IMovingFilter 
{
	private final MinBuffer minBuffer;
	private final MaxBuffer maxBuffer;
	
	/**
	 * Create a new RangeBuffer
	 * 
	 * @param size the size of the buffer
	 * @param initValues the initial values for the buffer
	 */
	public RangeBuffer(int size, float initValues)
	{
		minBuffer = new MinBuffer(size, initValues);
		maxBuffer = new MaxBuffer(size, initValues);
	}
	
	/**
	 * @see org.welrano.common.dsp.IMovingFilter#push(float)
	 */
	public void push(float value)
	{
		// Both buffers must see every value so their windows cover the same samples.
		minBuffer.push(value);
		maxBuffer.push(value);
	}
	
	/**
	 * @see org.welrano.common.dsp.IMovingFilter#getFiltered()
	 */
	@Override
	public float getFiltered()
	{
		// Mid-range of the window, e.g. min 2 and max 6 give 4.
		return (minBuffer.getMin() + maxBuffer.getMax()) / 2f;
	}
}
