/*
 * Runs multi-resolution Fourier analysis, spectrum processing and synthesis on one mono chunk at a
 * time. The input passes through a Fork and then a Dish, whose per-scale signals go into a
 * PyramidAnalyzer in reverse order. The resulting spectra are handed frame by frame to an
 * ISpectrumProcessor and rebuilt into samples by a PyramidSynthesizer. With anti-leakage or a
 * required source, the raw input is also delayed by the fork plus dish latency and analyzed on its
 * own, so its spectra can cap magnitudes or serve as sources. setSpecs must come before
 * startProcessing, which builds the parts that the serial-section methods and beginProcessing then
 * set up.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.IAnalysisSynthesisFourierEngine;
import ch.tachyon.sonics.effect.base.fourier.IFourierEngine;
import ch.tachyon.sonics.effect.base.fourier.ISpectrumProcessor;
import ch.tachyon.sonics.effect.base.pyramid.PyramidAnalyzer;
import ch.tachyon.sonics.effect.base.pyramid.PyramidSynthesizer;
import ch.tachyon.sonics.effect.utils.buffer.ConcurrentDelayBuffer;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

public class AdaptiveFourierEngine implements IFourierEngine, IAnalysisSynthesisFourierEngine
{
	/**
	 * Passed to the Fork that startProcessing builds when none was supplied.
	 */
	static final float NOISE_AMPLIFICATION = 1.5f;
	/**
	 * Key under which createSerialSections registers the delay buffer and setSerialSections looks
	 * it up again.
	 */
	private
	static final String DELAYER_SERIAL_SECTION_NAME = LockedMultiScaleFourierEngine.class.getName() + " delayer"; 
	
	private FourierSpec specs;
	
	/**
	 * One-element channel array that wraps each input chunk for fork.process.
	 */
	private float[][] mChan;
	
	private Fork fork;
	/**
	 * Cleared by setForkAndDish; then init and serial-section setup of fork and dish are left to
	 * whoever supplied them.
	 */
	private boolean ownForkAndDish = true;
	private Dish dish;
	private int inChunkSize, outChunkSize;

	private int nbScales;
	private PyramidAnalyzer analyzer;
	private PyramidSynthesizer synthesizer;
	private float[] output;
	private float[] lockedOutput;
	
	/**
	 * Delays raw input by fork plus dish latency, so the original analysis lines up with the dish
	 * output.
	 */
	private ConcurrentDelayBuffer orgDelayer;
	private ISerialSection orgDelayerSection;
	private PyramidAnalyzer orgAnalyzer;
	private float[] delayed;

	/**
	 * Per-chunk working state: reversed scale signals, the latest spectra indexed
	 * [scale][hop][bin], and the analyzer clock read before analysis.
	 */
	private transient float[][] scales;
	private transient Cmplx[][][] spectrums, orgSpectrums;
	private transient long clock;

	public void setSpecs(FourierSpec spec)
	{
		this.specs = spec;
	}
	
	/**
	 * startProcessing then skips building fork and dish, and beginProcessing and the
	 * serial-section methods leave their setup to the caller.
	 */
	public void setForkAndDish(Fork fork, Dish dish)
	{
		this.fork = fork;
		this.dish = dish;
		ownForkAndDish = false;
	}

	public void startProcessing(IProcessingInfo info)
	{
		int overlap = (int)(specs.getOverlap()+.5f);
		this.inChunkSize = specs.getInputHopSize();
		this.outChunkSize = specs.getOutputHopSize();  
		// Input overlap is divided by the time scale for synthesis, e.g. overlap 4 at time scale 2
		// gives (int)2.5 = 2.
		int outOverlap = (int)(overlap/specs.getTimeScale()+.5f);
		int[] scales = specs.getScales();
		this.nbScales = scales.length;
		
		if (fork == null)
			this.fork = new Fork(1, specs.getSharpInfoSplit(), inChunkSize, false, specs.getNoiseMode(), NOISE_AMPLIFICATION);
		
		if (dish == null)
			this.dish = new Dish(	specs.getAdaptiveResolutions(), 
									specs.getSplitFreqs(), 
									specs.getNoiseSplitFreqs(), 
									inChunkSize, 
									AudioMath.adjustPowerOf2(specs.getDishFftSize(), 44100f, info.getSampleRate()),
									info.getSampleRate());

		this.analyzer = new PyramidAnalyzer(scales, inChunkSize, overlap, specs.getAnalysisWindow());

		// Without synthesis the synthesizer stays null, so getLatency and synthesize need
		// includeSynthesis.
		if (specs.isIncludeSynthesis())
		{
			this.synthesizer = new PyramidSynthesizer(	scales, outChunkSize, outOverlap, 
														specs.getModifiedWindow(), specs.getSynthesisWindow(), specs.getPostFftProcessor(),
														specs.getSynthesisShrink(), specs.getEnergyCorrection(), specs.getTimeScale()); 
			synthesizer.setFourierLatency(specs.getFourierLatency());
		}
		
		// Anti-leakage alone drops the last scale from the original analyzer, matching the capping
		// loop that stops at nbScales-1. A required source keeps every scale because
		// processSpectrums reads orgSpectrums for each one; e.g. 4 scales give 3 original scales
		// in the first case.
		if (specs.getAntiLeakage() || specs.getRequiresSource())
		{
			int[] orgScales = scales;
			if (!specs.getRequiresSource())
			{
				orgScales = new int[scales.length-1];
				System.arraycopy(scales, 0, orgScales, 0, orgScales.length);
			}
			this.orgAnalyzer = new PyramidAnalyzer("orginal", orgScales, inChunkSize, overlap, specs.getAnalysisWindow());
		}		
	}
	
	private void setupOrgDelayer(IMtContext mtContext)
	{
		// The delay equals fork plus dish latency, so the delayed input aligns with the dish
		// output. The capacity adds one input chunk per unit of the context's maximum serial skew.
		int delayAmount = fork.getLatency() + dish.getLatency();
		int inputSize = fork.getInputSize();
		this.orgDelayer = new ConcurrentDelayBuffer(delayAmount, delayAmount + inputSize * mtContext.getSerialRunningMaxSkew(), inputSize);
	}
	
	public int getFixedChunkLength() { return inChunkSize; }
	
	public int getLatency() 
	{ 
		// Worked example: fork+dish 1000, time scale 1.5, synthesizer latency 512, base block 2048
		// gives 1500 + 512 + 2048/2*0.5 = 2524.
		int result = (int)((fork.getLatency() + dish.getLatency()) * specs.getTimeScale() + 0.5f) + synthesizer.getLatency(); // time scale stretches the fork and dish latency
		result += (int)(synthesizer.getBaseBlockSize()/2f * (specs.getTimeScale()-1)+0.5f);	
		return result;
	}

	public int getDishLatency() { return dish.getLatency(); }
	public int getNbScales() { return specs.getNbScales(); }
	public int getNbResolutions() { return specs.getNbScales(); }
	public int getNbBins() { return -1; } // bin count differs per layer
	/**
	 * Bin count of a real FFT of that scale's size, e.g. 1024 gives 513.
	 */
	public int getNbBins(int layer) { return (specs.getScales()[layer]/2)+1; }
	public int getEffectiveResolution(int layer)
	{
		return (int)(specs.getSharpInfo().layerInfo[layer].getAnalysisResolution()+.5f);
	}
	public int getNumHops(int layer)
	{
		return analyzer.getNumHops(layer);
	}
	public int getInputHopSize()
	{
		return analyzer.getInputSize();
	}
	/**
	 * E.g. block 2048 with overlap 4 gives 512 samples between frames.
	 */
	public int getDistanceBetweenFrames(int res)
	{
		return analyzer.getBlockSize(res)/analyzer.getOverlap();
	}

	/**
	 * delayed is allocated only when the original analysis is active. output is allocated only
	 * when hop sizes differ, because otherwise synthesize writes back into the input array.
	 * lockedOutput is allocated only with a post-locked processor.
	 */
	public void beginProcessing(IProcessingInfo info)
	{
		mChan = new float[1][];
		if (specs.getAntiLeakage() || specs.getRequiresSource())
			delayed = new float[inChunkSize];
		if (inChunkSize != outChunkSize)
			output = new float[outChunkSize];
		if (specs.getPostLockedProcessor() != null)
			lockedOutput = new float[outChunkSize];

		if (ownForkAndDish)
		{
			fork.init();
			dish.init();
		}
		
		analyzer.init();
		if (synthesizer != null)
			synthesizer.init();
		if (specs.getAntiLeakage() || specs.getRequiresSource())
			orgAnalyzer.init();
	}


	/**
	 * The returned array may be the input itself when input and output hop sizes match.
	 */
	public float[] process(float[] input, ISpectrumProcessor processor)
	{
		analyze(input);
		processSpectrums(processor);
		return synthesize(input);			 
	}
	


	public Cmplx[][][] analyze(float[] input)
	{
		mChan[0] = input;			
		fork.process(mChan);

		// Push and pop use the clock read once before them, with the section synced in between;
		// the popped chunk is the input delayed by fork plus dish latency.
		if (specs.getAntiLeakage() || specs.getRequiresSource())
		{
			long delayerClock = orgDelayerSection.getClock();
			orgDelayer.push(input, delayerClock);
			orgDelayerSection.sync();
			orgDelayer.pop(delayed, delayerClock);
		}
		// When the original analysis is off, delayed stays null and analyzeUsing does not read it.
		return analyzeUsing(fork.getOutputs(0), delayed);
	}
	
	public Cmplx[][][] analyzeUsing(float[][] layers, float[] input)
	{
		// Reset so that, with the original analysis off, no spectra from an earlier chunk remain.
		orgSpectrums = null;
		if (specs.getAntiLeakage() || specs.getRequiresSource())
			orgSpectrums = orgAnalyzer.analyzeInEachRes(input);

		float[][] scales = dish.process(layers);
		
		return analyzeUsing(scales);
	}
	
	/**
	 * Entry for callers that produce scale and source signals themselves, bypassing fork, dish and
	 * the delay buffer.
	 */
	public Cmplx[][][] analyzeUsing(float[][] scales, float[][] sources0)
	{
		orgSpectrums = null;
		if (specs.getAntiLeakage() || specs.getRequiresSource())
		{
			// Sources are passed in reverse order relative to the analyzer's scales
			float[][] sources = new float[sources0.length][sources0[0].length];
			for (int i=0;i<sources0.length;i++) sources[i] = sources0[sources0.length-1-i];
			orgSpectrums = orgAnalyzer.analyze(sources);
		}

		return analyzeUsing(scales);
	}
	
	private Cmplx[][][] analyzeUsing(float[][] scales0)
	{
		// Reused across chunks and reallocated only when the scale count differs.
		if (this.scales == null || this.scales.length != nbScales)
			this.scales = new float[nbScales][];

		// The analyzer expects the scales in reverse order of the input
		assert this.scales.length == nbScales;
		for (int i=0;i<nbScales;i++)
			this.scales[i] = scales0[nbScales-i-1];
		
		// Read before analysis, so processSpectrums numbers frame k of scale r as clock*numHops+k,
		// e.g. clock 10, 4 hops, k 2 gives 42.
		clock = analyzer.getClock();
		this.spectrums = analyzer.analyze(this.scales);		

		// Only scales from nbUnLockedScales up to nbScales-2 are capped. A bin whose approximate
		// magnitude exceeds the original's is scaled down to it, e.g. 2 against 1 multiplies by
		// 0.5.
		if (specs.getAntiLeakage())
			for (int r=0;r<nbScales-1;r++)
				if (r >= specs.getNbUnLockedScales())
					for (int k=0;k<spectrums[r].length;k++)
					{
						Cmplx[] orgSpectrum = orgSpectrums[r][k];
						Cmplx[] spectrum = spectrums[r][k];						
						for (int i=0;i<spectrum.length;i++)
						{
							float sigMag = spectrum[i].magApprox();
							float orgMag = orgSpectrum[i].magApprox();
							if (orgMag < sigMag) // limit magnitude to that of the original signal
								spectrum[i].mul(orgMag/sigMag);
						}
					}
		return spectrums;
	}
	
	public Cmplx[] getSpectrum(int scale, int hopIndex)
	{
		// The caller's scale index counts from the opposite end to the analyzer's order.
		return analyzer.getSpectrum(specs.getNbScales()-1 - scale)[hopIndex];
	}
	
	/**
	 * Each scale r is passed as both layer and resolution arguments. Sources come from the
	 * original analysis when required; otherwise the frames are their own sources.
	 */
	public void processSpectrums(ISpectrumProcessor processor)
	{
		for (int r=0;r<spectrums.length;r++)
		{
			Cmplx[][] sources = specs.getRequiresSource() ? orgSpectrums[r] : spectrums[r];
			Cmplx[][] frames = spectrums[r];
			int numHops = analyzer.getNumHops(r);
			
			assert frames.length == numHops && sources.length == numHops;
			
			for (int k=0;k<frames.length;k++)
				processor.process(r, r, sources[k], frames[k], k, clock*numHops+k);
		}
	}
	
	/**
	 * Without a separate output array, the synthesized samples overwrite the input chunk.
	 */
	public float[] synthesize(float[] input)
	{
		float[] output = this.output == null ? input : this.output;

		if (specs.getPostLockedProcessor() != null)
		{
			// The synthesizer fills output and lockedOutput split at nbUnLockedScales. The locked
			// part is post-processed against output and then summed into it.
			synthesizer.synthesize(spectrums, output, specs.getNbUnLockedScales(), lockedOutput);
			specs.getPostLockedProcessor().postProcess(lockedOutput, output);
			for (int i=0;i<lockedOutput.length;i++) output[i] += lockedOutput[i];
		}
		else
		{
			synthesizer.synthesize(spectrums, output);	
		}
		
		return output;
	}
	
	/**
	 * specs is cleared, so setSpecs is needed before the next startProcessing. ownForkAndDish is
	 * reset, so the next run builds its own fork and dish unless setForkAndDish is called again.
	 */
	public void stopProcessing()
	{
		spectrums = null;
		orgSpectrums = null;
		mChan = null;
		fork = null;
		dish = null;
		ownForkAndDish = true;
		analyzer = null;
		synthesizer = null;
		orgDelayer = null;
		orgAnalyzer = null;
		delayed = null;
		output = null;
		specs = null;
		scales = null;
	}

	/**
	 * Only owned fork and dish get sections here. The delay buffer is built just before it is
	 * registered, becoming the section's user data.
	 */
	public void createSerialSections(ISerialSectionFactory factory)
	{
		if (ownForkAndDish)
		{
			fork.createSerialSections(factory);
			dish.createSerialSections(factory);
		}
		analyzer.createSerialSections(factory);
		if (synthesizer != null)
			synthesizer.createSerialSections(factory);
		if (specs.getAntiLeakage() || specs.getRequiresSource())
		{
			setupOrgDelayer(factory.getMtContext());
			orgDelayerSection = factory.createSerialSection(DELAYER_SERIAL_SECTION_NAME, orgDelayer);
			orgAnalyzer.createSerialSections(factory);
		}
	}

	/**
	 * Counterpart that joins existing sections: the delay buffer is taken from the section found
	 * under the shared name instead of being built.
	 */
	public void setSerialSections(ISerialSectionPool pool)
	{
		if (ownForkAndDish)
		{
			fork.setSerialSections(pool);
			dish.setSerialSections(pool);			
		}
		analyzer.setSerialSections(pool);
		if (synthesizer != null)
			synthesizer.setSerialSections(pool);
		if (specs.getAntiLeakage() || specs.getRequiresSource())
		{
			orgDelayerSection = pool.getSerialSection(DELAYER_SERIAL_SECTION_NAME); 
			orgDelayer = (ConcurrentDelayBuffer)orgDelayerSection.getUserData();			
			orgAnalyzer.setSerialSections(pool);
		}
	}
}
