package ch.tachyon.sonics.effect.base.stft.old;

import ch.tachyon.sonics.effect.base.stft.StftBufferArr;
import ch.tachyon.tunnel.plugin.opt.thread.DummySerialAccu;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialAccumulator;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.math.Cmplx;

/**
 * Each pushed input holds numHops hops and is kept by clock in a ring of history buffers. A block
 * may span several past inputs.
 */
public class StftAnalyzerAccu implements IHasSerialSections {
	private static final String SECTION_NAME = "ch.tachyon.sonics.stft.analyzer";

	private final int blockSize;
	private final int hopSize;
	private final int numHops;
	private final int overlap;
	private int numHistoryBuffers;

	private StftBufferArr inBuffers;
	private final float[] analysisWindow;

	private BooFFT fft;
	private Cmplx[][] spectrums;
	private float[] processBuffer;

	@SuppressWarnings("unchecked")
	private ISerialAccumulator<float[]> sa = (ISerialAccumulator<float[]>) new DummySerialAccu();

	// Context
	private transient long currentClock;

	public StftAnalyzerAccu(int blockSize, int hopSize, int numHops, float[] analysisWindow) {
		this.blockSize = blockSize;
		this.hopSize = hopSize;
		this.numHops = numHops;
		// Rounds up: 1024 / 256 gives 4, and 1000 / 256 also gives 4.
		this.overlap = (blockSize + hopSize - 1) / hopSize;
		// Example: overlap 4 and numHops 2 give 1 + 2 = 3 buffers. Replaced by the skew-based
		// count once serial sections are set up.
		this.numHistoryBuffers = 1 + (overlap + numHops - 1) / numHops;
		this.analysisWindow = analysisWindow;
	}

	public void init() {
		fft = BooFFT.getInstance(blockSize / 2);
		final int nbBins = blockSize / 2 + 1;
		spectrums = Cmplx.newArray(numHops, nbBins);
		processBuffer = new float[blockSize];
	}

	/**
	 * Wait for the next input to be available (the preceding input has been
	 * processed) then push it in a buffer of inputs.
	 * 
	 * @return baseIndex parameter for {@link #analyze(int)}, or -1 if no input
	 *         was available
	 */
	public int pushNextInput(float[] input) {
		// A null result means no input was available. leaveNext is only called after a successful
		// enter.
		float[] nextInput = sa.enterNext(input);
		if (nextInput != null) {
			currentClock = sa.getCurrentClock();
			int baseIndex = pushInput0(nextInput, currentClock);
			sa.leaveNext();
			return baseIndex;
		}
		return -1;
	}

	public long getMyClock() {
		return sa.getMyClock();
	}

	/**
	 * Return the current audio chunk clock. This clock does not imply a
	 * synchronization between workers, as it always follows the last executed
	 * block.
	 */
	public long getCurrentClock() {
		return currentClock;
	}

	public Cmplx[][] analyze(int baseIndex) {
		for (int hopIndex = 0; hopIndex < numHops; hopIndex++) {
			fetchInputBlock(baseIndex, hopIndex);
			applyAnalysisWindow();
			forwardFFT(spectrums[hopIndex]);
		}
		return spectrums;
	}

	// XXXX do I need to mt sync this?
	private int pushInput0(float[] input, long clock) {
		// Consecutive clocks go to consecutive slots. A slot is overwritten after
		// numHistoryBuffers clocks.
		int index = (int) (clock % numHistoryBuffers);
		// Stores the array reference. The caller's array must stay unchanged while it is in the
		// history.
		inBuffers.buffers[index] = input;
		return index;
	}

	private void fetchInputBlock(int baseIndex, int hopIndex) {
		// Go back to the history buffer holding the first hop of this block
		int backwardOffset = overlap - 1 - hopIndex;
		// Steps back ceil(backwardOffset / numHops) buffers. Example: overlap 4, numHops 2,
		// hopIndex 0 gives offset 3, which is 2 buffers back, hop 1.
		baseIndex = (baseIndex + numHistoryBuffers - (backwardOffset + numHops - 1) / numHops) % numHistoryBuffers;

		// offset of that first hop inside its history buffer
		int offset = ((numHops - backwardOffset % numHops) % numHops) * hopSize;
		int dst = 0;
		int skip = overlap * hopSize - blockSize;
		for (int k = 0; k < overlap; k++) {
			float[] historyBuffer = inBuffers.buffers[baseIndex];
			// A slot not yet filled, at stream start, reads as silence.
			if (historyBuffer != null) {
				for (int i = skip; i < hopSize; i++) {
					processBuffer[dst++] = historyBuffer[i + offset];
				}
			} else {
				for (int i = skip; i < hopSize; i++) {
					processBuffer[dst++] = 0;
				}
			}
			skip = 0;

			offset += hopSize;
			if (offset >= hopSize * numHops) {
				baseIndex = (baseIndex + 1) % numHistoryBuffers;
				offset = 0;
			}
		}
	}

	/**
	 * Apply the analysis window to the input block.
	 */
	private void applyAnalysisWindow() {
		for (int i = 0; i < blockSize; i++) {
			processBuffer[i] *= analysisWindow[i];
		}
	}

	/**
	 * Apply the FFT on the block and store the result in the given spectrum.
	 */
	private void forwardFFT(Cmplx[] spectrum) {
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

	public int getNumHops() {
		return numHops;
	}

	public int getInputSize() {
		return hopSize * numHops;
	}

	public int getOverlap() {
		return overlap;
	}

	public int getNbBins() {
		return blockSize / 2 + 1;
	}

	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		assert inBuffers == null;
		// Both setup paths must use this same formula so that slot indices agree.
		numHistoryBuffers = factory.getMtContext().getAccuRunningMaxSkew(3)
				+ (overlap + numHops - 1) / numHops;
		inBuffers = new StftBufferArr(hopSize, numHistoryBuffers, false);
		sa = factory.createSerialAccumulator(float[].class, SECTION_NAME, inBuffers, 0.6F);
		factory.ensureMinInputHistorySize(overlap);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		numHistoryBuffers = pool.getMtContext().getAccuRunningMaxSkew(3)
				+ (overlap + numHops - 1) / numHops;
		sa = pool.getSerialAccu(SECTION_NAME, float[].class);
		inBuffers = (StftBufferArr) sa.getUserData();
	}
}
