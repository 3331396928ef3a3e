/*
 * Stretches audio to twice its length with a Fourier push effect: frames are read at the input
 * hop, written at twice that hop, and each bin's phase is doubled to match. getSpecs picks one of
 * five setups from quality and scales every block size by frequencyRes and by the sample rate
 * relative to 44100 Hz. For quality 3 to 5, startProcessing adds a TextureLevelTimeEngine that
 * reworks the locked layer. createSerialSections or setSerialSections then supply a shared
 * ConcurrentDelayBuffer that holds back the unlocked layer by the engine's latency. Latency grows
 * with the engine.
 */
package ch.tachyon.sonics.effect.pitchtime;

import ch.tachyon.sonics.effect.base.fourier.FourierProcessingType;
import ch.tachyon.sonics.effect.base.fourier.FourierPushEffectBase;
import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.IPostFftProcessor;
import ch.tachyon.sonics.effect.base.fourier.IPostLockedProcessor;
import ch.tachyon.sonics.effect.timbre.texture.TextureLevelTimeEngine;
import ch.tachyon.sonics.effect.utils.ConcurrentDelayBuffer;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.IRequiredBeforeAfter;
import ch.tachyon.tunnel.plugin.opt.spec.OverTime;
import ch.tachyon.tunnel.plugin.opt.spec.SampleRates;
import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

/**
 * Half-tempo (more or less)
 * <p>
 * Slows down the tempo by 2 without affecting the pitch.
 */
@Category("Tempo")
@Name("Half Tempo")
@Description("Slow down the tempo by 2 without affecting the pitch")
@MultiThreading
@SampleRates(min = 8000, max = 96000)
@OverTime(parameterName="quality", minValue=5.0)
public class HalfTempo extends FourierPushEffectBase implements IPostFftProcessor, IPostLockedProcessor, IRequiredBeforeAfter
{
	/**
	 * Key under which the noise delay buffer is registered and later looked up, so every thread
	 * resolves the same buffer.
	 */
	private static final String DELAYER_SECTION_NAME = HalfTempo.class.getName()+".delayer";
	
	private static final float BASE_SAMPLE_RATE = 44100;
	
	private int quality = 3;
	private float frequencyRes = 1.0f;

	/**
	 * Ratio of the current sample rate to 44100 Hz, set in getSpecs and read by every adjust
	 * helper; for example, 2.0 at 88200 Hz.
	 */
	private transient float sampleRateChange = 1.0f;
	
	private TextureLevelTimeEngine textureEngine;
	private ConcurrentDelayBuffer noiseDelayer;
	/**
	 * Gain applied to both layers after texture processing. getSpecs resets it to 1.0, and
	 * startProcessing lowers it to -0.3 dB only for quality 4 and 5.
	 */
	private float postGain;
	
	/**
	 * Placeholder until createSerialSections or setSerialSections installs the real section.
	 */
	private ISerialSection delayerSection = new DummySerialSection();
			

	@Description("Precision of the result\nHigher values mean better quality but slower processing")
	@Range(minValue = 1, maxValue = 5, defaultValue = 3)
	@Order(1)
	public int getQuality()
	{
		return quality;
	}

	public void setQuality(int quality)
	{
		this.quality = quality;
	}

	@Order(2)
	@Name("Time/Frequency")
	@Description("Frequency resolution")
	@Range(minValue = 0.5, maxValue = 2.0, defaultValue = 1.0f)
	@Scale(value=ScaleType.LOGARITHMIC, steps=8)
	public float getFrequencyRes()
	{
		return frequencyRes;
	}
	
