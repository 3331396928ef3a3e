/*
 * Stores a clock-indexed ring of frames, each a float row with its complex spectrum, which push
 * fills at slot clock mod capacity. Readers pass a clock and an offset, usually zero or negative,
 * to reach earlier frames without a shared read position.
 */
package ch.tachyon.sonics.effect.utils;

import org.welrano.common.math.Cmplx;
import org.welrano.common.utils.Out;

public class ConcurrentFloatMatrixBuffer
{
	private final int nbBins;
	private final int capacity;
	private final float[][] history;
	private final Cmplx[][] spectrums;

	public ConcurrentFloatMatrixBuffer(int nbBins, int capacity)
	{
		this.nbBins = nbBins;
		this.capacity = capacity;
		this.history = new float[capacity][nbBins];
		this.spectrums = Cmplx.newArray(capacity, nbBins);
	}

	public int getNbBins()
	{
		return nbBins;
	}

	public int getCapacity()
	{
		return capacity;
	}

	public void push(float[] data, Cmplx[] spectrum, long clock)
	{
		int index = (int) (clock % capacity);
		for (int i = 0; i < nbBins; i++)
		{
			spectrums[index][i].set(spectrum[i]);
			history[index][i] = data[i];
		}
	}

	public float getValue(int bin, int offset, long clock)
	{
		// Bins outside the frame read as 0, so lookups at the edges need no bounds checks.
		if (bin < 0 || bin >= nbBins)
			return 0;
		// Adding capacity keeps the index non-negative for offsets down to -capacity; clock 2,
		// offset -3 and capacity 8 give slot 7.
		int index = (int) ((clock + offset + capacity) % capacity);
		return history[index][bin];
	}

	public void pop(int offset, @Out Cmplx[] spectrum, long clock)
	{
		int index = (int) ((clock + offset + capacity) % capacity);
		for (int i = 0; i < nbBins; i++)
			spectrum[i].set(spectrums[index][i]);
	}

	public void pop(int offset, @Out Cmplx[] spectrum, @Out float[] data,
			long clock)
	{
		int index = (int) ((clock + offset + capacity) % capacity);
		for (int i = 0; i < nbBins; i++)
		{
			spectrum[i].set(spectrums[index][i]);
			data[i] = history[index][i];
		}
	}
}
