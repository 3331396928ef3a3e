/*
 * Runs each pushed value through numSections equal-size moving averages in turn, so the output is
 * a repeated box filter, a common approximation of a Gaussian.
 */
package org.welrano.common.dsp;

public class GaussianFilter implements IMovingFilter
{
	private final int numSections;
	private final AverageBuffer[] avgBuffers;
	
	public GaussianFilter(int size, int numSections)
	{
		this.numSections = numSections;
		avgBuffers = new AverageBuffer[numSections];
		for (int i = 0; i < numSections; i++)
			avgBuffers[i] = new AverageBuffer(size);
	}

	@Override
	public void push(float value)
	{
		for (AverageBuffer ab : avgBuffers)
		{
			ab.push(value);
			// The next stage receives this stage's new average, not the raw sample.
			value = ab.getFiltered();
		}
	}

	@Override
	public float getFiltered()
	{
		return avgBuffers[numSections - 1].getFiltered();
	}	
}
