/*
 * Delays a float stream by size samples in a ring: each push returns the value pushed size calls
 * earlier, which is zero at first. index marks the oldest value, the next one replaced. The
 * pushArray overloads run push over ranges of arrays; the in-place one reads each element before
 * overwriting it.
 */
package ch.tachyon.sonics.effect.utils.buffer;

public class DelayBuffer {
	private int      size;
	private float[]  values;
	private int      index;
	
	public DelayBuffer(int delay) {
		this.size = delay;
		this.values = new float[delay];
		this.index  = 0;
	}
	
	public float push(float value) {
		if (size == 0) {
			return value;
		}
		
		float old = values[index];
		
		values[index] = value;
		
		index = (index + 1) % size;
		
		return old;
	}
	
	public float peek() {
		return values[index];
	}
	
	public void pushArray(float[] values) {
		for (int i = 0; i < values.length; i++) {
			values[i] = push(values[i]);
		}
	}
	
	public void pushArray(float[] input, float[] output) {
		for (int i = 0; i < input.length; i++) {
			output[i] = push(input[i]);
		}
	}
	
	public void pushArray(float[] input, float[] output, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			output[i] = push(input[i]);
		}
	}
	
	public void pushArray(float[] input, int inputOffset, float[] output) {
		for (int i = 0; i < output.length; i++) {
			output[i] = push(input[i + inputOffset]);
		}
	}
	
	public void pushArray(float[] input, float[] output, int inputOffset, int outputOffset, int length) {
		for (int i = 0; i < length; i++) {
			output[i  + outputOffset] = push(input[i + inputOffset]);
		}
	}
	
	
	public void pushArrayAdd(float[] input, float[] output, int inputOffset, int outputOffset, int length) {
		for (int i = 0; i < length; i++) {
			output[i  + outputOffset] += push(input[i + inputOffset]);
		}
	}
	
	public float getPast(int time) {
		if (time <= 0) {
			throw new IllegalArgumentException("Time must be positive");
		}
		if (time > size) {
			throw new IllegalArgumentException("Time is greater than my size");
		}
		
		// time 1 is the latest push and time size the oldest; e.g. size 4 and index 2 give slot 1
		// for time 1.
		int index = (this.index + size - time) % size;
		return values[index];
	}
	
	public int getSize() {
		return size;
	}
	
	public void setSize(int size) {
		if (size == this.size) {
			return;
		}
	    float[] old = values;
	    
		this.size = size;
		this.values = new float[size];
		// Copies min values, starting from the oldest, into the end of the new array. Growing from
		// 4 to 6 leaves two zeros ahead of the old history, and shrinking from 4 to 2 keeps the
		// two oldest values. index 0 then points at the first slot.
		int min     = size < old.length ? size : old.length;
		int offset = size - min;
		for (int i = 0; i < min; i++) {
			values[i + offset] = old[(index + i) % old.length];
		}
		index = 0; 
	}
	
}
