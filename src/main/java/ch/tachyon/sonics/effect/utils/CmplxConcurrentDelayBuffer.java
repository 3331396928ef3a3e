/*
 * Delays complex spectrum frames by delay clock ticks. push at clock c fills slot (c + delay) mod
 * capacity and pop at clock c returns slot c mod capacity, so pop(c) sees what push(c - delay)
 * stored.
 */
package ch.tachyon.sonics.effect.utils;

import org.welrano.common.math.Cmplx;

public class CmplxConcurrentDelayBuffer
{
	private final int delay;
	private final int capacity;

	private final int nbBins;
	private final Cmplx[][] buffer;

	public CmplxConcurrentDelayBuffer(int delay, int capacity, int nbBins)
	{
		this.delay = delay;
		this.capacity = capacity;
		this.nbBins = nbBins;

		buffer = Cmplx.newArray(capacity, nbBins);
	}

	public void push(Cmplx[] values, long clock)
	{
		int index = (int) ((clock + delay) % capacity);
		Cmplx[] frame = buffer[index];
		for (int i = 0; i < nbBins; i++)
			frame[i].set(values[i]);
	}

	public Cmplx[] pop(long clock)
	{
		int index = (int) (clock % capacity);
		// Returns the stored array itself, which a later push into the same slot overwrites.
		return buffer[index];
	}

	public int getDelay()
	{
		return delay;
	}

	public int getCapacity()
	{
		return capacity;
	}
}
