package ch.tachyon.sonics.effect.base.stft.old;

import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.math.Cmplx;

/**
 * Keeps a circular buffer of exactly blockSize samples. Each new hop evicts the oldest one.
 */
public class StftAnalyzerOld implements IHasSerialSections {

	/** Main audio block size. */
	protected final int blockSize;
	/** The amount of time to skip between 2 blocks. */
	protected final int hopSize;

	protected final int olaSize;

	/** Input hop buffers */
	protected StftBuffer inBuffer;

	/** The analysis window. */
	protected final float[] analysisWindow;

	/** The FFT on {@link #blockSize} samples. */
	protected final BooFFT fft;

	/** The spectrum: result of the forward FFT. */
	protected final Cmplx[] spectrum;

	protected final float[] processBuffer;

	/** Used to synchronize on input hop buffers. */
	protected ISerialSection ss = new DummySerialSection();

	/**
	 * Constructor
	 * 
	 * @param blockSize
	 *            The size of a block (must be even)
	 * @param hopSize
	 *            The number of samples between two successive blocks
	 * @param analysisWindow
	 *            STFT window to use
	 */
	public StftAnalyzerOld(final int blockSize, final int hopSize, float[] analysisWindow) {
		this(blockSize, hopSize, analysisWindow, BooFFT.getPrivateInstance(blockSize / 2), new float[blockSize]);
	}

	/** Constructor with a given FFT and work buffer. */
	protected StftAnalyzerOld(final int blockSize, final int hopSize, float[] analysisWindow,
			BooFFT fft, float[] processBuffer) {
		// Basic buffer props
		this.blockSize = blockSize;
		this.hopSize = hopSize;
		this.olaSize = blockSize - hopSize;

		final int nbBins = blockSize / 2 + 1;

		// Window and buffers
		this.analysisWindow = analysisWindow;
		this.inBuffer = new StftBuffer(blockSize);

		// FFT per window size and buffers
		this.fft = fft;
		this.spectrum = Cmplx.newArray(nbBins);
		this.processBuffer = processBuffer;
	}

	/**
	 * Do STFT analysis of a hop: append it to the input buffer, window the
	 * latest block and apply the forward FFT.
	 * 
	 * @param input
	 *            One hop of data, which must have a size matching
	 *            {@link #hopSize}.
	 * @return A set of complex FFT coefficients of the latest block
	 */
	public Cmplx[] analyze(float[] input) {
		if (input.length != hopSize) {
			throw new IllegalArgumentException("Invalid size. Must match hopSize " + hopSize);
		}
		split(input);
		applyAnalysisWindow();
		fft.forwR2C(processBuffer, spectrum);

		return spectrum;
	}

	/**
	 * Append one hop to the circular input buffer and copy the latest
	 * {@link #blockSize} samples into {@link #processBuffer}.
	 */
	protected void split(final float[] input) {
		// Shift the hopSize buffers in history
		ss.enterSerialSection();
		try {
			// input.length equals hopSize here. It fits without wrapping because blockSize is a
			// multiple of hopSize.
			System.arraycopy(input, 0, inBuffer.buffer, inBuffer.index, input.length);
			// After advancing, the index points at the oldest sample, so the block is copied
			// oldest first.
			inBuffer.index = (inBuffer.index + hopSize) % blockSize;

			// The buffer holds only one block and the next hop overwrites it, so the copy must
			// happen inside the section.
			for (int i = 0; i < blockSize; i++) {
				processBuffer[i] = inBuffer.buffer[(i + inBuffer.index) % blockSize];
			}
		} finally {
			ss.leaveSerialSection();
		}
	}

	/**
	 * Apply the analysis window to the input block.
	 */
	protected void applyAnalysisWindow() {
		for (int i = 0; i < blockSize; i++) {
			processBuffer[i] *= analysisWindow[i];
		}
	}

	//
	// =============== Accessors ==============
	//

	/**
	 * Returns the STFT block size.
	 * 
	 * @return the block size.
	 */
	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * Returns the STFT hop size.
	 * 
	 * @return the hop size.
	 */
	public int getHopSize() {
		return hopSize;
	}

	/**
	 * Returns the number complex FFT values that actually has to be processed
	 */
	public int getNbBins() {
		return spectrum.length;
	}

	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		// The section is named after the class, so instances of the same class share one buffer.
		ss = factory.createSerialSection(toString(), inBuffer);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		ss = pool.getSerialSection(toString());
		inBuffer = (StftBuffer) ss.getUserData();
	}

	@Override
	public String toString() {
		return getClass().getName();
	}
}
