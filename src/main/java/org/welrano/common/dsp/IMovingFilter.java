package org.welrano.common.dsp;

/**
 * Interface for a generic moving filter
 */
public interface IMovingFilter
{
	/**
	 * Add a new value to the filter
	 * 
	 * @param value the value to push
	 */
	public void push(float value);
	
	/**
	 * Get the filtered value
	 * 
	 * @return the filtered value
	 */
	public float getFiltered();

}
