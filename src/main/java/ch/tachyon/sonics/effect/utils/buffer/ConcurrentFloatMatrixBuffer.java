/*
 * Keeps a ring of capacity frames, each holding a float per bin and a complex spectrum, stored and
 * read by the caller's clock. push copies both into slot clock mod capacity. getValue and the pop
 * methods read the slot offset frames away and copy into the caller's arrays.
 */
package ch.tachyon.sonics.effect.utils.buffer;

import org.welrano.common.math.Cmplx;
import org.welrano.common.utils.Out;

public class ConcurrentFloatMatrixBuffer {

	private final int    nbBins;
	private final int    capacity;
	private final float[][]  history;
	private final Cmplx[][]  spectrums;
	
	public ConcurrentFloatMatrixBuffer(int nbBins, int capacity) {
		this.nbBins = nbBins;
		this.capacity = capacity;
		history   = new float[capacity][nbBins];
		spectrums = Cmplx.newArray(capacity, nbBins);
	}
	
	public int getNbBins() {
		return nbBins;
	}
	
	public int getCapacity() {
		return capacity;
	}
	
	public void push(float[] data, Cmplx[] spectrum, long clock) {
		int index = (int)(clock % capacity);
		for (int i = 0; i < nbBins; i++) {
			spectrums[index][i].set(spectrum[i]);
			history[index][i] = data[i];
		}
	}
	
	public float getValue(int bin, int offset, long clock) {
		if (bin < 0 || bin >= nbBins) {
			return 0f;
		}
		
		int index = (int)(clock % capacity); 
	 
		// Adding capacity lets negative offsets down to -capacity wrap; e.g. capacity 8, clock 10,
		// offset -3 reads slot 7, the frame pushed at clock 7.
		int pos = (index + offset + capacity) % capacity;
		return history[pos][bin];
	}
	
	public void pop(int offset, @Out Cmplx[] spectrum, long clock) {
		int index = (int)((clock + offset + capacity) % capacity);
		for (int i = 0; i < nbBins; i++) {
			spectrum[i].set(spectrums[index][i]);
		}
	}
	
	public void pop(int offset, @Out Cmplx[] spectrum, @Out float[] data, long clock) {
		int index = (int)((clock + offset + capacity) % capacity);
		for (int i = 0; i < nbBins; i++) {
			spectrum[i].set(spectrums[index][i]);
			data[i] = history[index][i];
		}
	}
}
