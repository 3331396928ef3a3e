/*
 * Runs a multi-resolution STFT effect over fixed-size host chunks. startProcessing picks a chunk
 * length of whole hops and builds the analyzer and synthesizer, so every other callback needs it
 * to have run first. process analyzes a chunk into one spectrum set per resolution and band-limits
 * each set to its own frequency band. It then passes each frame's summed spectrum and its
 * per-resolution spectra to the subclass hook, and resynthesizes into the same buffer. The source
 * and frame scratch arrays live from the first process call until stopProcessing.
 */
package ch.tachyon.sonics.effect.base.old;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;

public abstract class KheopsSimpleEffectBase extends EffectBase implements ISimpleEffect, IStartStop, IBeginProcessing, IFixedChunkLength, ILatency,
		IHasSerialSections
{
	/**
	 * Must be strictly decreasing, or the synthesizer constructor throws. Index 0 sets the block
	 * size, hop and bin grid. Resolution r keeps the band between SPLIT_FREQS[r-1] and
	 * SPLIT_FREQS[r]. The first band starts at 0 Hz and the last ends at the Nyquist frequency.
	 */
	private static final int[] RESOLUTIONS = { 8192, 4096, 2048, 1024 };
	/**
	 * Holds one fewer entry than RESOLUTIONS, because the first band starts at 0 Hz and the last
	 * ends at the Nyquist frequency.
	 */
	private static final float[] SPLIT_FREQS = { 3700f, 6400f, 10000f };
	
	// -- parameters --------------------------------------------------------------------------------------------------------
	private int overlap = 64;
	private float[] analysisWindow;
	private float[] synthesisWindow;
	
	// -- others ------------------------------------------------------------------------------------------------------------
	private KheopsAnalyzer analyzer;
	private KheopsSynthesizer synthesizer;
	
	// -- internal ----------------------------------------------------------------------------------------------------------
	private transient float sampleRate;
	private transient Cmplx[][] source;
	private transient Cmplx[][] frame;
	
	// ----------------------------------------------------------------------------------------------------------------------
	// INTERNAL ACCESSORS
	// ----------------------------------------------------------------------------------------------------------------------
	
	protected final int getBaseResolution()
	{
		return RESOLUTIONS[0];
	}
	
	protected int getOverlap()
	{
		return overlap;
	}
	
	protected void setOverlap(final int aOverlap)
	{
		this.overlap = aOverlap;
	}
	
	protected float[] getAnalysisWindow()
	{
		return analysisWindow;
	}
	
	protected void setAnalysisWindow(final float[] aAnalysisWindow)
	{
		this.analysisWindow = aAnalysisWindow;
	}
	
	protected float[] getSynthesisWindow()
	{
		return synthesisWindow;
	}
	
	protected void setSynthesisWindow(final float[] aSynthesisWindow)
	{
		this.synthesisWindow = aSynthesisWindow;
	}
	
	// ----------------------------------------------------------------------------------------------------------------------
	// ISimpleEffect
	// ----------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void startProcessing(final IProcessingInfo aProcessingInfo)
	{
		// Compute the actual process size (IO size), be greedy
		final int blockSize = RESOLUTIONS[0];
		final int hopSize = blockSize / overlap;
		int numHops = 1;
		final int chunkLength = aProcessingInfo.getHostPreferredChunkLength();
		if (chunkLength > 0)
		{
			// Example: a preferred length of 1000 gives 1000 / 128 = 7 hops, so ioSize = 896. A
			// zero or negative preference falls back to a single 128-sample hop.
			numHops = chunkLength / hopSize;
			if (numHops < 1)
			{
				numHops = 1;
			}
		}
		
		// negotiate a fixed chunk length of whole hops
		final int ioSize = hopSize * numHops;
		aProcessingInfo.negociateFixedChunkLength(ioSize);
		
		this.analyzer = new KheopsAnalyzer(RESOLUTIONS, ioSize, overlap, analysisWindow);
		// Rotation and energy correction are off here, so the latency reported to the host is just
		// the base synthesizer's latency.
		this.synthesizer = new KheopsSynthesizer(RESOLUTIONS, ioSize, overlap, analysisWindow, synthesisWindow, false, false);
		this.sampleRate = aProcessingInfo.getSampleRate();
	}
	
	@Override
	public int getFixedChunkLength()
	{
		// Reads analyzer, which is null before startProcessing and after stopProcessing.
		return analyzer.getInputSize();
	}
	
	@Override
	public int getLatency(final IoDirection aDirection)
	{
		// The direction is ignored; input and output report the same latency.
		return synthesizer.getLatency();
	}
	
	@Override
	public void beginProcessing(final IProcessingInfo aProcessingInfo)
	{
		analyzer.init();
		synthesizer.init();
	}
	
	@Override
	public void process(final float[] aData)
	{
		// The analyzer's input size must match the chunk length negotiated in startProcessing.
		if (aData.length != analyzer.getInputSize())
		{
			throw new IllegalArgumentException("Invalid length " + aData.length + ", expected fixed length of " + analyzer.getInputSize());
		}
		
		// analyze
		final Cmplx[][][] spectrums = analyzer.analyze(aData);
		
		// split frequencies
		splitFrequencies(spectrums);
		
		// sum of all resolutions per frame
		final Cmplx[][] sources = fillSumOfResolutions(spectrums);
		
		// visit all harmonic frames
		for (int k = 0; k < spectrums[0].length; ++k)
		{
			// fill frame
			final Cmplx[][] frame = getFrame(k, spectrums);
			
			// process
			processSpectrum(sources[k], frame);
		}
		
		// synthesize 
		synthesizer.synthesize(spectrums, aData);
	}
	
	/**
	 * Split the different spectrums according to SPLIT_FREQS
	 */
	private void splitFrequencies(final Cmplx[][][] aSpectrums)
	{
		// Example at 44100 Hz: r = 1 keeps 3700 to 6400 Hz, which gives lowBin 687 (687.3
		// truncated) and hihBin 1189 (1188.9 plus 0.9998, truncated). Band 0 ends at bin 688, so
		// neighbouring bands share their edge bins.
		for (int r = 0; r < aSpectrums.length; ++r)
		{
			// determine the band pass
			final float lowFreq = r == 0 ? 0f : SPLIT_FREQS[r - 1];
			final float hihFreq = r >= SPLIT_FREQS.length ? sampleRate / 2f : SPLIT_FREQS[r];
			final float lowR = lowFreq / sampleRate;
			final float hihR = hihFreq / sampleRate;
			
			// convert them
			final int res = RESOLUTIONS[0];
			final int lowBin = cut2bin(res, lowR, -1);
			final int hihBin = cut2bin(res, hihR, 1);
			
			// set bins outside the band to zero
			for (int k = 0; k < aSpectrums[r].length; ++k)
			{
				final Cmplx[] spectrum = aSpectrums[r][k];
				for (int i = 0; i < spectrum.length; ++i)
				{
					// Both edge bins are kept because the test is exclusive.
					if (i < lowBin || i > hihBin)
					{
						spectrum[i].set(0f, 0f);
					}
				}
			}
		}
	}
	
	/**
	 * Convert a relative cut frequency to a bin cut for a given fft size
	 */
	private int cut2bin(final int aFftSize, final float aCutFreqR, final int aRounding)
	{
		final int nbBins = (aFftSize / 2) + 1;
		// A rounding of -1 gives offset 0 (truncate), 0 gives 0.4999 (round to nearest), and 1
		// gives 0.9998 (round up unless the fraction is under 0.0002).
		final float offset = 0.4999f * (aRounding + 1);
		
		// compute
		int result = (int) (aCutFreqR * aFftSize + offset);
		// Clamps to 0..nbBins-1. For 8192 that is 0..4096, so the Nyquist fraction 0.5 maps to bin
		// 4096.
		if (result < 0)
		{
			result = 0;
		}
		else if (result >= nbBins)
		{
			result = nbBins - 1;
		}
		
		// done
		return result;
	}
	
	/**
	 * Precompute the sum of all resolutions for each frame
	 */
	private Cmplx[][] fillSumOfResolutions(final Cmplx[][][] aSpectrums)
	{
		final int nbResolutions = aSpectrums.length;
		final int nbFrames = aSpectrums[0].length;
		final int nbBins = aSpectrums[0][0].length;
		
		// fill source
		if (source == null)
		{
			source = Cmplx.newArray(nbFrames, nbBins);
		}
		
		// process
		final Cmplx[][] rSpectrums = aSpectrums[0];
		// Copying resolution 0 first overwrites the previous chunk's sums before the other
		// resolutions are added.
		for (int k = 0; k < nbFrames; ++k)
		{
			final Cmplx[] rkSpectrum = rSpectrums[k];
			final Cmplx[] kSource = source[k];
			for (int i = 0; i < nbBins; ++i)
			{
				kSource[i].set(rkSpectrum[i]);
			}
		}
		
		// process
		for (int r = 1; r < nbResolutions; ++r)
		{
			// for all harmonic frames
			final Cmplx[][] resSpectrums = aSpectrums[r];
			for (int k = 0; k < nbFrames; ++k)
			{
				final Cmplx[] rkSpectrum = resSpectrums[k];
				final Cmplx[] kSource = source[k];
				for (int i = 0; i < nbBins; ++i)
				{
					kSource[i].add(rkSpectrum[i]);
				}
			}
		}
		
		// done
		return source;
	}
	
	/**
	 * For a given harmonic, stack the different frames
	 */
	private Cmplx[][] getFrame(final int aHarmonic, final Cmplx[][][] aSpectrums)
	{
		final int nbResolutions = aSpectrums.length;
		final int nbBins = aSpectrums[0][0].length;
		
		// fill frame
		if (frame == null)
		{
			// The inner arrays allocated here are replaced below by references into aSpectrums, so
			// the rows are never copied.
			frame = new Cmplx[nbResolutions][nbBins];
		}
		
		// process
		for (int r = 0; r < nbResolutions; ++r)
		{
			// spectrums[resolution][harmonic][bins]
			frame[r] = aSpectrums[r][aHarmonic];
		}
		
		// done
		return frame;
	}
	
	/**
	 * aSource is the band-limited sum over all resolutions for one frame, and aFrame[r] is that
	 * frame's spectrum at resolution r. Changes must be made in place to affect the output.
	 */
	protected abstract void processSpectrum(Cmplx[] aSource, Cmplx[][] aFrame);
	
	@Override
	public void stopProcessing()
	{
		// Clearing the scratch arrays lets the next process call reallocate them at the sizes
		// chosen by a new startProcessing.
		this.analyzer = null;
		this.synthesizer = null;
		this.frame = null;
		this.source = null;
	}
	
	@Override
	public void createSerialSections(final ISerialSectionFactory aSerialSectionFactory)
	{
		// Like the other delegating callbacks, this needs the analyzer and synthesizer built by
		// startProcessing.
		analyzer.createSerialSections(aSerialSectionFactory);
		synthesizer.createSerialSections(aSerialSectionFactory);
	}
	
	@Override
	public void setSerialSections(final ISerialSectionPool aSerialSectionPool)
	{
		analyzer.setSerialSections(aSerialSectionPool);
		synthesizer.setSerialSections(aSerialSectionPool);
	}
	
}
