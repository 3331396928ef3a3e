/*
 * Finds local maxima in an array of power magnitudes and splits the bins into one region per peak.
 * pick marks a bin as a peak if it is at least as high as its two left neighbours and strictly
 * above its two right ones. It then places each boundary at a valley between neighbouring peaks.
 * The getters return the results of the last pick, which keeps a reference to the array it was
 * given.
 */
package ch.tachyon.sonics.effect.utils;

import org.welrano.common.math.Cmplx;
import org.welrano.common.utils.Out;

public class PeakPicker
{
	private float[] powerMags;
	private int[] bounds;
	private int[] peakLocations;
	private int nbPeaks;

	public PeakPicker(int nbBins)
	{
		// A peak must exceed its two right neighbours, so peaks are at least three bins apart and
		// n bins hold at most n / 3 + 1 of them.
		int maxNbPeaks = nbBins / 3 + 1;
		bounds = new int[maxNbPeaks + 1];
		peakLocations = new int[maxNbPeaks];
	}

	public static void fillPowerMags(Cmplx[] spectrum, @Out float[] powerMags)
	{
		if (spectrum.length != powerMags.length)
			throw new IllegalArgumentException();
		for (int i = 0; i < spectrum.length; i++)
			powerMags[i] = spectrum[i].powerMag();
	}

	public void pick(float[] powerMags)
	{
		nbPeaks = 0;
		this.powerMags = powerMags;
		for (int i = 0; i < powerMags.length; i++)
		{
			if (isPeak(i))
			{
				peakLocations[nbPeaks] = i;
				nbPeaks++;
			}
		}
		bounds[0] = 0;
		for (int i = 0; i < nbPeaks - 1; i++)
		{
			// The search starts between the two peaks, for example at 15 for peaks at 10 and 20,
			// and always stays strictly between them.
			int peak1 = peakLocations[i];
			int peak2 = peakLocations[i + 1];

			// find the valley between peak1 and peak2, starting in the middle
			int middle = (peak1 + peak2) / 2;
			// go down
			while (middle > peak1 + 1
					&& valueAt(middle - 1) < valueAt(middle))
				middle--;
			// go up
			while (middle < peak2 - 1
					&& valueAt(middle + 1) < valueAt(middle))
				middle++;
			bounds[i + 1] = middle;
		}
		// Peak k owns the bins from bounds[k] up to bounds[k + 1], exclusive; the last region ends
		// at the array length.
		bounds[nbPeaks] = powerMags.length;
	}

	private float valueAt(int i)
	{
		if (i < 0 || i >= powerMags.length)
			return 0;
		return powerMags[i];
	}

	private boolean isPeak(int i)
	{
		// look 2 values to the right and to the left
		float pm = valueAt(i);
		// Neighbours out of range read as 0, and because ties pass on the left but not on the
		// right, a flat top is reported at its rightmost bin.
		if (pm >= valueAt(i - 1) && pm >= valueAt(i - 2)
				&& pm > valueAt(i + 1) && pm > valueAt(i + 2))
		{
			// just a local peak
			return true;
		}
		return false;
	}

	public int getNbPeaks()
	{
		return nbPeaks;
	}

	public int getPeakLocation(int peakIndex)
	{
		return peakLocations[peakIndex];
	}

	public int getPeakLowerBound(int peakIndex)
	{
		return bounds[peakIndex];
	}

	public int getPeakUpperBound(int peakIndex)
	{
		return bounds[peakIndex + 1];
	}
}
