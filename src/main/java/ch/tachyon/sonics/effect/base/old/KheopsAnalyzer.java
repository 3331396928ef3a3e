package ch.tachyon.sonics.effect.base.old;

import ch.tachyon.sonics.effect.base.stft.StftAnalyzerMulti;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;

/**
 * This class and its counterpart {@link KheopsSynthesizer} provide various STFT Analyzer instances,
 * one per resolution.<br>
 * <br>
 * All analyzers use the size of the first (base) resolution and the same hop size; each one uses the
 * analysis window shrunk to its own resolution and centered. Example:<br>
 * 
 * 4096, 4096, 2048, 1024, 512<br>
 * <br>
 * will use windows of size :<br>
 * 
 * 4096, 4096, 2048, 1024, 512
 */
public class KheopsAnalyzer implements IHasSerialSections {

	private static final String SECTION_NAME = "ch.tachyon.sonics.kheops.analyzer";

	private final int nbResolutions;
	private final int baseResolution;
	private final int maxOverlap;
	private final int inputSize;

	private final StftAnalyzerMulti[] analyzers;

	/**
	 * The dummy section lets analyze run even when createSerialSections was never called.
	 */
	private ISerialSection ss = new DummySerialSection();

	/**
	 * @param resolutions
	 *            the window lengths used for each spectral analysis, each one dividing the first one
	 * @param inputSize
	 *            the exact length of the uniform audio chunks that will be feeded to this analyzer
	 * @param maxOverlap
	 *            the overlap over the base resolution, which gives the hop size
	 * @param analysisWindow
	 *            the analysis window (null for hanning)
	 */
	public KheopsAnalyzer(final int[] resolutions, final int inputSize, final int maxOverlap, float[] analysisWindow) {

		this.nbResolutions = resolutions.length;
		this.baseResolution = resolutions[0];
		this.maxOverlap = maxOverlap;
		this.inputSize = inputSize;

		this.analyzers = new StftAnalyzerMulti[this.nbResolutions];

		// For example, a base of 8192 with overlap 64 gives a hop of 128. The chunk must be a
		// whole number of hops, and each call yields inputSize / hopSize frames.
		final int hopSize = this.baseResolution / maxOverlap;

		if ((inputSize % hopSize) != 0) {
			throw new IllegalArgumentException();
		}

		for (int i = 0; i < this.nbResolutions; i++) {

			if ((this.baseResolution % resolutions[i]) != 0) {
				throw new IllegalArgumentException("Each resolution must be a power of 2 fraction of the preceding one");
			}

			// Only the first pass replaces a null window. The Hann window has the base length, so
			// every resolution shrinks the same shape.
			if (analysisWindow == null) {
				analysisWindow = WindowsFactory.getHannWindow(this.baseResolution);
			}

			// Every resolution must hold a whole number of hops, and more than one: 1024 with a
			// hop of 128 passes, but 128 does not.
			if (((resolutions[i] % hopSize) != 0) || (resolutions[i] <= hopSize)) {
				throw new IllegalArgumentException("maxOverlap must be sufficiently high to accomodate the lowest resolution");
			}

			// create raw analyzer
			this.analyzers[i] = new StftAnalyzerMulti(this.baseResolution, hopSize, (inputSize / hopSize), shrinkTo(analysisWindow, resolutions[i]), true);
			this.analyzers[i].setName(String.valueOf(resolutions[i]));
		}
	}

	/**
	 * Returns a window of the full length with the shape resampled into size samples around the
	 * centre and zeros elsewhere. For example, shrinking 8192 to 2048 starts at 3072 and takes
	 * every 4th sample.
	 */
	private static float[] shrinkTo(final float[] window, final int size) {

		// alloc result
		final float[] result = new float[window.length];

		// shrink in-phase
		int offset = (window.length - size) / 2;

		for (int i = 0; i < size; i++) {
			result[offset + i] = window[(i * window.length) / size];
		}

		return result;
	}

	/**
	 * Call this method to enable the whole pipeline.
	 */
	public void init() {

		// propagate to subs
		for (StftAnalyzerMulti analyzer : this.analyzers) {
			analyzer.init();
		}
	}

	/**
	 * The overlap over the base resolution, expressed as a multiple of the hop size.
	 * 
	 * @return
	 */
	public int getMaxOverlap() {
		return this.maxOverlap;
	}

	/**
	 * The number of samples that will be required at each analyze step.
	 * 
	 * @return
	 */
	public int getInputSize() {
		return this.inputSize;
	}

	public Cmplx[][][] analyze(final float[] input) {

		// check input size
		if (input.length != this.inputSize) {
			throw new IllegalArgumentException("The length of the input (" + input.length + ") does not match the expected length " + this.inputSize);
		}

		// allocate output storage
		final Cmplx[][][] results = new Cmplx[this.nbResolutions][][];
		final int[] baseIndexes = new int[this.nbResolutions];

		// All resolutions push with the same clock before the single sync, and analysis starts
		// only after it, so the pushed input is in place for every analyzer.
		for (int i = 0; i < this.nbResolutions; i++) {
			baseIndexes[i] = this.analyzers[i].pushInput(input, this.ss.getClock());
		}

		// sync
		this.ss.sync();

		for (int i = 0; i < this.nbResolutions; i++) {
			results[i] = this.analyzers[i].analyzePushedInput(baseIndexes[i]);
		}

		return results;
	}

	// HAS SERIAL SECTIONS IMPLEMENTATION

	@Override
	public void createSerialSections(final ISerialSectionFactory factory) {
		for (StftAnalyzerMulti analyzer : this.analyzers) {
			analyzer.createSerialSections(factory);
		}
		this.ss = factory.createSerialSection(SECTION_NAME, null);
	}

	@Override
	public void setSerialSections(final ISerialSectionPool pool) {
		this.ss = pool.getSerialSection(SECTION_NAME);
		for (StftAnalyzerMulti analyzer : this.analyzers) {
			analyzer.setSerialSections(pool);
		}
	}
}
