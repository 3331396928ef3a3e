package ch.tachyon.sonics.effect.utils;

/**
 * A variant of {@link PeakPicker} where a peak should be local max for
 * 2 bins on both sides.
 *
 */
public class PeakPicker4 extends PeakPicker
{
	public PeakPicker4( int nbBins )
	{
		super( nbBins );
	}
	
	@Override
	public int  getMaxNbPeaks()
	{
		// A peak must be strictly above both of the next two bins, so peaks are at least three
		// bins apart. For example, 12 bins give at most 5 peaks.
		return 1 + super.getNbBins() / 3;
	}
	
	@Override
	protected boolean isPeak( int i )
	{
		final float pm = getPowerMag( i );
		// The same asymmetric rule as PeakPicker, extended to two bins on each side.
		if( 
				( pm >= getPowerMag( i - 1 ) && pm > getPowerMag( i + 1 ) ) &&
				( pm >= getPowerMag( i - 2 ) && pm > getPowerMag( i + 2 ) )
		){
		
			return true;
		}
		return false;
	}
}
