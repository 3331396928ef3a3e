package ch.tachyon.sonics.effect.utils.buffer;

import org.welrano.common.utils.InOut;

public class DelayArrayBuffer {
	private final int      delay;
	private final int      arrSize;
	private final float[][]  values;
	private int      index;
	
	
	public DelayArrayBuffer(int delay, int arrSize) {
		// The field holds the slot count, delay + 1, not the delay itself.
		this.delay      = delay+1;
		this.arrSize    = arrSize;
		values          = new float[delay+1][arrSize];
	}
	
	/**
	 * Past array is returned in the input array
	 * @param arr
	 */
	public void push(@InOut float[] arr) {
		if (delay == 0) {
			// delay of zero is a wire... Leave as is...
			return;
		}
		System.arraycopy(arr, 0, values[index], 0, arrSize);
		
		// After storing, the next slot holds the array pushed delay calls ago; it is copied back
		// into arr. With delay 1, each push returns the previous one.
		index = (index + 1) % delay;
		
		System.arraycopy(values[index], 0, arr, 0, arrSize);
	}
}
