/*
 * Doubles audio length with a single large-block Fourier pass whose output hop is twice its input
 * hop. getSpecs sizes the block from period and the sample rate, and quality selects overlap 16 or
 * 64. process negates the first and last bins and doubles the phase of all other bins at unchanged
 * magnitude. postProcess then swaps the halves of each output chunk.
 */
package ch.tachyon.sonics.effect.pitchtime;

import ch.tachyon.sonics.effect.base.fourier.FourierProcessingType;
import ch.tachyon.sonics.effect.base.fourier.FourierPushEffectBase;
import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.IPostFftProcessor;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.SampleRates;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Unit;

import org.welrano.common.math.Cmplx;

/**
 * Replicator
 * <p>
 * Doubles the length by replicating closely spaced events
 */
@Category("Tempo")
@Name("Replicator")
@Description("Double the length by replicating closely spaced events")
@MultiThreading
@SampleRates(min = 8000, max = 192000)
public class Replicator extends FourierPushEffectBase implements IPostFftProcessor
{
	private float period;
	private int quality = 0;
		
	@Unit("s")	
	@Order(1)
	@Scale(value = ScaleType.LOGARITHMIC, steps=8)
	@Range(minValue = 0.25f, maxValue = 4f, defaultValue = 1f)
	@Description("Max period between which events are replicated")
	public float getPeriod()
	{
		return period;
	}

	public void setPeriod(float period)
	{
		this.period = period;
	}
	
	@Order(2)
	@Range(minValue = 0, maxValue = 1)
	@Description("Precision of the result\nHigher values mean better quality but slower processing")
	public int getQuality()
	{
		return quality;
	}

	public void setQuality(int quality)
	{
		this.quality = quality;
	}
	
	@Override
	protected FourierSpec getSpecs(IProcessingInfo info)
	{
		// Two periods in samples, rounded, e.g. 88200 at 44100 Hz with period 1 s; the base
		// resolution set below is twice that.
		int blockSize = (int)(info.getSampleRate() * period * 2f + 0.5f);
		
		FourierSpec specs = new FourierSpec(info.getSampleRate());
		specs.setEnergyCorrection(true);
		
		specs.setPostFftProcessor(this);

		specs.setProcessingType(FourierProcessingType.SIMPLE);
		specs.setAnalysisShrink(2);
		specs.setBaseResolution(blockSize * 2);
		// Quality 0 uses overlap 16, and any other value uses 64.
		if (quality == 0)
		{
			specs.setOverlap(16);
		}
		else
		{
			specs.setOverlap(64);
		}
		specs.setSynthesisShrink(4);
		specs.setOutputHopSize(specs.getInputHopSize() * 2);		
		
		return specs;
	}


	@Override
	public void process(int res, int scale, Cmplx[] source, Cmplx[] spectrum, int k, long clock, int step)
	{
		// invert the first and last bins
		spectrum[0].mul(-1f);
		spectrum[spectrum.length-1].mul(-1f);
		
		// double the phase of each other bin while keeping its magnitude
		for (int i = 1; i < spectrum.length-1; i++)
		{
			Cmplx value = spectrum[i];
			float mag = value.magApprox();

			if (mag > Float.MIN_NORMAL)
			{
				// Squaring doubles the phase and squares the magnitude, and dividing by the
				// approximate magnitude restores it. Bins at or below Float.MIN_NORMAL are skipped
				// to avoid division by zero.
				value.mul(value);
				value.mul(1 / mag);
			}
		}

		
	}
	
	@Override
	public void postProcess(float[] chunk)
	{
		// swap the two halves of the chunk
		
		int mid = chunk.length / 2;
		for (int i = 0; i < mid; i++)
		{
			float temp = chunk[i];
			chunk[i] = chunk[i + mid];
			chunk[i + mid] = temp;
		}
	}
	
}
