/*
 * Turns one spectrum set per resolution back into audio and sums the results into one output
 * buffer. Each resolution has its own StftSynthesizerMulti. All of them use the base block size
 * and hop, but their windows are shrunk to that resolution's length and centred with zero padding.
 * The synthesizers can add an optional half-block rotation and energy correction. synthesize runs
 * in two phases: every synthesizer is prepared, one serial section is synced, then each result is
 * rendered and summed. Serial sections are created under a fixed name and later fetched from the
 * pool by that same name.
 */
package ch.tachyon.sonics.effect.base.old;

import ch.tachyon.sonics.effect.base.stft.StftSynthesizerMulti;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;

public class KheopsSynthesizer implements IHasSerialSections
{
	/**
	 * Used both to create the section and to look it up from the pool, so the two must match.
	 */
	private static final String SECTION_NAME = "ch.tachyon.sonics.kheops.synthesizer";
	
	// -- parameters --------------------------------------------------------------------------------------------------------
	private final int nbResolutions;
	private final int baseResolution;
	private final int[] resolutions;
	private final int outputSize;
	private final int maxOverlap;
	private final boolean rotate;
	
	// -- others ------------------------------------------------------------------------------------------------------------
	private final StftSynthesizerMulti[] synthesizers;
	/**
	 * Per-resolution render buffers, each outputSize long and reused on every synthesize call.
	 */
	private final float[][] outputs;
	
	// synchronization
	private ISerialSection ss = new DummySerialSection();
	
	// ----------------------------------------------------------------------------------------------------------------------
	// CONSTRUCTION
	// ----------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Initialize a synthesizer
	 */
	public KheopsSynthesizer(final int[] aResolutions, final int aOutputSize, final int aMaxOverlap, float[] aAnalysisWindow, float[] aSynthesisWindow, final boolean aRotate, final boolean aEnergyCorrection)
	{
		// parameters
		// copy
		this.resolutions = new int[aResolutions.length];
		// The array is copied, so later changes to the caller's array do not affect this instance.
		System.arraycopy(aResolutions, 0, resolutions, 0, aResolutions.length);
		this.nbResolutions = aResolutions.length;
		this.baseResolution = aResolutions[0];
		this.outputSize = aOutputSize;
		this.maxOverlap = aMaxOverlap;
		this.rotate = aRotate;
		
		// hop size
		final int hopSize = baseResolution / aMaxOverlap;
		// Example: 8192 / 64 gives a hop of 128. An outputSize of 896 passes, but 900 throws.
		if ((aOutputSize % hopSize) != 0)
		{
			throw new IllegalArgumentException();
		}
		
		// processors
		this.synthesizers = new StftSynthesizerMulti[nbResolutions];
		for (int i = 0; i < nbResolutions; ++i)
		{
			// check
			if (i > 0 && aResolutions[i] >= aResolutions[i - 1])
			{
				throw new IllegalArgumentException("Resolutions must be decreasing");
			}
			
			// windows
			if (aAnalysisWindow == null)
			{
				aAnalysisWindow = WindowsFactory.getHannWindow(baseResolution);
			}
			if (aSynthesisWindow == null)
			{
				aSynthesisWindow = WindowsFactory.getHannWindow(baseResolution);
			}
			
			// synthesizer
			final int blockSize = aResolutions[0];
			final int cellSize = aResolutions[i];
			// Example: 8192 / 2048 = 4, so the correction cap sqrt(4) is 2. The base resolution
			// gets 1, which caps its correction at 1.
			final float analysisShrink = (float) baseResolution / aResolutions[i];
			// Block, hop and hop count are the same for every resolution, so all outputs line up
			// sample for sample. Only the window support shrinks.
			this.synthesizers[i] = (new StftSynthesizerMulti(baseResolution, hopSize, aOutputSize / hopSize, shrinkTo(aAnalysisWindow, aResolutions[i]), shrinkTo(aSynthesisWindow, aResolutions[i])) {
				@Override
				protected void backwardFFT(Cmplx[] aSpectrum, float[] aAudio)
				{
					// super
					super.backwardFFT(aSpectrum, aAudio);
					
					// rotate on demand
					if (rotate)
					{
						// compute
						final int middle = aAudio.length / 2;
						// Swaps the two halves and negates both, a circular shift by half the
						// frame with a sign flip. This is why getLatency adds half the base
						// resolution.
						for (int i = 0; i < middle; ++i)
						{
							float temp = aAudio[i];
							aAudio[i] = -aAudio[i + middle];
							aAudio[i + middle] = -temp;
						}
					}
				}
				
				@Override
				protected void applySynthesisWindow(final float[] aSamples)
				{
					// energy correction on demand
					if (aEnergyCorrection)
					{
						// default correction
						float correction = 1f;
						// Energies are measured before windowing. The correction is sqrt(block /
						// centred cell energy), capped at maxCorrection, and stays 1 when the cell
						// holds no energy.
						float maxCorrection = (float) Math.sqrt(analysisShrink);
						
						// cell bounds within the block
						final int cellStart = (blockSize - cellSize) / 2;
						final int cellStop = cellStart + cellSize;
						
						// compute energy
						float cellEnergy = 0f;
						float blockEnergy = 0f;
						for (int i = 0; i < blockSize; ++i)
						{
							float p = aSamples[i] * aSamples[i];
							blockEnergy += p;
							if (i >= cellStart && i < cellStop)
							{
								cellEnergy += p;
							}
						}
						
						// correct
						if (cellEnergy > 0f)
						{
							correction = (float) Math.sqrt(blockEnergy / cellEnergy);
							if (correction > maxCorrection)
							{
								correction = maxCorrection;
							}
						}
						
						// apply window
						super.applySynthesisWindow(aSamples);
						
						// apply correction
						for (int i = 0; i < aSamples.length; ++i)
						{
							aSamples[i] *= correction;
						}
					}
					else
					{
						// apply window
						super.applySynthesisWindow(aSamples);
					}
				}
			});
			
			// the name
			this.synthesizers[i].setName(String.valueOf(aResolutions[i]));
		}
		
		// outputs
		this.outputs = new float[nbResolutions][aOutputSize];
	}
	