	@Override
	protected FourierSpec getSpecs(IProcessingInfo info)
	{
		// Must be set before any adjust call below, since they all read sampleRateChange.
		sampleRateChange = info.getSampleRate() / BASE_SAMPLE_RATE;
		
		FourierSpec specs = new FourierSpec(info.getSampleRate());
		specs.setAntiLeakage(true);
		specs.setEnergyCorrection(true);
		specs.setPostFftProcessor(this);
		postGain = 1.0f;
		
		if (quality == 1)
		{
			// use overlap 8 (h8)
			// synthesis window built from a self-convolved Hann window

			int blockSize = adjust(2700);
			specs.setProcessingType(FourierProcessingType.SIMPLE);
			specs.setBaseResolution(blockSize);
			specs.setOverlap(8);
			specs.setEnergyCorrection(true);
			int halfBlockSize = blockSize;
			
			float[] hannSelfConvolvedCoefs = new float[]
			{
				0.2857143f,
				-0.2057143f,
				0.071428575f,
				-0.008217143f
			};
			
			float[] convolved0 = new float[ 2 * halfBlockSize ];
			
			Windows.fillWindow(convolved0, hannSelfConvolvedCoefs);

			// For a 2700 block, fftSize is 4096 and convolved holds 8192 samples, with the window
			// centered at offsets 1396 to 6795.
			int fftSize = AudioMath.getCeilingPowerOf2(halfBlockSize);
			float[] convolved = new float[fftSize*2];
			System.arraycopy(convolved0, 0, convolved, fftSize - halfBlockSize, halfBlockSize*2);
			
			// Scales by the square root of the zero-padding ratio, e.g. sqrt(4096 / 2700), about
			// 1.23.
			float correction = (float) Math.sqrt(fftSize / (float)halfBlockSize);
			for (int i = 0; i < convolved.length; i++)
			{
				convolved[i] *= correction;
			}
			
			float[] modifiedWindow = new float[fftSize];
			
			for (int i = 0; i < fftSize; i++)
			{
				// Folds the 2 * fftSize window onto fftSize samples: the middle half is added to a
				// wrapped outer quarter. The first half of i takes the last quarter and the second
				// half takes the first quarter.
				modifiedWindow[i] = convolved[i + fftSize/2] + convolved[(i+fftSize*3/2)%convolved.length];
			}
			
			specs.setModifiedWindow(modifiedWindow);
		}
		else if (quality == 2)
		{
			// use overlap 32x (h32)

			int blockSize = adjust(2700);
			specs.setProcessingType(FourierProcessingType.SIMPLE);
			specs.setAnalysisShrink(2.0f);
			specs.setBaseResolution(blockSize * 2);
			specs.setOverlap(32);
			specs.setSynthesisShrink(4.0f);
		}
		else if (quality == 3)
		{
			// pyramidal processing
			// use overlap 32x (h32)

			specs.setProcessingType(FourierProcessingType.PYRAMIDAL);
			int[] baseResolutions = new int[]
			{ 
					8820, 3400, 2200, 1024
			};
			specs.setPyramidResolutions(adjust(baseResolutions));
			// Three split frequencies in Hz for the four pyramid resolutions.
			specs.setSplitFreqs(new float[] { 1000, 2050, 10000 });
			specs.setOverlap(32);
			specs.setAnalysisShrink(2);
			specs.setSynthesisShrink(4);
			specs.setEnergyCorrection(true);
			specs.setPostLockedProcessor(this);
		}
		else if (quality == 4)
		{
			// adaptive processing with noise layers
			// use overlap 32x (h32)

			specs.setProcessingType(FourierProcessingType.ADAPTIVE);
			int[][] baseResolutions = new int[][]
			{
				{ 2200, 1024, 1024, 1024 },
				{ 8820, 3400, 2200, 1024 },
				{ 8820, 3400, 2200, 1024 },
				{ 15000, 15000, 8824, 8824 },
			};
			specs.setSplitFreqs(new float[] { 1000, 2050, 10000 });
			specs.setNoiseSplitFreqs(new float[] { 1500f, 4200f, 12000f });			
			specs.setNoiseMode(true);
			specs.setNbLockedLayers(3);
			// adjust scales every entry, e.g. 8820 becomes 17640 at 88200 Hz.
			specs.setAdaptiveResolutions(adjust(baseResolutions));			
			specs.setOverlap(32f);
			specs.setAnalysisShrink(2);
			specs.setSynthesisShrink(4);
			// Caps synthesis size at a quarter of the base resolution the spec holds at this
			// point.
			specs.setMaxSynthesisSize(specs.getBaseResolution() / 4f);
			specs.setPostLockedProcessor(this);
		}
		else if (quality == 5)
		{
			// Adaptive transient processing.
			// use overlap 16x (h16)

			specs.setProcessingType(FourierProcessingType.LOCKED_ADAPTIVE);
			int[][] baseResolutions = new int[][]
			{
				{ 2200, 1024, 1024, 1024 },
				{ 4410, 2200, 2200, 1024 },
				{ 8820, 3400, 2200, 1024 },
				{ 15000, 15000, 8820, 8820 },
			};
			specs.setAdaptiveResolutions(adjust(baseResolutions));						
			specs.setSplitFreqs(new float[] { 1000, 2050, 10000 });
			specs.setNoiseSplitFreqs(new float[] { 1500f, 4200f, 12000f });
			specs.setNoiseMode(true);
			specs.setNbLockedLayers(3);
			specs.setOverlap(16f);
			specs.setAnalysisShrink(2);
			specs.setSynthesisShrink(4);
			specs.setMaxSynthesisSize(specs.getBaseResolution() / 4f);
			specs.setPostLockedProcessor(this);
		}
		
		// common values for all qualities
		specs.setOutputHopSize(specs.getInputHopSize() * 2);
		
		return specs;
	}
	
