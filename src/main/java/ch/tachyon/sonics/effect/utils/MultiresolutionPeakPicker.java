package ch.tachyon.sonics.effect.utils;

/**
 * A peak picker that looks for peaks with different size.<p>
 * When looking for a peak, that peak must be greater than the
 * values surounding it by X bins.
 * X is incremented each time the bin index reaches a step that doubles,
 * so that the size of a peak is adapted to where it is located in the spectrum
 *
 */
public class MultiresolutionPeakPicker extends PeakPicker
{
	private final int[] distances;
	
	public MultiresolutionPeakPicker( int nbBins )
	{
		super( nbBins );
		this.distances = new int[nbBins];
		// Integer division happens before the conversion to double. With 1024 bins, step is 8, so
		// bins 0-7 use distance 1, bins 8-15 use 2, bins 16-31 use 3, and so on. Below 256 bins
		// the step starts at 2.
		double step = nbBins / 128;
		if( step < 2 )
		{
			step = 2;
		}
		
		int curDistance = 1;
		for( int i=0; i<nbBins; i++ )
		{
			if( i >= step )
			{
				curDistance++;
				step *= 2;
			}

			distances[i] = curDistance;
		}
	}
	
	@Override
	protected boolean isPeak( int i )
	{
		final float pm = getPowerMag( i );
		final int dist = distances[i];
		for( int k=1; k<=dist; k++ )
		{
			// A bin must be at least its left neighbours and strictly above its right ones, so in
			// a flat run only the rightmost bin can qualify. Out-of-range neighbours count as 0.
			if( pm < getPowerMag(i-k) || pm <= getPowerMag(i+k) )
			{
				return false;
			}
		}
		return true;
	}
}
