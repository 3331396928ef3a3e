/*
 * Changes speed, and with it pitch and tempo, by letting a resampler pull input on demand.
 * startProcessing builds the resampler with factor 1 / ratio and this object as its audio source.
 * process stores the host source and asks the resampler to fill output; the resampler calls back
 * into getSamples, which reads from that host source. The resampler, buffer and host source exist
 * only between startProcessing and stopProcessing.
 */
package ch.tachyon.sonics.effect.pitchtime;

import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.common.ParameterDefinition;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPullEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;

import java.util.Arrays;

import org.welrano.common.audio.IAudioSource;
import org.welrano.common.dsp.resample.IResampler;
import org.welrano.common.dsp.resample.ResamplerFactory;

/**
 * Resampler, changes the pitch and the tempo at the same time
 * <p>
 * Changes the pitch and the tempo at the same time
 */
@Category("Tempo")
@Name("Resample")
@Description("Change the speed, affecting both the pitch and tempo")
public class Resample implements IPullEffect, IStartStop, ILatency, IAudioSource
{
	/**
	 * Parameter handles bound to the properties named ratio and accuracy, which match getRatio and
	 * getAccuracy.
	 */
	public static final ParameterDefinition<Resample, Double> RATIO = new ParameterDefinition<Resample, Double>(
		Resample.class, Double.class, "ratio");

	public static final ParameterDefinition<Resample, Integer> QUALITY = new ParameterDefinition<Resample, Integer>(
		Resample.class, Integer.class, "accuracy");
	
	private static final int BUFFER_SIZE_STD = 8192;
	private static final int BUFFER_SIZE_LOW_LATENCY = 128;
	
	private double ratio;
	private int accuracy = 3;
	private boolean lowLatency = false;
		
	private IResampler resampler;
	private float[] sourceBuffer;
	private ISingleChanAudioSource hostSource;
	
	@Order(1)
	@Scale(value = ScaleType.LOGARITHMIC)		
	@Range(minValue = 0.1, maxValue = 10.0, defaultValue = 1.0)
	@Name("Ratio")
	@Description("Ratio between new speed and old speed\nValues greater than one increase the tempo and the pitch\nValues less than one decrease the tempo and the pitch")
	public double getRatio()
	{
		return ratio;
	}

	public void setRatio(double ratio)
	{
		this.ratio = ratio;
	}

	@Order(2)
	@Range(minValue = 0, maxValue = 5, defaultValue = 3)
	@Name("Quality")
	@Description("Precision of the result\nHigher values mean better quality but slower processing")
	public int getAccuracy()
	{
		return accuracy;
	}
	
	public void setAccuracy(int quality)
	{
		this.accuracy = quality;
	}
		
	@Override
	public int getSamples(float[] target, int offset, int count)
	{
		// The number of samples read is bounded by sourceBuffer's length, not by count.
		int amount = hostSource.readSamples(sourceBuffer);
		System.arraycopy(sourceBuffer, 0, target, offset, amount);
		
		if (amount < count)
		{
			// A short read zero-fills the rest of the requested range, from offset + amount up to
			// offset + count.
			Arrays.fill(target, offset + amount, offset + count, 0);
		}
		
		// Returns the samples actually read rather than count, even when count slots were written.
		return amount;
	}

	@Override
	public void startProcessing(IProcessingInfo info)
	{
		// 128 samples when lowLatency is set, otherwise 8192; the same size goes to both the
		// resampler and sourceBuffer.
		int bufferSize = lowLatency ? BUFFER_SIZE_LOW_LATENCY : BUFFER_SIZE_STD;
		
		// The speed ratio is inverted: ratio 2 (twice as fast) passes 0.5.
		resampler = ResamplerFactory.getResampler(this, 1.0 / ratio, accuracy, false, bufferSize);
		sourceBuffer = new float[bufferSize];
	}
		
	@Override
	public boolean canWriteFasterThanRead()
	{
		// True only when slowing down, where each input sample yields more than one output sample.
		if (ratio < 1.0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public int getLatency(IoDirection ioDirection)
	{
		if (ioDirection == IoDirection.INPUT)
		{
			return resampler.getLatency();
		}
		// Output latency is the input latency divided by ratio and rounded, e.g. 64 samples at
		// ratio 2 give 32.
		return (int)(resampler.getLatency() / ratio + 0.5);
	}
	
	@Override
	public int process(ISingleChanAudioSource source, float[] output)
	{
		// Must be set before resample, because the resampler pulls input through getSamples, which
		// reads hostSource.
		hostSource = source;
		return resampler.resample(output);
	}
	
	@Override
	public void stopProcessing()
	{
		resampler = null;
		sourceBuffer = null;
		hostSource = null;
	}
	
}