	private int adjust(int value)
	{
		// Rounds value * frequencyRes * sampleRateChange to the nearest integer, e.g. 1024 at
		// 48000 Hz with frequencyRes 2 gives 2229.
		return (int) (value * frequencyRes * sampleRateChange + 0.5f);
	}
	
	private int[] adjust(int[] values)
	{
		int[] result = new int[values.length];
		for (int i = 0; i < values.length; i++)
		{
			result[i] = adjust(values[i]);
		}
		return result;
	}
	
	private int[][] adjust(int[][] values)
	{
		int[][] result = new int[values.length][];
		for (int i = 0; i < values.length; i++)
		{
			result[i] = adjust(values[i]);
		}
		return result;	
	}

	/**
	 * Scales by whole octaves only and ignores frequencyRes. It halves value while
	 * sampleRateChange is below the band and doubles it while sampleRateChange exceeds twice the
	 * band. For example, 1024 stays 1024 at 48000 Hz, becomes 512 at 22050 Hz and 2048 at 96000
	 * Hz.
	 */
	private int adjustPowerOf2(int value)
	{
		float baseSR = 0.707f;
		while (baseSR > sampleRateChange)
		{
			baseSR *= 0.5f;
			value /= 2;
		}
		
		while (baseSR*2f < sampleRateChange)
		{
			baseSR *= 2f;
			value *= 2;
		}
		return value;
	}
	
	private int[] adjustPowerOf2(int[] values)
	{
		int[] result = new int[values.length];
		for (int i = 0; i < values.length; i++)
		{
			result[i] = adjustPowerOf2(values[i]);
		}
		return result;	
	}

	@Override
	public void startProcessing(IProcessingInfo info)
	{
		// The base class starts first because the engine below is sized from getInputHopSize.
		super.startProcessing(info);
		
		// These are the same qualities that register this class as post-locked processor in
		// getSpecs, and postProcess(locked, unlocked) relies on textureEngine.
		if (quality == 4 || quality == 5)
		{
			textureEngine = new TextureLevelTimeEngine(
				16, getInputHopSize() * 2, 4, new float[] { 4, 5 }, -0.9f, 
				adjustPowerOf2(new int[]{ 1024, 512} ), new float[]{ 1000 }, info.getSampleRate());
			
			postGain = (float) AudioMath.dbToLevel(-0.3);
		}
		else if (quality == 3)
		{
			textureEngine = new TextureLevelTimeEngine(
					8, getInputHopSize() * 2, 2, new float[] { 4, 4 }, -1.2f, 
					adjustPowerOf2(new int[]{ 1024, 512} ), new float[]{ 1000 }, info.getSampleRate());
		}

	}

