/*
 * Defines the base for single-channel push effects that reshape audio in the frequency domain at
 * several resolutions. Each fixed-length input chunk goes through the Fork and then the Dish to
 * become five scale signals, which the pyramid analyzer turns into spectra. A copy of the input,
 * delayed by the Fork and Dish latency, is analyzed at four scales and caps the magnitudes of the
 * matching spectra. Each frame is then passed to the subclass's processSpectrum and resynthesized
 * into twice as many samples. startProcessing must run first, then createSerialSections or
 * setSerialSections, then beginProcessing, before any call to process.
 */
package ch.tachyon.sonics.effect.base.old;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.sonics.effect.base.adaptive.Dish;
import ch.tachyon.sonics.effect.base.adaptive.Fork;
import ch.tachyon.sonics.effect.base.adaptive.SharpInfo;
import ch.tachyon.sonics.effect.base.pyramid.PyramidAnalyzer;
import ch.tachyon.sonics.effect.base.pyramid.PyramidSynthesizer;
import ch.tachyon.sonics.effect.utils.ConcurrentDelayBuffer;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

abstract public class AdaptivePushEffectBase extends EffectBase implements IPushEffect, IStartStop, IBeginProcessing, IFixedChunkLength, ILatency, IHasSerialSections {

	/**
	 * Key under which the delay buffer is stored as user data of its serial section, so
	 * setSerialSections can fetch the same buffer back from the pool.
	 */
	private static final String ORG_DELAYER_SERIAL_SECTION_NAME = AdaptivePushEffectBase.class.getName() + " delayer";

	private static final int NB_LAYERS = 2;
	/**
	 * Row 0 starts at 2048 and row 1 at 16384; MAX_RES and MIN_RES are read from these rows, which
	 * gives a ratio of 16384 / 1024 = 16.
	 */
	private static final int[][] RESOLUTIONS = new int[][] { { 2048, 2048, 1024, 1024, 1024 }, { 16384, 8192, 4096, 2048, 1024 } };
	private static final int NB_SCALES = 5;
	private static final int[] SCALES = new int[] { 16384, 8192, 4096, 2048, 1024 };
	private static final int[] ORG_SCALES = new int[] { 16384, 8192, 4096, 2048 };
	private static final float[] SPLIT_FREQS = new float[] { 1250, 3700, 6400, 10000 };
	private static final int MAX_RES = RESOLUTIONS[NB_LAYERS - 1][0];
	private static final int MIN_RES = RESOLUTIONS[0][NB_SCALES - 1];
	/**
	 * Factor by which the synthesized output is longer than the input chunk, e.g. 2048 input
	 * samples give 4096 output samples.
	 */
	private static final int OUT_MUL = 2;

	/**
	 * The overlap factor over the base analysis window length. This controls the amount of
	 * computation required.
	 */
	private int overlap = 8;

	/**
	 * One-element channel array that wraps the mono input, because the Fork takes an array of
	 * channels.
	 */
	private float[][] mChan;
	private Fork fork;
	private Dish dish;

	private int chunkSize;
	private float[] analysisWindow;
	private float[] synthesisWindow;
	private boolean rotate;
	private float shrinkEnergyCorrection = 4;
	private PyramidAnalyzer analyzer;
	private PyramidSynthesizer synthesizer;
	private float[] output;

	private ConcurrentDelayBuffer orgDelayer;
	private ISerialSection orgDelayerSection;
	private PyramidAnalyzer orgAnalyzer;
	private float[] delayed;

	// STATIC PARAMETERS

	/**
	 * The size of the windows used by sub analyzers (the longest one, even when using shrinked windows)
	 * 
	 * @return (bins)
	 */
	protected final int getBaseResolution() {
		// Already a power of two, so this is 16384.
		return AudioMath.getCeilingPowerOf2(SCALES[0]);
	}

	// DYNAMIC PARAMETERS

	/**
	 * The overlap factor over the base analysis window length. This factor controls the amount of
	 * computation required.
	 * 
	 * @return
	 */
	protected int getOverlap() {
		return overlap;
	}

	protected void setOverlap(final int overlap) {
		this.overlap = overlap;
	}

	protected float[] getAnalysisWindow() {
		return analysisWindow;
	}

