/*
 * Reshapes the magnitude of each spectral bin in a chosen band, separately for each resolution
 * layer, by pulling it toward or pushing it away from its running average over neighbouring
 * frames. analyze pushes every frame and its per-bin magnitudes into delay and averaging buffers,
 * each stamped with a clock built from the serial-section clock and the frame index. process then
 * pops the frame delayed by length hops and rescales its bins. Calls must run in this order:
 * setup, then createSerialSections or setSerialSections, then for each block all analyze calls,
 * analyzeFinished, and the process calls.
 */
package ch.tachyon.sonics.effect.timbre.texture;

import ch.tachyon.sonics.effect.base.fourier.IFourierLatency;
import ch.tachyon.sonics.effect.utils.CmplxConcurrentDelayBuffer;
import ch.tachyon.sonics.effect.utils.ConcurrentAverageBuffer;
import ch.tachyon.sonics.effect.utils.ConcurrentDelayBuffer;
import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

public class TextureLevelEngine implements IHasSerialSections, IFourierLatency
{
	/**
	 * Key under which createSerialSections registers the buffers and setSerialSections looks them
	 * up, so both must use the same string.
	 */
	private final String SERIAL_SECTION_NAME = TextureLevel.class.getName();
	
	private final int length;
	private final float[] strengths;
	private final float postGain;
	private final int[] nbBins;
	private final int[] numHops;
	private final float[] splitFreqs;
	/**
	 * Per-layer bin range [minBin, maxBin) that gets reshaped; setup fills it, and
	 * createSerialSections, analyze and process all depend on it.
	 */
	private int[] minBin;
	private int[] maxBin;
	
	private CmplxConcurrentDelayBuffer[] frameDelayers;
	private ConcurrentDelayBuffer[][] magnitudeDelayers;
	private ConcurrentAverageBuffer[][] filters;

	private ISerialSection ss = new DummySerialSection();
	/**
	 * Serial-section clock read by the latest analyze call; process reuses it instead of reading
	 * the clock again, so both passes stamp the same block.
	 */
	private transient long ssClock;
	
	public TextureLevelEngine(int length, float[] strengths, float postGain, int[] nbBins, int[] numHops, float[] splitFreqs)
	{
		this.length = length;
		this.strengths = strengths;
		this.postGain = postGain;
		this.nbBins = nbBins;
		this.numHops = numHops;
		this.splitFreqs = splitFreqs;
	}

	@Override
	public int getFourierLatency(int hopSize, int res, int scale)
	{
		// Output lags input by length hops, the delay given to the frame and magnitude buffers.
		return hopSize * length;
	}
	
	public void setup(float sampleRate)
	{
		int nbScales = nbBins.length;
		minBin = new int[nbScales];
		maxBin = new int[nbScales];
		
		for (int i = 0; i < nbScales; i++)
		{
			// A bin is frequency * fftSize / sampleRate, rounded, with fftSize = (nbBins-1)*2. For
			// example, at 48000 Hz, layer 1 with 257 bins and a 1250 Hz lower split gives
			// 1250*512/48000 = 13.3, so minBin is 13; layer 0 always starts at bin 2.
			if (i > 0)
				minBin[i] = (int)(splitFreqs[i-1] * ((nbBins[i] - 1) * 2) / sampleRate + 0.5f);
			else
				minBin[0] = 2;
			
			// The layer's own split frequency is the exclusive upper bound, so splitFreqs needs
			// one entry per layer; 2050 Hz at 512 points and 48000 Hz gives bin 22.
			maxBin[i] = (int)(splitFreqs[i] * ((nbBins[i] - 1) * 2) / sampleRate + 0.5f);
		}
	}

	public void analyze(int layer, Cmplx[] source, int k)
	{
		ConcurrentDelayBuffer[] magnitudeDelayer = magnitudeDelayers[layer];
		ConcurrentAverageBuffer[] curFilter = filters[layer];

		ssClock = ss.getClock();
		// Each serial tick spans numHops frames of this layer, so frame k of a block gets its own
		// increasing clock value.
		long clock = ssClock * numHops[layer] + k;

		frameDelayers[layer].push(source, clock);
		
		for (int i = 0; i < source.length; i++)
		{
	    	// Only bins in this range have buffers; createSerialSections leaves the others null.
	    	if (i >= minBin[layer] && i < maxBin[layer])
	    	{
	    		magnitudeDelayer[i].push(source[i].magApprox(), clock);

	    		float dstMag = source[i].magApprox();
				curFilter[i].push(dstMag, clock);
	    	}
		}
	}
	
	public long getClock()
	{
		return ss.getClock();
	}
	
	public void analyzeFinished()
	{
		ss.sync();
	}
	
