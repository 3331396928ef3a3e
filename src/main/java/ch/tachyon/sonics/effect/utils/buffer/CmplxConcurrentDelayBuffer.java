/*
 * Delays frames of complex bins by delay clock ticks in a ring addressed only by the caller's
 * clock. push copies into slot (clock + delay) mod capacity, and pop at the later clock returns
 * that slot's own array; e.g. delay 2, capacity 8: pushed at 5, popped at 7.
 */
package ch.tachyon.sonics.effect.utils.buffer;

import org.welrano.common.math.Cmplx;

public class CmplxConcurrentDelayBuffer {
	
	private final int	   delay;
    private final int	   capacity;
	private final int      nbBins;
	private final Cmplx[][]   buffer;
	
	public CmplxConcurrentDelayBuffer(int delay, int capacity, int nbBins) {
		this.delay    = delay;
		this.capacity = capacity;
		this.nbBins   = nbBins;
		buffer   = Cmplx.newArray(capacity, nbBins); 
	}
	
	public void push(Cmplx[] values, long clock) {
		int index = (int)((clock + delay) % capacity); 
		 Cmplx[] frame = buffer[index];
		for (int i = 0; i < nbBins; i++) {
			frame[i].set(values[i]);
		}
	}
	
	public Cmplx[] pop(long clock) {
		int index = (int) (clock % capacity);
		return buffer[index];  
	}
	
	public int getDelay() {
		return delay;
	}
	
	public int getCapacity() {
		return capacity;
	}

}