	protected void setAnalysisWindow(final float[] analysisWindow) {
		this.analysisWindow = analysisWindow;
	}

	protected float[] getSynthesisWindow() {
		return synthesisWindow;
	}

	protected void setSynthesisWindow(final float[] synthesisWindow) {
		this.synthesisWindow = synthesisWindow;
	}

	protected boolean isRotate() {
		return rotate;
	}

	protected void setRotate(boolean rotate) {
		this.rotate = rotate;
	}

	protected float getShrinkEnergyCorrection() {
		return shrinkEnergyCorrection;
	}

	protected void setShrinkEnergyCorrection(float shrinkEnergyCorrection) {
		this.shrinkEnergyCorrection = shrinkEnergyCorrection;
	}

	// PUSH EFFECT IMPLEMENTATION

	@Override
	public void startProcessing(final IProcessingInfo info) {

		// prepare values
		chunkSize = AudioMath.getCeilingPowerOf2(SCALES[0]) / overlap;

		// build sharp info
		SharpInfo sharpInfoSplit = new SharpInfo(MAX_RES, 2, MAX_RES / MIN_RES, MAX_RES, 16f, true, 2f, info.getSampleRate());

		// build and initialize pipeline
		fork = new Fork(1, sharpInfoSplit, chunkSize, false, false, 1.7f);
		// The Dish is sized from the Fork's input size, so the Fork must be built first.
		dish = new Dish(RESOLUTIONS, SPLIT_FREQS, fork.getInputSize(), 512, info.getSampleRate());
		analyzer = new PyramidAnalyzer(SCALES, chunkSize, overlap, analysisWindow);
		// Halving the overlap while doubling the chunk length keeps the hop at 16384 / (8 / 2) =
		// 4096, equal to one output chunk; an odd overlap is truncated by integer division.
		synthesizer = new PyramidSynthesizer(SCALES, chunkSize * OUT_MUL, overlap / OUT_MUL, analysisWindow, synthesisWindow, null, shrinkEnergyCorrection, true, rotate ? 2f : 1f);
		// Uses only the four largest scales; the 1024 scale has no source reference.
		orgAnalyzer = new PyramidAnalyzer("source", ORG_SCALES, chunkSize, overlap, analysisWindow);
	}

	private void setupSrcDelayer(IMtContext mtContext) {
		// The source is delayed by the Fork and Dish latency so that it lines up in time with the
		// scale signals it bounds.
		final int delayAmount = fork.getLatency() + dish.getLatency();
		final int inputSize = fork.getInputSize();
		// The capacity adds one input chunk per step of allowed serial skew, so pushes that run
		// ahead of pops do not overwrite unread data.
		orgDelayer = new ConcurrentDelayBuffer(delayAmount, delayAmount + inputSize * (mtContext.getSerialRunningMaxSkew()), inputSize);
	}

	@Override
	public boolean canWriteFasterThanRead() {
		return true;
	}

	@Override
	public int getLatency(final IoDirection ioDirection) {
		// Reads the Fork, Dish and synthesizer, so it is only valid after startProcessing.
		return fork.getLatency() + dish.getLatency() + synthesizer.getLatency();
	}

	@Override
	public int getFixedChunkLength() {
		return chunkSize;
	}

	protected int getNbBins() {
		return -1;
	}

	@Override
	public void beginProcessing(final IProcessingInfo info) {

		// create and initialize cache stuff
		mChan = new float[1][];
		delayed = new float[chunkSize];
		// Twice the chunk length, matching the synthesizer's output chunk.
		output = new float[chunkSize * OUT_MUL];
		fork.init();
		dish.init();
		analyzer.init();
		synthesizer.init();
		orgAnalyzer.init();
	}

