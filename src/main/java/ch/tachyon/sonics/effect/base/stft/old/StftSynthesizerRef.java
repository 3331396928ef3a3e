/*
 * Performs inverse-FFT overlap-add synthesis, but keeps every windowed block whole in a ring of
 * numSections blocks and sums the overlapping pieces when output is produced. A call claims the
 * next slot under ss1, then fills and windows that slot outside any section, and passes through
 * ss2. It then adds together the parts of the last overlap blocks that cover the current hop. The
 * ring can be shared through section user data or a common data map.
 */
package ch.tachyon.sonics.effect.base.stft.old;

import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;
import ch.tachyon.tunnel.utils.Debug;

import java.util.Map;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

public class StftSynthesizerRef implements IHasSerialSections {

	private static final String SECTION1_NAME = "ch.tachyon.sonics.stft.synthesizer.1";
	private static final String SECTION2_NAME = "ch.tachyon.sonics.stft.synthesizer.2";

	protected final int blockSize;
	protected final int hopSize;
	protected final int olaSize;
	protected final int overlap;

	protected final float[] synthesisWindow, invWindow;
	protected final BooFFT fft;
	protected final int numSections;

	protected StftBufferOld olaBuffers;

	protected ISerialSection ss1 = new DummySerialSection();
	protected ISerialSection ss2 = new DummySerialSection();

	/**
	 * These fields hold per-call state passed from setupOutputBuffer through backwardFFT and
	 * applySynthesisWindow to overlapAdd.
	 */
	protected transient Cmplx[] spectrum;
	protected transient float[] output;
	protected transient int outputIndex;
	protected transient float[] outputBlock;

	public StftSynthesizerRef(IMtContext mtContext, int blockSize, int hopSize, float[] analysisWindow,
			float[] synthesisWindow) {
		this(mtContext, blockSize, hopSize, analysisWindow, synthesisWindow,
				BooFFT.getPrivateInstance(blockSize / 2));

	}

	protected StftSynthesizerRef(IMtContext mtContext, int blockSize, int hopSize, float[] analysisWindow,
			float[] synthesisWindow, BooFFT fft) {
		this.blockSize = blockSize;
		this.hopSize = hopSize;
		this.olaSize = blockSize - hopSize;
		// This is the number of blocks covering one hop, rounded up. blockSize 8 gives 4 with
		// hopSize 2, and (8+2)/3 = 3 with hopSize 3.
		this.overlap = (blockSize + hopSize - 1) / hopSize;
		// overlapAdd reads the current slot and the overlap-1 slots before it, so any slots beyond
		// overlap lie outside what it reads.
		this.numSections = overlap + mtContext.getSerialRunningMaxSkew();

		this.synthesisWindow = synthesisWindow;
		this.invWindow = new float[hopSize];
		boolean result = Windows.fillInverseWindow(analysisWindow, synthesisWindow, invWindow, blockSize, hopSize);
		if (!result) {
			Debug.warn("Cannot create inverse window", new Object[0]);
		}
		this.fft = fft;
		this.olaBuffers = new StftBufferOld(blockSize, numSections, true);
	}

	/** Output size must be = hopSize */
	public void synthesize(Cmplx[] spectrum, float[] output) {
		if (output.length != hopSize) {
			throw new IllegalArgumentException("Invalid size. Must match hopSize " + hopSize);
		}

		this.spectrum = spectrum;
		this.output = output;

		ss1.enterSerialSection();
		try {
			setupOutputBuffer();
		} finally {
			ss1.leaveSerialSection();
		}

		backwardFFT();
		applySynthesisWindow();

		ss2.enterSerialSection();
		try {
			// sync has an empty body, so entering and leaving ss2 is the only work between
			// windowing and overlapAdd.
			sync();
		} finally {
			ss2.leaveSerialSection();
		}

		overlapAdd();
	}

	public void setInOut(Cmplx[] spectrum, float[] output) {
		this.spectrum = spectrum;
		this.output = output;
	}

	public void setupOutputBuffer() {
		// The slot index is kept before advancing because overlapAdd locates older blocks relative
		// to outputIndex.
		outputBlock = olaBuffers.buffers[olaBuffers.index];
		outputIndex = olaBuffers.index;
		olaBuffers.index = (olaBuffers.index + 1) % numSections;
	}

	public void backwardFFT() {
		fft.backC2R(spectrum, outputBlock);
	}

	public void applySynthesisWindow() {
		if (synthesisWindow != null) {
			for (int i = 0; i < outputBlock.length; i++) {
				outputBlock[i] *= synthesisWindow[i];
			}
		}
	}

	public void sync() {
	}

	public void overlapAdd() {
		int shift = overlap - 1;
		// Adding numSections before the modulo keeps the index non-negative when outputIndex is
		// smaller than shift.
		int bufferIndex = (outputIndex + numSections - shift) % numSections;
		// The oldest block's end can fall inside the hop, so samples past blockSize read as zero.
		// With blockSize 8 and hopSize 3, shift 2 gives offset 6, so output takes samples 6 and 7
		// and then 0.
		int bufferOffset = shift * hopSize;
		float[] block = olaBuffers.buffers[bufferIndex];
		for (int i = 0; i < hopSize; i++) {
			output[i] = (bufferOffset + i < blockSize) ? block[bufferOffset + i] : 0f;
		}

		// Newer blocks are added down to the current one at offset 0. Their reads end below
		// (overlap-1)*hopSize, which is less than blockSize, so no bound check is needed; in the
		// example, shift 1 reads 3..5 and shift 0 reads 0..2.
		for (int k = 1; k < overlap; k++) {
			int nextShift = overlap - k - 1;
			int nextBufferIndex = (outputIndex + numSections - nextShift) % numSections;
			int nextBufferOffset = nextShift * hopSize;
			float[] nextBlock = olaBuffers.buffers[nextBufferIndex];
			for (int i = 0; i < hopSize; i++) {
				output[i] += nextBlock[nextBufferOffset + i];
			}
		}
		for (int i = 0; i < hopSize; i++) {
			output[i] *= invWindow[i];
		}
	}

	public int getBlockSize() {
		return blockSize;
	}

	public int getHopSize() {
		return hopSize;
	}

	public int getLatency() {
		return blockSize - hopSize;
	}

	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		ss1 = factory.createSerialSection(SECTION1_NAME, olaBuffers);
		ss2 = factory.createSerialSection(SECTION2_NAME, null);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		ss1 = pool.getSerialSection(SECTION1_NAME);
		olaBuffers = (StftBufferOld) ss1.getUserData();
		ss2 = pool.getSerialSection(SECTION2_NAME);
	}

	public void setupCommonData(Map<String, Object> data) {
		// The first instance to use the map publishes its ring there, and later instances adopt
		// that ring in place of their own.
		if (data.containsKey(SECTION1_NAME)) {
			olaBuffers = (StftBufferOld) data.get(SECTION1_NAME);
		} else {
			data.put(SECTION1_NAME, olaBuffers);
		}
	}
}
