package ch.tachyon.sonics.effect.base.stft.old;

import ch.tachyon.tunnel.utils.numa.ThreadPool0;

import java.util.Map;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.math.Cmplx;

/**
 * Keeps references to the last numHops hops. Per hop, call setInput, pushInput, fetchInputBlock,
 * applyAnalysisWindow, then forwardFFT.
 */
public class StftAnalyzerNuma {
	private static final String DATA_NAME = "ch.tachyon.sonics.stft.analyzer";

	/** Main audio block size. */
	protected final int blockSize;
	/** The amount of time to skip between 2 blocks. */
	protected final int hopSize;

	protected final int olaSize;

	protected final int overlap;
	protected final int numHops;

	/** Input hop buffers */
	protected StftBufferOld inBuffers;

	/** The analysis window. */
	protected final float[] analysisWindow;

	/** The FFT on {@link #blockSize} samples. */
	protected final BooFFT fft;

	/** The spectrum: result of the forward FFT. */
	protected final Cmplx[] spectrum;

	protected final float[] processBuffer;

	// Transient state between setInput, pushInput and fetchInputBlock
	private transient float[] input;
	private transient int baseIndex;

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
	public StftAnalyzerNuma(int blockSize, int hopSize, float[] analysisWindow) {
		this(blockSize, hopSize, analysisWindow, BooFFT.getPrivateInstance(blockSize / 2), new float[blockSize]);
	}

	/** Constructor with a given FFT and work buffer. */
	protected StftAnalyzerNuma(int blockSize, int hopSize, float[] analysisWindow, BooFFT fft, float[] processBuffer) {
		// Basic buffer props
		this.blockSize = blockSize;
		this.hopSize = hopSize;
		this.olaSize = blockSize - hopSize;

		this.overlap = (blockSize + hopSize - 1) / hopSize;
		// Extra slots beyond overlap let lagging threads still find their hops.
		this.numHops = ThreadPool0.getMaxSkew() + overlap;
		final int nbBins = blockSize / 2 + 1;

		// Window and buffers
		this.analysisWindow = analysisWindow;

		this.inBuffers = new StftBufferOld(hopSize, numHops, false);

		// FFT per window size and buffers
		this.fft = fft;
		this.spectrum = Cmplx.newArray(nbBins);
		this.processBuffer = processBuffer;
	}

	/**
	 * @param input
	 *            One hop of data, which must have a size matching
	 *            {@link #hopSize}.
	 */
	public void setInput(float[] input) {
		this.input = input;
	}

	public Cmplx[] getSpectrum() {
		return spectrum;
	}

	public void pushInput() {
		// Stores the reference, not a copy.
		inBuffers.buffers[inBuffers.index] = input;
		// Remembers the newest hop's slot for fetchInputBlock.
		baseIndex = inBuffers.index;
		inBuffers.index = (inBuffers.index + 1) % numHops;
	}

	/**
	 * Copy the last {@link #overlap} pushed hops, oldest first, into
	 * {@link #processBuffer}.
	 */
	public void fetchInputBlock() {
		input = null; // release the reference to the pushed input

		// The oldest hop of the block is overlap - 1 slots back. Example: numHops 6, overlap 4,
		// newest 1 gives (1 + 6 - 3) % 6 = 4.
		baseIndex = (baseIndex + numHops - overlap + 1) % numHops;

		int dst = 0;
		int skip = overlap * hopSize - blockSize;
		for (int k = 0; k < overlap; k++) {
			float[] hopBuffer = inBuffers.buffers[baseIndex];

			baseIndex = (baseIndex + 1) % numHops;
			if (hopBuffer != null) {
				for (int i = skip; i < hopSize; i++) {
					processBuffer[dst++] = hopBuffer[i];
				}
			} else {
				for (int i = skip; i < hopSize; i++) {
					processBuffer[dst++] = 0;
				}
			}
			skip = 0;
		}
	}

	/**
	 * Apply the analysis window to the input block.
	 */
	public void applyAnalysisWindow() {
		for (int i = 0; i < blockSize; i++) {
			processBuffer[i] *= analysisWindow[i];
		}
	}

	public void forwardFFT() {
		fft.forwR2C(processBuffer, spectrum);
	}

	//
	// =============== Accessors ==============
	//

	public int getBlockSize() {
		return blockSize;
	}

	public int getHopSize() {
		return hopSize;
	}

	public int getOverlap() {
		return overlap;
	}

	public int getNbBins() {
		return spectrum.length;
	}

	/**
	 * The first caller registers its ring and later callers adopt it, so all share one history.
	 */
	public void setupCommonData(Map<String, Object> data) {
		if (data.containsKey(DATA_NAME)) {
			inBuffers = (StftBufferOld) data.get(DATA_NAME);
		} else {
			data.put(DATA_NAME, inBuffers);
		}
	}
}
