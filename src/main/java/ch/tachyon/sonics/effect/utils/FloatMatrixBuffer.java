/*
 * A single-threaded ring of frames, each a float row with its complex spectrum. push writes the
 * slot at the current position without moving it, and pop reads relative to that slot and then
 * advances. Each frame therefore needs one push followed by one pop.
 */
package ch.tachyon.sonics.effect.utils;

import org.welrano.common.math.Cmplx;
import org.welrano.common.utils.Out;

public class FloatMatrixBuffer
{
	private final int nbBins;
	private final int size;

	private final float[][] history;
	private final Cmplx[][] spectrums;
	private int index;

	public FloatMatrixBuffer(int nbBins, int size)
	{
		this.nbBins = nbBins;
		this.size = size;

		this.history = new float[size][nbBins];
		this.spectrums = Cmplx.newArray(size, nbBins);
	}

	public int getNbBins()
	{
		return nbBins;
	}

	public int getSize()
	{
		return size;
	}

	public void push(float[] data, Cmplx[] spectrum)
	{
		for (int i = 0; i < nbBins; i++)
		{
			spectrums[index][i].set(spectrum[i]);
			history[index][i] = data[i];
		}
	}

	public float getValue(int bin, int offset)
	{
		if (bin < 0 || bin >= nbBins)
			return 0;
		// Negative offsets reach older frames: size 5, index 3 and offset -2 give slot 1.
		int pos = (index + offset + size) % size;
		return history[pos][bin];
	}

	public void pop(int offset, @Out Cmplx[] spectrum)
	{
		int pos = (index + offset + size) % size;
		for (int i = 0; i < nbBins; i++)
			spectrum[i].set(spectrums[pos][i]);

		index = (index + 1) % size;
	}

	public void pop(int offset, @Out Cmplx[] spectrum, @Out float[] data)
	{
		int pos = (index + offset + size) % size;
		for (int i = 0; i < nbBins; i++)
		{
			spectrum[i].set(spectrums[pos][i]);
			data[i] = history[pos][i];
		}
		index = (index + 1) % size;
	}
}
