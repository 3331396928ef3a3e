package ch.tachyon.sonics.effect.base.old;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;

abstract public class KheopsPushEffectBase extends EffectBase implements IPushEffect, IStartStop, IBeginProcessing, IFixedChunkLength, ILatency, IHasSerialSections {

	private static final int[] RESOLUTIONS = new int[] { 8192, 4096, 2048, 1024 };
	private static final float[] SPLIT_FREQS = new float[] { 3700, 6400, 10000 };
	private static final int OUT_MUL = 2;

	/**
	 * The overlap factor over the base analysis window length. This controls the amount of
	 * computation required.
	 */
	private int overlap = 64;

	/** The analysis window shape (if null, a hanning window is used for analysis) */
	private float[] analysisWindow;

	/** The synthesis window shape */
	private float[] synthesisWindow;

	private boolean rotate;

	private boolean energyCorrection = true;

	private KheopsAnalyzer analyzer;
	private KheopsSynthesizer synthesizer;
	private float[] output;
	private transient float sampleRate;
	private transient Cmplx[][] source;
	private transient Cmplx[][] frame;

	// STATIC PARAMETERS

	/**
	 * The size of the main windows used by sub analyzers (the longest one, even when using shrinked windows)
	 * 
	 * @return (bins)
	 */
	protected final int getBaseResolution() {
		return RESOLUTIONS[0];
	}

	// DYNAMIC PARAMETERS

	/**
	 * The overlap factor over the base analysis window size in resolution 0. This factor controls the
	 * amount of computation required.
	 */
	protected int getOverlap() {
		return this.overlap;
	}

	protected void setOverlap(final int overlap) {
		this.overlap = overlap;
	}

	protected float[] getAnalysisWindow() {
		return this.analysisWindow;
	}

	protected void setAnalysisWindow(final float[] analysisWindow) {
		this.analysisWindow = analysisWindow;
	}

	protected float[] getSynthesisWindow() {
		return this.synthesisWindow;
	}

	protected void setSynthesisWindow(final float[] synthesisWindow) {
		this.synthesisWindow = synthesisWindow;
	}

	protected void setRotate(boolean rotate) {
		this.rotate = rotate;
	}

	protected void setEnergyCorrection(boolean energyCorrection) {
		this.energyCorrection = energyCorrection;
	}

	// PUSH EFFECT IMPLEMENTATION

	@Override
	public void startProcessing(final IProcessingInfo info) {

		// prepare values
		final int blockSize = RESOLUTIONS[0];
		// For example, 8192 / 64 gives a hop of 128 samples.
		final int hopSize = blockSize / this.overlap;

		// determine the input size
		int numHops = 1;
		// Rounds the host's preferred length down to whole hops, with a minimum of one. A length
		// of 1000 becomes 7 hops = 896, and a non-positive or shorter length gives 128.
		final int chunkLength = info.getHostPreferredChunkLength();
		if (chunkLength > 0) {
			numHops = chunkLength / hopSize;
			if (numHops < 1) {
				numHops = 1;
			}
		}
		final int inputSize = hopSize * numHops;

		info.negociateFixedChunkLength(inputSize);

		this.analyzer = new KheopsAnalyzer(RESOLUTIONS, inputSize, this.overlap, this.analysisWindow);
		// Twice the chunk length at half the overlap makes the synthesizer hop twice the analysis
		// hop, so each call writes 2 * inputSize samples.
		this.synthesizer = new KheopsSynthesizer(RESOLUTIONS, inputSize * OUT_MUL, this.overlap / OUT_MUL, this.analysisWindow,
				this.synthesisWindow, this.rotate, this.energyCorrection);
		this.output = new float[inputSize * OUT_MUL];
		this.sampleRate = info.getSampleRate();
	}

	@Override
	public boolean canWriteFasterThanRead() {
		return true;
	}

	@Override
	public int getFixedChunkLength() {
		// Only valid after startProcessing has built the analyzer.
		return this.analyzer.getInputSize();
	}

	@Override
	public int getLatency(final IoDirection ioDirection) {
		return this.synthesizer.getLatency();
	}

	@Override
	public void beginProcessing(final IProcessingInfo info) {
		this.analyzer.init();
		this.synthesizer.init();
	}

	@Override
	public void process(final float[] input, int length, final ISingleChanAudioSink target) {

		// analyze input to create spectrums
		Cmplx[][][] spectrums = this.analyzer.analyze(input);

		// Must run before summing, so that each bin of the sum comes from the resolution owning
		// its band.
		splitFrequencies(spectrums);

		final Cmplx[][] sources = fillSumOfResolutions(spectrums);

		// Changes made through frame point into spectrums and so reach the synthesizer. source is
		// a separate summed copy.
		for (int k = 0; k < spectrums[0].length; k++) {

			final Cmplx[][] frame = getFrame(k, spectrums);

			// apply specialized spectral correction method
			processSpectrum(sources[k], frame);
		}

		// synthesize the resulting sources spectrums
		this.synthesizer.synthesize(spectrums, this.output);

		// truncate the output of a shorter (last) chunk
		if (length == input.length) {
			target.writeSamples(this.output);
		} else {
			final float[] lastOutput = new float[(length * this.output.length) / input.length];
			System.arraycopy(this.output, 0, lastOutput, 0, lastOutput.length);
			target.writeSamples(lastOutput);
		}
	}