	public void process(int layer, Cmplx[] spectrum, int k)
	{
		// output correction: post gain as a linear level
		float correction = (float)AudioMath.dbToLevel(postGain);
		
		ConcurrentAverageBuffer[] curFilter = filters[layer];
		CmplxConcurrentDelayBuffer frameDelayer = frameDelayers[layer];
		ConcurrentDelayBuffer[] magnitudeDelayer = magnitudeDelayers[layer];
		
		long clock = ssClock * numHops[layer] + k;

		// The frame pushed length hops earlier, which lines up with the delayed magnitudes popped
		// below.
		Cmplx[] sources = frameDelayer.pop(clock);
			
		for (int i = 0; i < spectrum.length; i++)
		{
	    	if (i >= minBin[layer] && i < maxBin[layer])
	    	{
	    		float dstMag = curFilter[i].getAverage(clock);
	    		Cmplx src = sources[i];
	    		float srcMag = magnitudeDelayer[i].pop(clock);
	    		// Linear blend from the average (strength 0) to the delayed magnitude (strength
	    		// 1); values above 1 exaggerate the deviation. Average 2, magnitude 3 and strength
	    		// 4 give 6, while magnitude 1 gives -2, which is clamped to 0 below.
	    		dstMag += (srcMag - dstMag) * strengths[layer];
	    		if (dstMag < 0.0f)
	    			dstMag = 0.0f;

	    		// rescale the delayed bin to the target magnitude, unless it is (nearly) silent
	    		if (srcMag > Float.MIN_NORMAL)
	       		{
	    			float mul = dstMag * correction / srcMag;
	    			spectrum[i].set(src.re * mul, src.im * mul);
	       		}
	    		else
	    		{
	    			// Near-silent bins pass through delayed, without the post gain.
	    			spectrum[i].set(src);
	    		}
	    	}
			else
			{
				// Out-of-range bins are only delayed; the post gain is not applied to them.
				spectrum[i].set(sources[i]);
			}
		}
	}

	public void stopProcessing()
	{
		// The buffers must already have been created or fetched; null entries are the bins outside
		// the range.
		for (ConcurrentAverageBuffer[] bufferS : filters)
			for (ConcurrentAverageBuffer filter : bufferS)
				if (filter != null)
					filter.dispose();
		
		frameDelayers = null;
		magnitudeDelayers = null;
		filters = null;
	}

	@Override
	public void createSerialSections(ISerialSectionFactory factory)
	{
		// setup must have run first, because minBin and maxBin decide which bins get buffers.
		if (nbBins.length != numHops.length)
			throw new IllegalArgumentException();
		
		int nbRes = nbBins.length;
		filters = new ConcurrentAverageBuffer[nbRes][];
		frameDelayers = new CmplxConcurrentDelayBuffer[nbRes];
		magnitudeDelayers = new ConcurrentDelayBuffer[nbRes][];
		
		for (int r = 0; r < nbRes; r++)
		{
			int nbBin = nbBins[r];
			int numHop = numHops[r];
			
			filters[r] = new ConcurrentAverageBuffer[nbBin];
			magnitudeDelayers[r] = new ConcurrentDelayBuffer[nbBin];

			int delay = length;
			// Capacity is raised by the maximum serial skew in ticks, each worth numHop clock
			// steps.
			frameDelayers[r] = new CmplxConcurrentDelayBuffer(
					delay,
					delay + factory.getMtContext().getSerialRunningMaxSkew() * numHop,
					nbBin);

			for (int i = 0; i < nbBin; i++)
			{
		    	if (i >= minBin[r] && i < maxBin[r])
		    	{
		    		magnitudeDelayers[r][i] = new ConcurrentDelayBuffer(
		    				delay,
		    				delay + factory.getMtContext().getSerialRunningMaxSkew() * numHop,
		    				1);

		    		// 2*length+1 frames, for example 9 for length 4, which is wide enough to span
		    		// 4 frames on each side of the frame delayed by 4.
		    		int avgLength = length * 2 + 1;
		    		filters[r][i] = new ConcurrentAverageBuffer(
		    				avgLength,
		    				avgLength + factory.getMtContext().getSerialRunningMaxSkew() * numHop);
		    	}
			}
		}
		
		// The three arrays are shared through the section's user data, in the order that
		// setSerialSections reads them back.
		ss = factory.createSerialSection(SERIAL_SECTION_NAME, new Object[] {frameDelayers, magnitudeDelayers, filters});
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool)
	{
		ss = pool.getSerialSection(SERIAL_SECTION_NAME);
		
		Object[] userData = (Object[])ss.getUserData();
		frameDelayers = (CmplxConcurrentDelayBuffer[])userData[0];
		magnitudeDelayers = (ConcurrentDelayBuffer[][])userData[1];
		filters = (ConcurrentAverageBuffer[][])userData[2];
	}
	
}
