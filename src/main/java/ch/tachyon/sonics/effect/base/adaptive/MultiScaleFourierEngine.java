/*
 * Runs a multi-resolution spectral pipeline. Each input chunk is split into layer signals,
 * analyzed by a pyramid of transforms at several resolutions with several hops per chunk, handed
 * frame by frame to a spectrum processor, and resynthesized into the caller's buffer. When
 * anti-leakage or a source spectrum is needed, a delayed copy of the raw input is analyzed at its
 * own resolutions to cap layer magnitudes and to feed the processor. Calls go setSpecs,
 * startProcessing, createSerialSections or setSerialSections, beginProcessing, then process once
 * per chunk.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.IFourierEngine;
import ch.tachyon.sonics.effect.base.fourier.ISpectrumProcessor;
import ch.tachyon.sonics.effect.base.pyramid.PyramidAnalyzer;
import ch.tachyon.sonics.effect.base.pyramid.PyramidSynthesizer;
import ch.tachyon.sonics.effect.utils.ConcurrentDelayBuffer;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

public class MultiScaleFourierEngine implements IFourierEngine {
	private static final String DELAYER_SERIAL_SECTION_NAME = LockedMultiScaleFourierEngine.class.getName() + " delayer";

	private FourierSpec specs;
	private float[][] mChan;

	private Fork fork;
	private int chunkSize;
	private PyramidAnalyzer analyzer;
	private PyramidSynthesizer synthesizer;
	private ConcurrentDelayBuffer orgDelayer;
	private ISerialSection orgDelayerSection;
	private PyramidAnalyzer orgAnalyzer;
	private float[] delayed;

	@Override
	public void setSpecs(FourierSpec specs) {
		this.specs = specs;
	}

	@Override
	public void startProcessing(IProcessingInfo info) {
		// Chunk length is the base resolution divided by the overlap and rounded, e.g. 4096 at
		// overlap 4 gives 1024; the fork, analyzers and synthesizer all use it.
		chunkSize = (int) (specs.getBaseResolution() / specs.getOverlap() + 0.5f);
		fork = new Fork(1, specs.getSharpInfo(), chunkSize, false, specs.getNoiseMode(), 1.7f);
		analyzer = new PyramidAnalyzer(specs.getMultiScaleResolutions(), chunkSize, specs.getIntOverlap(),
				specs.getAnalysisWindow());
		synthesizer = new PyramidSynthesizer(specs.getMultiScaleResolutions(), chunkSize, specs.getIntOverlap(),
				specs.getModifiedWindow(), specs.getSynthesisWindow(), specs.getPostFftProcessor(),
				specs.getSynthesisShrink(), specs.getEnergyCorrection(), specs.getTimeScale());
		synthesizer.setFourierLatency(specs.getFourierLatency());

		if (specs.getAntiLeakage() || specs.getRequiresSource())
			orgAnalyzer = new PyramidAnalyzer("source", specs.getOrgResolutions(), chunkSize, specs.getIntOverlap(),
					specs.getAnalysisWindow());

	}

	/**
	 * Buffer room is fork latency plus one chunk per unit of allowed serial skew.
	 */
	private void setupSrcDelayer(IMtContext mtContext) {
		// keep input signal around for latency + running skew
		int delayAmount = fork.getLatency();
		int inputSize = fork.getInputSize();
		orgDelayer = new ConcurrentDelayBuffer(delayAmount, delayAmount + inputSize
				* mtContext.getSerialRunningMaxSkew(), inputSize);
	}

	@Override
	public int getFixedChunkLength() {
		return chunkSize;
	}

	@Override
	public int getLatency() {
		// Fork latency stretched by the time scale and rounded, plus synthesizer latency, plus
		// half a base block times the extra stretch; e.g. latency 1000, block 2048 and scale 2
		// give 2000 plus synthesizer latency plus 1024.
		int result = (int) (fork.getLatency() * specs.getTimeScale() + 0.5f) + synthesizer.getLatency();

		result += (int) (synthesizer.getBaseBlockSize() / 2f * (specs.getTimeScale() - 1) + 0.5f);

		return result;
	}

	@Override
	public int getNbScales() {
		return specs.getNbLayers();
	}

	@Override
	public int getNbResolutions() {
		return specs.getNbLayers();
	}

	@Override
	public int getNbBins() {
		// Here the bin count depends on the layer, so this form returns -1 and getNbBins(int)
		// gives the per-layer counts.
		return -1;
	}

	@Override
	public int getNbBins(int layer) {
		// Rounds the resolution up to a power of two before halving, e.g. 3000 becomes 4096 and
		// gives 2049 bins.
		return AudioMath.getCeilingPowerOf2(specs.getMultiScaleResolutions()[layer]) / 2 + 1;
	}

	@Override
	public int getEffectiveResolution(int layer) {
		return (int) (specs.getSharpInfo().layerInfo[layer].getAnalysisResolution() + 0.5f);
	}

	@Override
	public int getNumHops(int scale) {
		return analyzer.getNumHops(scale);
	}

	@Override
	public int getInputHopSize() {
		return specs.getSharpInfo().hopSize;
	}

	@Override
	public int getDistanceBetweenFrames(int res) {
		// Frame spacing for one resolution, e.g. block 2048 at overlap 4 gives 512.
		return analyzer.getBlockSize(res) / analyzer.getOverlap();
	}

	@Override
	public void beginProcessing(IProcessingInfo info) {
		mChan = new float[1][];
		if (specs.getAntiLeakage() || specs.getRequiresSource())
			delayed = new float[chunkSize];

		fork.init();
		analyzer.init();
		synthesizer.init();

		if (specs.getAntiLeakage() || specs.getRequiresSource())
			orgAnalyzer.init();
	}

	@Override
	public float[] process(float[] data, ISpectrumProcessor processor) {
		mChan[0] = data;
		int nbLayers = specs.getNbLayers();

		fork.process(mChan);
		float frames[][] = fork.getOutputs(0);
		// Reverses the fork's layer order in place before analysis; with 4 layers 0 swaps with 3
		// and 1 with 2, and with an odd count the middle layer stays put.
		for (int i = 0; i < nbLayers / 2; i++) {
			float[] temp = frames[i];
			frames[i] = frames[nbLayers - i - 1];
			frames[nbLayers - i - 1] = temp;
		}

		Cmplx[][][] orgSpectrums = null;

		// The raw chunk is pushed and popped around one sync of the delayer section, then the
		// delayed samples are analyzed once per source resolution.
		if (specs.getAntiLeakage() || specs.getRequiresSource()) {
			long delayerClock = orgDelayerSection.getClock();
			orgDelayer.push(data, delayerClock);
			orgDelayerSection.sync();
			orgDelayer.pop(delayed, delayerClock);

			orgSpectrums = orgAnalyzer.analyzeInEachRes(delayed);
		}

		long clock = analyzer.getClock();
		Cmplx[][][] spectrums = analyzer.analyze(frames);

		// Caps every bin above the source magnitude at that magnitude, for each hop of every
		// resolution except the last, e.g. 2 against 0.5 scales by 0.25.
		if (specs.getAntiLeakage()) {
			for (int r = 0; r < nbLayers - 1; r++) {
				for (int k = 0; k < spectrums[r].length; k++) {
					Cmplx[] orgSpectrum = orgSpectrums[r][k];
					Cmplx[] spectrum = spectrums[r][k];
					for (int i = 0; i < spectrum.length; i++) {
						float sigMag = spectrum[i].magApprox();
						float orgMag = orgSpectrum[i].magApprox();
						if (orgMag < sigMag) {
							spectrum[i].mul(orgMag / sigMag);
						}
					}
				}
			}
		}

		for (int step = 0; step < processor.getNumSteps(); step++) {
			for (int r = 0; r < spectrums.length; r++) {
				Cmplx[][] frame = spectrums[r];
				// Without a required source the processor reads and writes the same frames.
				Cmplx[][] orgFrame = specs.getRequiresSource() ? orgSpectrums[r] : spectrums[r];
				int numHops = analyzer.getNumHops(r);
				assert (frame.length == numHops) && (orgFrame.length == numHops);
				for (int k = 0; k < frame.length; k++) {
					// The frame number runs across chunks: clock 10 with 4 hops at hop 2 gives 42,
					// so every hop of every chunk gets its own number.
					processor.process(r, r, orgFrame[k], frame[k], k, clock * numHops + k, step);
				}
			}
			processor.afterStep(step, clock);
		}

		// The synthesizer writes the output into data, replacing the input samples.
		synthesizer.synthesize(spectrums, data);
		return data;
	}

	@Override
	public void stopProcessing() {
		mChan = null;
		fork = null;
		analyzer = null;
		orgAnalyzer = null;
		delayed = null;
		synthesizer = null;
	}

	/**
	 * startProcessing must run first, since it builds the fork, analyzers and synthesizer; the
	 * delayer is stored as section user data for setSerialSections to reuse.
	 */
	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		fork.createSerialSections(factory);
		analyzer.createSerialSections(factory);
		synthesizer.createSerialSections(factory);
		if (specs.getAntiLeakage() || specs.getRequiresSource()) {
			setupSrcDelayer(factory.getMtContext());
			orgDelayerSection = factory.createSerialSection(DELAYER_SERIAL_SECTION_NAME,
					orgDelayer);
			orgAnalyzer.createSerialSections(factory);
		}
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		fork.setSerialSections(pool);
		analyzer.setSerialSections(pool);
		synthesizer.setSerialSections(pool);
		// Gets the delayer back from the pool instead of building a new one.
		if (specs.getAntiLeakage() || specs.getRequiresSource()) {
			orgDelayerSection = pool.getSerialSection(DELAYER_SERIAL_SECTION_NAME);
			orgDelayer = (ConcurrentDelayBuffer) orgDelayerSection.getUserData();
			orgAnalyzer.setSerialSections(pool);
		}
	}
}
