package ch.tachyon.sonics.effect.base.stft.old;

import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.math.Cmplx;

/**
 * STFT analyzer keeping an input history large enough to cover the maximum
 * serial running skew plus one block.
 */
public class StftAnalyzerMem implements IHasSerialSections {
	/**
	 * Main audio block size. The FFT is computed on real values so it's
	 * internal working size is blockSize/2.
	 */
	protected final int blockSize;
	/** The amount of time to skip between 2 blocks. */
	protected final int hopSize;

	/** Number of samples common to 2 successive overlapping chunks. */
	protected final int olaSize;

	/**
	 * The overlap factor: The number of succesive overlapping chunks that
	 * participate in stft at a given position.
	 */
	protected final int overlap;

	/** Number of hops stored in the input history. */
	protected final int numHops;

	/** Size of the input history buffer, in samples. */
	protected final int historySize;

	/** Input hop buffers */
	protected StftBuffer inBuffer;

	/** The analysis window. */
	protected final float[] analysisWindow;

	/** The FFT on {@link #blockSize} real samples. */
	protected final BooFFT fft;

	/** The spectrum: result of the forward FFT. */
	protected final Cmplx[] spectrum;

	/** Work buffer holding the current input block before forward FFT. */
	protected final float[] processBuffer;

	/** Used to synchronize on input hop buffers. */
	protected ISerialSection ss = new DummySerialSection();

	/**
	 * Constructor
	 * 
	 * @param mtContext
	 *            Access to common MT params
	 * @param blockSize
	 *            The size of a block (must be even)
	 * @param hopSize
	 *            The number of samples between two successive blocks
	 * @param analysisWindow
	 *            STFT window to use
	 */
	public StftAnalyzerMem(IMtContext mtContext, int blockSize, int hopSize, float[] analysisWindow) {
		// Each analyzer gets its own FFT instance and work buffer.
		this(mtContext, blockSize, hopSize, analysisWindow, BooFFT.getPrivateInstance(blockSize / 2), new float[blockSize]);
	}

	/** Constructor with a given FFT and work buffer. */
	protected StftAnalyzerMem(IMtContext mtContext, final int blockSize, final int hopSize, float[] analysisWindow,
			BooFFT fft, float[] processBuffer) {
		// Basic buffer props
		this.blockSize = blockSize;
		this.hopSize = hopSize;
		this.olaSize = blockSize - hopSize;

		this.overlap = (blockSize + hopSize - 1) / hopSize;
		// The history holds the maximum skew plus one block of hops, so a lagging worker still
		// finds its block intact.
		this.numHops = mtContext.getSerialRunningMaxSkew() + overlap;

		final int nbBins = blockSize / 2 + 1;

		// Window and buffers
		this.analysisWindow = analysisWindow;

		// Example: hop 256, overlap 4 and skew 2 give 6 hops, which is 1536 samples.
		this.historySize = hopSize * numHops;
		this.inBuffer = new StftBuffer(historySize);

		// FFT per window size and buffers
		this.fft = fft;
		this.spectrum = Cmplx.newArray(nbBins);
		this.processBuffer = processBuffer;
	}

	/**
	 * Do STFT analysis of a hop: append it to the input history, window the
	 * latest block and apply the forward FFT.
	 * 
	 * @param input
	 *            One hop of data, which must have a size matching
	 *            {@link #hopSize}.
	 * @return A set of complex FFT coefficients of the latest block
	 */
	public Cmplx[] analyze(float[] input) {
		if (input.length != hopSize) {
			throw new IllegalArgumentException("Invalid size " + input.length + ". Must match hopSize " + hopSize);
		}
		split(input);
		applyAnalysisWindow();
		// The same spectrum array is overwritten on every call.
		fft.forwR2C(processBuffer, spectrum);

		return spectrum;
	}

	/**
	 * Append one hop to the input history and copy the latest
	 * {@link #blockSize} samples into {@link #processBuffer}.
	 */
	protected void split(final float[] input) {
		// Shift the hopSize buffers in history
		int baseIndex;
		ss.enterSerialSection();
		try {
			// historySize is a multiple of hopSize, so the copy never crosses the end of the ring.
			System.arraycopy(input, 0, inBuffer.buffer, inBuffer.index, hopSize);
			inBuffer.index = (inBuffer.index + hopSize) % historySize;
			// Only the write position is read under the lock. The block itself is read afterwards,
			// relying on the history size.
			baseIndex = inBuffer.index;
		} finally {
			ss.leaveSerialSection();
		}

		// The block starts blockSize behind the write position. Example: index 512, size 1536,
		// block 1024 gives start 1024.
		baseIndex = (baseIndex + historySize - blockSize) % historySize;
		for (int i = 0; i < blockSize; i++) {
			processBuffer[i] = inBuffer.buffer[(i + baseIndex) % historySize];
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
		// The section is named after the class, so instances of the same class share one section
		// and buffer.
		ss = factory.createSerialSection(toString(), inBuffer);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		ss = pool.getSerialSection(toString());
		// Drops this instance's own buffer and uses the shared one.
		inBuffer = (StftBuffer) ss.getUserData();
	}

	@Override
	public String toString() {
		return getClass().getName();
	}
}
