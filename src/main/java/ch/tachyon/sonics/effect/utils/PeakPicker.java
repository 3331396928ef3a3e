package ch.tachyon.sonics.effect.utils;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;
import org.welrano.common.math.ParabolicInterpolator;
import org.welrano.common.utils.Out;

/**
 * Picks peaks and computes frequency and amplitude to a sub-bin precision
 *
 *
 */
public class PeakPicker
{
	private final int nbBins;
	private float[] powerMags;
	private int[] bounds;
	private int[] peakLocations;
	private int nbPeaks;
	private int[] binIndexToPeakNum;
		
	public PeakPicker( int nbBins )
	{
		this.nbBins = nbBins;
		//
		// Init peak location array
		//
		int maxNbPeaks = getMaxNbPeaks();
		// One more entry than peaks: bounds[n] and bounds[n+1] delimit the bins of peak n.
		this.bounds = new int[maxNbPeaks+1];
		this.peakLocations = new int[maxNbPeaks];
	}
	
	
	public int getNbBins()
	{
	    return nbBins;
	}
	
	/**
	 * Asks how many peaks can be found by {@link #pickPeaks(float[])}
	 * @return the maximum number of peaks
	 */
	public int getMaxNbPeaks()
	{
		// isPeak needs a bin to be strictly above its right neighbour, so two adjacent bins cannot
		// both be peaks. Peaks are therefore at least two bins apart.
		return (nbBins / 2) + 1;
	}
	
	/**
	 * Fills the array with the squares of the spectrum: (re*re + im*im)
	 * @param spectrum The output spectrum of an FFT routine, or the Hartley transform.
	 * @param powerMags The array to be filled
	 * @throws IllegalArgumentException If spectrum.length != powerMags.length
	 */
	public static void fillPowerMags( Cmplx[] spectrum, @Out float[] powerMags )
	{
		if( spectrum.length != powerMags.length )
		{
			throw new IllegalArgumentException();
		}
		
		for( int i=0; i<spectrum.length; i++ )
		{
			powerMags[i] = spectrum[i].powerMag();
		}
	}
	
	/**
	 * Computes the peak positions in the array and store them.
	 * The array can be a Hartley transform or an FFT applied to a real sequence.
	 * The results is accessible through method {@link #getNbPeaks()} and the following
	 * @param powerMags
	 */
	public void pickPeaks( float[] powerMags )
	{
		nbPeaks = 0;
		// Only the reference is kept. The fill methods read it later, so its contents must stay
		// unchanged until they are called.
		this.powerMags = powerMags;
		for( int i=0; i<powerMags.length; i++ )
		{
			if( isPeak(i) )
			{
				peakLocations[nbPeaks] = i;
				nbPeaks++;
			}
		}
		
		//
		// Compute peak bounds
		//
		bounds[0] = 0;
		for( int i=0; i<nbPeaks-1; i++ )
		{
			int peak1 = peakLocations[i];
			int peak2 = peakLocations[i+1];
			
			// For peaks at 10 and 20 the split starts at 15. It then slides downhill toward a
			// local minimum, always staying strictly between the two peaks.
			int middle = (peak1 + peak2) / 2;
			
			//
			// Move the middle towards a local minimum between the two peaks
			//
			while( middle>peak1+1 && getPowerMag(middle-1) < getPowerMag(middle) )
			{
				middle--;
			}
			
			while( middle<peak2-1 && getPowerMag(middle+1) < getPowerMag(middle) )
			{
				middle++;
			}
			
			bounds[i+1] = middle;
		}
		// The last peak owns every bin up to the end, and the first owns every bin from 0. With no
		// peaks, bounds[0] ends up as the array length.
		bounds[nbPeaks] = powerMags.length;
	}
	
	
	/**
	 * @param i
	 * @return 0 if i is < 0, or i >= powerMags.length<br>
	 * <tt>pm[i]</tt> otherwise.
	 */
	protected final float getPowerMag( int i )
	{
		// Out-of-range neighbours read as 0, so bins at the edges can still be peaks.
		if( i<0 || i>=powerMags.length )
		{
			return 0;
		}
		else
		{
			return powerMags[i];
		}
	}
	