	private void splitFrequencies(final Cmplx[][][] spectrums) {

		for (int r = 0; r < spectrums.length; r++) {

			// Resolution r owns the band from SPLIT_FREQS[r-1] to SPLIT_FREQS[r]. The first band
			// starts at 0 Hz and the last ends at the Nyquist frequency.
			float lowFreq = (r == 0) ? 0 : SPLIT_FREQS[r - 1];
			float hihFreq = (r >= SPLIT_FREQS.length) ? this.sampleRate / 2 : SPLIT_FREQS[r];

			float lowR = lowFreq / this.sampleRate;
			float hihR = hihFreq / this.sampleRate;

			// Bins are counted on the base length because every analyzer transforms RESOLUTIONS[0]
			// samples.
			final int res = RESOLUTIONS[0];
			final int lowBin = cut2bin(res, lowR, -1);
			final int hihBin = cut2bin(res, hihR, 1);

			for (int k = 0; k < spectrums[r].length; k++) {

				final Cmplx[] spectrum = spectrums[r][k];

				for (int i = 0; i < spectrum.length; i++) {
					if (i < lowBin || i > hihBin) {
						spectrum[i].set(0, 0);
					}
				}
			}
		}
	}

	private int cut2bin(final int fftSize, final float freq, final int rounding) {

		final int nbBins = (fftSize / 2) + 1;

		// Rounding -1 adds 0 and truncates, while +1 adds 0.9998 and so rounds up. The low edge
		// rounds down and the high edge up, so neighbouring bands both keep the boundary bins. For
		// example, 3700 Hz at 48000 Hz is bin 631.47: the lower band keeps up to 632 and the upper
		// band from 631.
		final float offset = (rounding + 1) * 0.4999f;

		int result = (int) ((freq * fftSize) + offset);

		// Clamps to 0..4096 for the 8192-point base transform.
		if (result < 0) {
			result = 0;
		} else if (result >= nbBins) {
			result = nbBins - 1;
		}

		return result;
	}

	private Cmplx[][] fillSumOfResolutions(final Cmplx[][][] spectrums) {

		final int nbResolutions = spectrums.length;
		final int nbFrames = spectrums[0].length;
		final int nbBins = spectrums[0][0].length;

		// allocate mix storage if not already done
		if (this.source == null) {
			this.source = Cmplx.newArray(nbFrames, nbBins);
		}

		// first, copy r0
		final Cmplx[][] rSpectrums = spectrums[0];

		for (int k = 0; k < nbFrames; k++) {

			final Cmplx[] rkSpectrum = rSpectrums[k];
			final Cmplx[] kSource = this.source[k];

			for (int i = 0; i < nbBins; i++) {
				kSource[i].set(rkSpectrum[i]);
			}
		}

		// second, sum the rested resolutions
		for (int r = 1; r < nbResolutions; r++) {

			final Cmplx[][] rSpectrums1 = spectrums[r];

			for (int k = 0; k < nbFrames; k++) {

				final Cmplx[] rkSpectrum = rSpectrums1[k];
				final Cmplx[] kSource = this.source[k];

				for (int i = 0; i < nbBins; i++) {
					kSource[i].add(rkSpectrum[i]);
				}
			}
		}

		return this.source;
	}

	private Cmplx[][] getFrame(final int k, final Cmplx[][][] spectrums) {

		final int nbResolutions = spectrums.length;
		final int nbBins = spectrums[0][0].length;

		// allocate frame storage if not already done
		if (this.frame == null) {
			this.frame = new Cmplx[nbResolutions][nbBins];
		}

		// get the frame r,k for each resolution
		for (int r = 0; r < nbResolutions; r++) {
			this.frame[r] = spectrums[r][k];
		}

		return this.frame;
	}

	abstract protected void processSpectrum(Cmplx[] source, Cmplx[][] frame);

	protected final int getNbResolutions() {
		return RESOLUTIONS.length;
	}

	protected final int getNbBins() {
		return (RESOLUTIONS[0] / 2) + 1;
	}

	@Override
	public void stopProcessing() {

		this.source = null;
		this.analyzer = null;
		this.synthesizer = null;
		this.output = null;
		this.frame = null;
	}

	// HAS SERIAL SECTIONS IMPLEMENTATION

	@Override
	public void createSerialSections(final ISerialSectionFactory factory) {
		this.analyzer.createSerialSections(factory);
		this.synthesizer.createSerialSections(factory);
	}

	@Override
	public void setSerialSections(final ISerialSectionPool pool) {
		this.analyzer.setSerialSections(pool);
		this.synthesizer.setSerialSections(pool);
	}
}
