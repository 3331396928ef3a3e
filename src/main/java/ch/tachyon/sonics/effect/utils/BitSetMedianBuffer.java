/*
 * Keeps a sliding window of the last width binary frames and their complex spectra. On pop, it
 * decides each bin of the frame at the window's centre by a threshold test over a width by height
 * box of neighbouring cells. push replaces the oldest frame and updates the per-bin set counts.
 * pop turns those counts into a running sum across bins, so its cost depends on nbBins, not on the
 * window size. Calling push then pop once per frame gives output that lags the input by width / 2
 * frames.
 */
package ch.tachyon.sonics.effect.utils;

import java.util.BitSet;

import org.welrano.common.math.Cmplx;
import org.welrano.common.utils.Out;

public class BitSetMedianBuffer
{
	private final int nbBins;
	private final int width;
	private final int height;
	private final int lowValue;
	private final int highValue;

	/**
	 * Number of frames in history that have bit i set; push keeps it between 0 and width.
	 */
	private final int[] counts;
	private final BitSet[] history;

	// stored complex spectrums
	private final Cmplx[][] spectrums;

	/**
	 * Reused by every pop, so the returned set is overwritten by the next call.
	 */
	private final BitSet result = new BitSet();

	private int index;

	public BitSetMedianBuffer(int nbBins, int width, int height,
			int lowValue, int highValue)
	{
		this.width = width;
		this.height = height;
		this.nbBins = nbBins;
		this.lowValue = lowValue;
		this.highValue = highValue;

		this.counts = new int[nbBins];
		this.history = new BitSet[width];
		for (int i = 0; i < history.length; i++)
			history[i] = new BitSet();
		this.spectrums = Cmplx.newArray(width, nbBins);
	}

	public int getNbBins()
	{
		return nbBins;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	public void push(BitSet values, Cmplx[] spectrum)
	{
		BitSet oldest = history[index];
		for (int i = 0; i < nbBins; i++)
		{
			if (oldest.get(i))
				counts[i]--;
		}

		// The caller's BitSet is kept, not copied, so it must stay unchanged until it leaves the
		// window, or counts no longer match history.
		history[index] = values;
		for (int i = 0; i < nbBins; i++)
		{
			if (values.get(i))
				counts[i]++;

			spectrums[index][i].set(spectrum[i]);
		}

		index = (index + 1) % width;
	}

	public BitSet pop(@Out Cmplx[] spectrum)
	{
		// The middle of the ring, width / 2 frames back. Example: width 5 and index 0 read slot 2.
		int middleIndex = (index + width / 2) % width;
		Cmplx[] middleSpectrum = spectrums[middleIndex];
		BitSet middleSet = history[middleIndex];

		// curCount holds the set cells in bins i - offset to i + offset, clipped at both ends;
		// with height 3 and width 5 that box has up to 15 cells.
		int curCount = 0;
		int offset = height / 2;
		for (int k = 0; k < offset; k++)
			curCount += counts[k];

		for (int i = 0; i < nbBins; i++)
		{
			if (i + offset < nbBins)
				curCount += counts[i + offset];

			assert (counts[i] >= 0 && counts[i] <= width);

			// Totals below lowValue clear the bit, totals above highValue set it, and anything in
			// between keeps the centre frame's own bit.
			if (curCount < lowValue)
				result.set(i, false);
			else if (curCount > highValue)
				result.set(i, true);
			else
				result.set(i, middleSet.get(i));

			spectrum[i].set(middleSpectrum[i]);

			if (i - offset >= 0)
				curCount -= counts[i - offset];
		}
		return result;
	}
}