	@Override
	public void process(final float[] input, int length, final ISingleChanAudioSink target) {

		// fork the input into bands
		mChan[0] = input;
		fork.process(mChan);

		float[][] layers = fork.getOutputs(0);
		float[][] scales = dish.process(layers);

		// reverse the order of the scales
		for (int i = 0; i < NB_LAYERS; i++) {
			// The swaps exchange 0 with 4 and 1 with 3 and leave index 2 in place, which reverses
			// all five scales.
			float[] temp = scales[i];
			scales[i] = scales[NB_SCALES - i - 1];
			scales[NB_SCALES - i - 1] = temp;
		}

		// launch the general analysis
		long delayerClock = this.orgDelayerSection.getClock();
		// The push and pop use the same clock value, and sync sits between them, so each pop reads
		// the chunk that matches this call.
		this.orgDelayer.push(input, delayerClock);
		this.orgDelayerSection.sync();
		this.orgDelayer.pop(delayed, delayerClock);

		Cmplx[][][] orgSpectrums = orgAnalyzer.analyzeInEachRes(delayed);
		Cmplx[][][] spectrums = analyzer.analyze(scales);

		// limit the magnitudes to those of the delayed source
		for (int r = 0; r < ORG_SCALES.length; r++) {
			// r only covers the ORG_SCALES resolutions, so the last (1024) resolution is never
			// limited.
			for (int k = 0; k < spectrums[r].length; k++) {

				final Cmplx[] orgSpectrum = orgSpectrums[r][k];
				final Cmplx[] spectrum = spectrums[r][k];

				for (int i = 0; i < spectrum.length; i++) {

					final float sigMag = spectrum[i].magApprox();
					final float orgMag = orgSpectrum[i].magApprox();

					// This branch is taken only when sigMag is greater than orgMag, which is at
					// least zero, so the division never divides by zero. The scaling brings the
					// bin's magnitude down to the source's magnitude.
					if (orgMag < sigMag) {
						spectrum[i].mul(orgMag / sigMag);
					}
				}
			}
		}

		// Runs after the limiting step, so every frame of every resolution reaches processSpectrum
		// already bounded by the source.
		for (int r = 0; r < spectrums.length; r++) {
			final Cmplx[][] frames = spectrums[r];
			for (int k = 0; k < frames.length; k++) {

				final Cmplx[] spectrum = frames[k];

				// apply specialized spectral correction method
				processSpectrum(spectrum);
			}
		}

		// synthesize the resulting sources spectrums
		synthesizer.synthesize(spectrums, output);

		// truncate the output of a shorter (last) chunk
		if (length == input.length) {
			target.writeSamples(output);
		} else {
			// Keeps the same output-to-input ratio, e.g. a last chunk of 1000 out of 2048 samples
			// yields 2000 of the 4096 output samples.
			float[] lastOutput = new float[(length * output.length) / input.length];
			System.arraycopy(output, 0, lastOutput, 0, lastOutput.length);
			target.writeSamples(lastOutput);
		}
	}

	protected abstract void processSpectrum(Cmplx[] spectrum);

	@Override
	public void stopProcessing() {

		mChan = null;
		fork = null;
		analyzer = null;
		orgAnalyzer = null;
		orgDelayer = null;
		delayed = null;
		synthesizer = null;
		output = null;
	}

	// HAS SERIAL SECTION IMPLEMENTATION

	@Override
	public void createSerialSections(final ISerialSectionFactory factory) {
		this.fork.createSerialSections(factory);
		this.dish.createSerialSections(factory);
		this.analyzer.createSerialSections(factory);
		this.synthesizer.createSerialSections(factory);
		// Needs the Fork and Dish latencies, so startProcessing must already have run; the buffer
		// is created here before it is registered with its section.
		setupSrcDelayer(factory.getMtContext());
		this.orgDelayerSection = factory.createSerialSection(ORG_DELAYER_SERIAL_SECTION_NAME, this.orgDelayer);
		this.orgAnalyzer.createSerialSections(factory);
	}

	@Override
	public void setSerialSections(final ISerialSectionPool pool) {
		this.fork.setSerialSections(pool);
		this.dish.setSerialSections(pool);
		this.analyzer.setSerialSections(pool);
		this.synthesizer.setSerialSections(pool);
		this.orgDelayerSection = pool.getSerialSection(ORG_DELAYER_SERIAL_SECTION_NAME);
		// Gets back the buffer that createSerialSections stored, so every user of the pool shares
		// one delay line.
		this.orgDelayer = (ConcurrentDelayBuffer) this.orgDelayerSection.getUserData();
		this.orgAnalyzer.setSerialSections(pool);
	}
}
