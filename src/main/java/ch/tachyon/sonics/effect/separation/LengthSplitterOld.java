/*
 * Labels each bin of the frame that lies length frames back as steady or not, then scales it by
 * the long or the short level. Each frame's power magnitudes and spectrum go into a buffer. A bin
 * is steady when the continuous frames counted backward and forward around the centre frame add up
 * to at least length. startProcessing derives length and sizes the buffer, getLatency reports the
 * added delay, and process relies on both.
 */
package ch.tachyon.sonics.effect.separation;

import ch.tachyon.sonics.effect.base.fourier.FourierSimpleEffectBase;
import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.utils.FloatMatrixBuffer;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.SampleRates;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Unit;

import java.util.BitSet;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

@Category("Separation")
@Name("Length Splitter (Old)")
@Description("Split long and short sounds\n" +
		"(experimental)")
@SampleRates(min=8000, max=192000)
public class LengthSplitterOld extends FourierSimpleEffectBase
{
	private float variationTolerance;
	private double durationSplit;
	private float longSoundsLevel;
	private float shortSoundsLevel;
	private int length;
	private float[] powerMags;
	private FloatMatrixBuffer buffer;
	
	
	@Order(3)
	@Unit("ms")
	@Range(minValue = 50, maxValue = 2000, defaultValue = 200)
	@Scale(ScaleType.LOGARITHMIC)
	@Description("Length split point.\n" +
			"Minimum duration of a long sound\n" +
			"Maximum duration of a short sound")
	public double getDurationSplit()
	{
		return durationSplit;
	}
	
	public void setDurationSplit(double duration)
	{
		this.durationSplit = duration;
	}

	
	@Order(4)
	@Unit("dB")
	@Range(minValue = 1, maxValue = 9, defaultValue = 5)
	@Scale(value = ScaleType.LINEAR, steps=8)
	@Description("Maximum amplitude variation for a long sound\n" +
			"An amplitude variation greater than this value is considered as a new sound")
	public float getVariationTolerance()
	{
		return variationTolerance;
	}
	
	public void setVariationTolerance(float tolerance)
	{
		this.variationTolerance = tolerance;
	}
	

	@Order(1)
	@Range(minValue = 0, maxValue = 1, defaultValue = 1)
	public float getLongSoundsLevel()
	{
		return longSoundsLevel;
	}
	public void setLongSoundsLevel(float level)
	{
		this.longSoundsLevel = level;
	}
	
	
	@Order(2)
	@Range(minValue = 0, maxValue = 1, defaultValue = 0)
	public float getShortSoundsLevel()
	{
		return shortSoundsLevel;
	}

	public void setShortSoundsLevel(float level)
	{
		this.shortSoundsLevel = level;
	}


	@Override
	protected FourierSpec getSpecs(IProcessingInfo info)
	{
		FourierSpec spec = new FourierSpec();
		spec.setBaseResolution(AudioMath.adjustPowerOf2(4096, 44100, info.getSampleRate()));
		spec.setOverlap(8);
		return spec;
	}



	@Override
	public void startProcessing(IProcessingInfo info)
	{
		super.startProcessing(info);
		
		// For example, 200 ms at 44100 Hz with a hop of 512 gives 17.2 plus 0.5, which truncates
		// to 17 frames.
		length = (int) (durationSplit * info.getSampleRate() / 1000 / getInputHopSize() + 0.5);
		
		// Holds 2*length+1 frames: the centre frame at offset -length plus length frames on each
		// side, covering offsets -2*length to 0, all of which walk reads.
		buffer = new FloatMatrixBuffer(getNbBins(), length*2 + 1);
		
		powerMags = new float[getNbBins()];
	}


	@Override
	public int getLatency(IoDirection ioDirection)
	{
		int result = super.getLatency(ioDirection);
		// Adds the length frames of delay, counted in input hops.
		result += getInputHopSize() * length;
		return result;
	}
	
	
	@Override
	public void process(int res, int scale, Cmplx[] source, Cmplx[] spectrum, int k, long clock, int step)
	{
		int nbBins = spectrum.length; 
		
		for (int i=0; i<nbBins; i++)
		{
			powerMags[i] = spectrum[i].powerMag();
		}
		
		buffer.push(powerMags, spectrum);
		
		BitSet steadyTones = new BitSet(nbBins);
		
		float maxRatio = (float) AudioMath.dbToPowerLevel(-variationTolerance);
		
		for (int i=0; i<nbBins; i++)
		{
			int left = walk(maxRatio, i, -1);
			int right = walk(maxRatio, i, 1);
			// Steps in both directions count toward the total, so a run that straddles the centre
			// frame can qualify.
			steadyTones.set(i, left+right >= length);
		}
		
		// The delayed centre frame is the one being judged, and it replaces the current spectrum
		// before scaling.
		buffer.pop(-length, spectrum);
		
		for (int i=0; i<nbBins; i++)
		{
			if (steadyTones.get(i))
			{
				spectrum[i].mul(longSoundsLevel);
			}
			else 
			{
				spectrum[i].mul(shortSoundsLevel);
			}
		}
	}


	/**
	 * Counts continuous steps from the centre frame in direction dx, up to length. Each step
	 * compares the fixed centre magnitude with bin index and its two neighbours; if index fails,
	 * the track moves to the better neighbour when that passes, otherwise the walk stops. It
	 * returns offset-1, so a stop at offset 3 gives 2 and a full walk gives length.
	 */
	private int walk(float maxRatio, int i, int dx)
	{
		float curMag = buffer.getValue(i, -length);
		
		int offset = 1;
		int index = i;
		do
		{
			float nextMag1 = buffer.getValue(index, offset*dx-length);
			float nextMag2 = buffer.getValue(index-1, offset*dx-length);
			float nextMag3 = buffer.getValue(index+1, offset*dx-length);
			
			if (!(isCont(curMag, nextMag1, maxRatio)))
			{
				float ratio2 = ratio(curMag, nextMag2);
				float ratio3 = ratio(curMag, nextMag3);
				
				if (ratio2 > ratio3)
				{
					if (ratio2 >= maxRatio)
					{
						index--;
					}
					else break;
				}
				else
				{
					if (ratio3 >= maxRatio)
					{
						index++;
					}
					else break;
				}
			}
			
			offset++;
		}
		while (offset <= length);
		
		return offset - 1;
	}


	/**
	 * Returns the smaller value over the larger, and 0 when the larger is not positive.
	 */
	private static float ratio(float curMag, float otherMag)
	{
		if (curMag > otherMag)
			return (curMag <= 0) ? 0 : otherMag / curMag;
		else
			return (otherMag <= 0) ? 0 : curMag / otherMag;
	}


	private static boolean isCont(float curMag, float otherMag, float maxRatio)
	{
		if (ratio(curMag, otherMag) >= maxRatio)
			return true;
		else
			return false;
	}
	

	@Override
	public void stopProcessing()
	{
		super.stopProcessing();
		buffer = null;
		powerMags = null;
	}
}