	@Override
	public long getRequiredSamplesBefore(IProcessingInfo info)
	{
		if (quality <= 3)
		{
			return getLatency(IoDirection.INPUT);
		}
		else
		{
			// Quality 4 and 5 ask for a fixed quarter second of lead-in, e.g. 11025 samples at
			// 44100 Hz.
			return (long)(info.getSampleRate() / 4);
		}
	}

	@Override
	public long getRequiredSamplesAfter(IProcessingInfo info)
	{
		return 0;
	}

	@Override
	public int getLatency(IoDirection ioDirection)
	{
		int result = super.getLatency(ioDirection);
		if (textureEngine != null)
		{
			if (ioDirection == IoDirection.INPUT)
			{
				// the output runs at twice the input hop size
				result += textureEngine.getLatency() / 2;
			}
			else
			{
				result += textureEngine.getLatency();
			}
		}
		return result;
	}

	@Override
	public void beginProcessing(IProcessingInfo info)
	{
		super.beginProcessing(info);

		if (textureEngine != null)
		{
			// Skipped for quality 1 and 2, which build no engine.
			textureEngine.init();
		}
	}
	
	@Override
	public void process(int res, int scale, Cmplx[] source, Cmplx[] spectrum, int k, long clock, int step)
	{
		// double the phase of each bin while keeping its magnitude
		for (int i = 1; i < spectrum.length-1; i++)
		{
			Cmplx value = spectrum[i];
			float mag = value.magApprox();

			if (mag > Float.MIN_NORMAL)
			{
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
	
	@Override
	public void postProcess(float[] locked, float[] unlocked)
	{
		// Read before textureEngine.process so push and pop use the same clock tag for this block.
		long clock = textureEngine.getClock();
		
		if (unlocked!= null)
		{
			// The unlocked layer goes through a buffer built with the engine's latency as its
			// delay, bracketing the engine call, so the noise layer stays aligned with the
			// processed locked layer.
			noiseDelayer.push(unlocked, clock);
		}
		
		textureEngine.process(locked);
		
		if (unlocked!= null)
		{
			noiseDelayer.pop(unlocked, clock);
		}
		
		if (postGain != 1.0f)
		{
			// Reached only for quality 4 and 5, with a linear gain of about 0.966.
			for (int i=0; i<locked.length; i++)
			{
				locked[i] *= postGain;
			}
	
			for (int i=0; i<unlocked.length; i++)
			{
				unlocked[i] *= postGain;
			}
		}
	}

	@Override
	public void stopProcessing()
	{
		super.stopProcessing();
		
		if (textureEngine != null)
		{
			textureEngine.stopProcessing();
		}
		
		// Cleared for every quality, so a later run at quality 1 or 2 keeps no stale engine.
		textureEngine = null;
		noiseDelayer = null;
	}
	
	@Override
	public void createSerialSections(ISerialSectionFactory factory)
	{
		super.createSerialSections(factory);
		
		if (textureEngine != null)
		{
			textureEngine.createSerialSections(factory);

			// Output block size, since the output hop is twice the input hop.
			int outSize = getInputHopSize() * 2;
			// Capacity is the engine latency plus one output block per unit of allowed thread
			// skew, e.g. latency 2048, blocks of 1024 and skew 3 give 5120.
			noiseDelayer = new ConcurrentDelayBuffer(
					textureEngine.getLatency(), 
					textureEngine.getLatency() + outSize * factory.getMtContext().getSerialRunningMaxSkew(),
					outSize);
			
			// Stores the buffer as the section's user data under the shared key for
			// setSerialSections to fetch.
			delayerSection = factory.createSerialSection(DELAYER_SECTION_NAME, noiseDelayer);
		}
	}
	
	@Override
	public void setSerialSections(ISerialSectionPool pool)
	{
		super.setSerialSections(pool);
		if (textureEngine != null)
		{
			textureEngine.setSerialSections(pool); 
			
			delayerSection = pool.getSerialSection(DELAYER_SECTION_NAME);
			// Takes the buffer shared through the pool, so all threads push to and pop from one
			// instance.
			noiseDelayer = (ConcurrentDelayBuffer)delayerSection.getUserData();
		}
	}

}
