/*
 * Blends the input with a moving-average low-pass, or subtracts that low-pass from the input when
 * reversed, one sample at a time. startProcessing turns the normalized frequency into an odd
 * averaging length and builds a MultiAvgBuffer with numberOfSections stages of that length. It
 * also builds a DelayBuffer whose delay is the filter's rounded latency, so the dry path lines up
 * with the filtered one. getLatency and process read these buffers, so they work only between
 * startProcessing and stopProcessing.
 */
package ch.tachyon.sonics.effect.filters;

import ch.tachyon.sonics.effect.utils.DelayBuffer;
import ch.tachyon.sonics.effect.utils.MultiAvgBuffer;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.SampleRateTransform;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Transform;

/**
 * Multi-stage averages filter.
 * <p>
 * Provide a low-pass filter, or a high-pass filter when reversed.
 */
@Category("Filters")
@Name("Multi Average Filter")
public class MultiAverageFilter implements ISimpleEffect, IStartStop, ILatency
{
	private float frequency;
	private int numberOfSections;
	private float strength;
	private boolean reverse;
	
	private MultiAvgBuffer filter;
	private DelayBuffer delayer;

	@Order(1)
	@Scale(ScaleType.LOGARITHMIC)
	@Transform(SampleRateTransform.class)
	@Range(minValue=0.001, maxValue=0.5, defaultValue = 0.05)
	public float getFrequency()
	{
		return frequency;
	}

	public void setFrequency(float frequency)
	{
		this.frequency = frequency;
	}

	@Range(minValue=1, maxValue=10, defaultValue = 4)
	@Order(2)
	public int getNumberOfSections()
	{
		return numberOfSections;
	}

	public void setNumberOfSections(int numberOfSections)
	{
		this.numberOfSections = numberOfSections;
	}

	@Range(minValue=0.0, maxValue=1.0, defaultValue = 1.0)
	@Order(3)
	public float getStrength()
	{
		return strength;
	}

	public void setStrength(float strength)
	{
		this.strength = strength;
	}

	@Order(4)
	public boolean isReverse()
	{
		return reverse;
	}

	public void setReverse(boolean reverse)
	{
		this.reverse = reverse;
	}

	@Override
	public void startProcessing(IProcessingInfo info)
	{
		// convert frequency to a length in samples
		float realFreq = frequency * info.getSampleRate(); // real freq in Hz
		// lengthF reduces to 1 / (2 * frequency) because the sample rate cancels out; for example,
		// frequency 0.05 gives 10 samples.
		float lengthF = info.getSampleRate() / 2 / realFreq; // recip. *samprate

		// should be odd
		int length = ((int) ((lengthF - 1) / 2.0f + 0.5f)) * 2 + 1;
		if (length < 1)
		{
			length = 1;
		}

		filter = new MultiAvgBuffer(numberOfSections, length);
		// Uses the same rounding as getLatency, so the reported latency matches the delay given to
		// the dry signal.
		delayer = new DelayBuffer((int) (filter.getLatency() + 0.5f));
	}

	@Override
	public int getLatency(IoDirection ioDirection)
	{
		return (int) (filter.getLatency() + 0.5f);
	}
	
	@Override
	public void process(float[] data)
	{		 
		for (int i = 0; i < data.length; i++)
		{
			float value = filter.push(data[i]);
			float delayed = delayer.push(data[i]);
			
			if (reverse)
			{
				// High-pass: the aligned dry signal minus the scaled low-pass; with strength 0 the
				// delayed input passes unchanged.
				data[i] = delayed - value * strength;
			}
			else
			{
				// Linear crossfade from the delayed dry signal at strength 0 to the pure low-pass
				// at strength 1.
				data[i] = delayed * (1 - strength) + value * strength;
			}
		}		 
	}

	@Override
	public void stopProcessing()
	{
		filter = null;
		delayer = null;
	}
}
