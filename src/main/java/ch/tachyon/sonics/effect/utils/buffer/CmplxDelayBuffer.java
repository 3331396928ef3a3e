/*
 * Delays frames of complex bins by a count of push calls, using a ring of delay + 1 frames.
 */
package ch.tachyon.sonics.effect.utils.buffer;

import org.welrano.common.math.Cmplx;

public class CmplxDelayBuffer {
	
	private final int	   delay;
	private final int      nbBins;
	private final Cmplx[][] buffer;
	
	private int      index;
	
	public CmplxDelayBuffer(int delay, int nbBins) {
		this.delay    = delay;
		this.nbBins   = nbBins;
		buffer   = Cmplx.newArray(delay + 1, nbBins); 
	}
	
	public Cmplx[] push(Cmplx[] values) {
		for (int i = 0; i < nbBins; i++) {
			buffer[index][i].set(values[i]);
		}
		// The slot after the write holds the frame pushed delay calls ago; with delay 2 the third
		// push returns the first one's stored array, which later pushes overwrite.
		index = (index + 1) % buffer.length;
		
		return buffer[index];
	}
	
	public int getDelay() {
		return delay;
	}

	public int getNbBins() {
		return nbBins;
	}
	
	
	
}