	/**
	 * Shrink the given window (probably bigger) to the given target size, centered in a window of the original length
	 */
	private static float[] shrinkTo(float[] aWindow, final int aTargetSize)
	{
		// create the new window
		float[] result = new float[aWindow.length];
		
		// compute the initial offset
		final int offset = (aWindow.length - aTargetSize) / 2;
		
		// fill
		for (int i = 0; i < aTargetSize; ++i)
		{
			result[i + offset] = aWindow[i * aWindow.length / aTargetSize];
		}
		
		// done
		return result;
	}
	
	// ----------------------------------------------------------------------------------------------------------------------
	// UTILS
	// ----------------------------------------------------------------------------------------------------------------------
	
	public void init()
	{
		for (StftSynthesizerMulti synthesizer : synthesizers)
		{
			// Resets every per-resolution synthesizer; the effect base calls this from
			// beginProcessing.
			synthesizer.init();
		}
	}
	
	/**
	 * Get the output size, a multiple of the hop size
	 */
	public int getOutputSize()
	{
		return outputSize;
	}
	
	/**
	 * Get the maximum overlap
	 */
	public int getMaxOverlap()
	{
		return maxOverlap;
	}
	
	// ----------------------------------------------------------------------------------------------------------------------
	// SYNTHESIZE
	// ----------------------------------------------------------------------------------------------------------------------
	
	// synthesize the given terms
	public void synthesize(final Cmplx[][][] aSpectrums, final float[] aOutput)
	{
		if (aOutput.length != outputSize)
		{
			throw new IllegalArgumentException("Given output size (" + aOutput.length + ") does not match expected size " + outputSize);
		}
		
		// prepare all
		final long clock = ss.getClock();
		for (int i = 0; i < nbResolutions; ++i)
		{
			synthesizers[i].preSynthesize(aSpectrums[i], clock);
		}
		
		// synchronize
		ss.sync();
		
		// render
		for (int i = 0; i < nbResolutions; ++i)
		{
			// render
			synthesizers[i].renderResult(outputs[i], clock);
			
			// add
			if (i != 0)
			{
				for (int j = 0; j < aOutput.length; ++j)
				{
					// Later resolutions are added on top of resolution 0.
					aOutput[j] += outputs[i][j];
				}
			}
			else
			{
				// write directly
				System.arraycopy(outputs[0], 0, aOutput, 0, aOutput.length);
			}
		}
	}
	
	// ----------------------------------------------------------------------------------------------------------------------
	// LATENCY
	// ----------------------------------------------------------------------------------------------------------------------
	
	public int getLatency()
	{
		// Only the first synthesizer's latency is read.
		int result = synthesizers[0].getLatency();
		if (rotate)
		{
			result += resolutions[0] / 2;
		}
		return result;
	}
	
	// ----------------------------------------------------------------------------------------------------------------------
	// IHasSerialSections
	// ----------------------------------------------------------------------------------------------------------------------
	
	@Override
	public void createSerialSections(final ISerialSectionFactory aSerialSectionFactory)
	{
		// create
		for (final StftSynthesizerMulti synthesizer : synthesizers)
		{
			// The per-resolution sections are created before this class's own section.
			synthesizer.createSerialSections(aSerialSectionFactory);
		}
		
		// create
		ss = aSerialSectionFactory.createSerialSection(SECTION_NAME, null);
	}
	
	@Override
	public void setSerialSections(final ISerialSectionPool aSerialSectionPool)
	{
		// get
		ss = aSerialSectionPool.getSerialSection(SECTION_NAME);
		
		// for others
		for (final StftSynthesizerMulti synthesizer : synthesizers)
		{
			synthesizer.setSerialSections(aSerialSectionPool);
		}
	}
}