	/**
	 * If the element at index i is a peak, true is returned.
	 * This function can be overriden to provide another peak definition.
	 * @param i
	 * @return
	 */
	protected boolean isPeak( int i )
	{
		final float pm = getPowerMag( i );
		// Greater-or-equal on the left and strictly greater on the right, so in a plateau only its
		// last bin is a peak.
		if( pm >= getPowerMag(i-1) && pm > getPowerMag(i+1) )
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Fills the array peakFrequencies with peak frequencies in bins.
	 * Must be called after {@link #pickPeaks(float[])}<br>
	 * <br>
	 * See {@link #fillPeakFrequencies(float[], double[])} if decibels have already been computed
	 * @param peakFrequencies filled by the method
	 * @see #getNbPeaks()
	 */
	public void fillPeakFrequencies( @Out double[] peakFrequencies )
	{
		for( int i=0; i<nbPeaks; i++ )
		{
			peakFrequencies[i] = interpolateFrequency( peakLocations[i] );
		}
	}
	
	/**
	 * Fills the array peakFrequencies with peak frequencies in bins.
	 * Must be called after {@link #pickPeaks(float[])}
	 * @param peakFrequencies filled by the method
	 * @see #getNbPeaks()
	 */
	public void fillPeakFrequencies( float[] decibels, @Out double[] peakFrequencies )
	{
		for( int i=0; i<nbPeaks; i++ )
		{
			peakFrequencies[i] = interpolateFrequency( peakLocations[i], decibels );
		}
	}
	
	/**
	 * Fills the array with interpolated peak power levels.<br>
	 * The peak frequencies must have been computed previously
	 * @param peakFrequencies
	 * @param peakPowerLevels
	 */
	public void fillPeakPowerLevels( double[] peakFrequencies, @Out double[] peakPowerLevels )
	{
		for( int i=0; i<nbPeaks; i++ )
		{
			peakPowerLevels[i] = interpolateLevel( peakLocations[i], peakFrequencies[i] );
		}
	}
	
	private double interpolateFrequency( int peakLocation )
	{
		// The parabola is fitted to the dB values of the peak bin and its two neighbours, not to
		// the linear power.
		double cur = AudioMath.powerLevelToDb0( getPowerMag( peakLocation ));
		double prev = AudioMath.powerLevelToDb0( getPowerMag( peakLocation-1 ));
		double next = AudioMath.powerLevelToDb0( getPowerMag( peakLocation+1 ));

		double center = (peakLocation + ParabolicInterpolator .interpolateX( prev, cur, next ));

		// Falls back to the integer bin when the fit gives no finite offset.
		if( Double.isInfinite(center) || Double.isNaN(center) )
		{
			center = peakLocation;
		}
		return center;
	}
	
	private double interpolateFrequency( int peakLocation, float[] decibels )
	{
		double cur = decibels[ peakLocation ];
		// A neighbour outside the array is treated as minus infinity dB.
		double prev = peakLocation > 0 ? decibels[ peakLocation-1 ] : Double.NEGATIVE_INFINITY;
		double next = peakLocation+1 < decibels.length ? decibels[ peakLocation+1 ] : Double.NEGATIVE_INFINITY;

		double center = (peakLocation + ParabolicInterpolator .interpolateX( prev, cur, next ));

		if( Double.isInfinite(center) || Double.isNaN(center) )
		{
			center = peakLocation;
		}
		return center;
	}
	
	private double interpolateLevel( int peakLocation, double peakFreq )
	{
		double cur = getPowerMag( peakLocation );
		double prev = getPowerMag( peakLocation-1 );
		double next = getPowerMag( peakLocation+1 );
		// The x passed is relative to the left neighbour. For example, a peak at bin 10 with
		// frequency 10.3 passes 1.3. The levels are linear power values, not dB.
		return ParabolicInterpolator .interpolateY( prev, cur, next, peakFreq-peakLocation+1 );
	}
	
	public int getNbPeaks()
	{
		return nbPeaks;
	}
	
	/**
	 * Returns the bin index at which the peak is located. In other words, each peak is
	 * associated to a bin index.
	 * @param peakNum
	 * @return
	 */
	public int getPeakBinIndex( int peakNum )
	{
		return peakLocations[peakNum];
	}
	
	/**
	 * Returns the first bin associated to a particular peak.<br>
	 * 
	 * @param peakNum
	 * @return A number between 0 and next value returned by this method
	 */
	public int getPeakLowerBin( int peakNum )
	{
		return bounds[peakNum];
	}

	/**
	 * Returns the first bin associated to the next peak
	 * @param peakNum
	 * @return A number between previous value returned by this method and nbBins
	 */
	public int getPeakUpperBin( int peakNum )
	{
		return bounds[peakNum+1];
	}
	
	/**
	 * Computes an array associated to bin index in order to
	 * quickly retrieve its nearest peak num.
	 * This method is useful in order to classify an index concerning its position
	 * towards the nearest peak position.
	 * This array is NOT computed in function {@link #pickPeaks(float[])}.
	 * You must explicitely compute it.
	 * @see #findNearestPeakNum(int)
	 */
	public void fillReverseArray()
	{
		if( binIndexToPeakNum == null )
		{
			// The array is allocated once and reused. With no peaks nothing is written, so it
			// keeps the values of the previous fill.
			binIndexToPeakNum = new int[nbBins];
		}
		
		for( int peakNum=0; peakNum<nbPeaks; peakNum++ )
		{
			//
			// Put bins associated to a peak into the array
			//
			for( int i=getPeakLowerBin(peakNum); i<getPeakUpperBin(peakNum); i++ )
			{
				binIndexToPeakNum[i] = peakNum;
			}
		}
	}
	
	/**
	 * Finds the number of the peak the given bin is associated to.
	 * {@link #fillReverseArray()} must have been called before.
	 * @param binIndex
	 * @return the peak number
	 * @see #fillReverseArray()
	 */
	public int findNearestPeakNum( int binIndex )
	{
		return binIndexToPeakNum[binIndex];
	}
}
