/*
 * Turns each spectrum back into hopSize output samples by inverse FFT, optional synthesis
 * windowing and overlap-add. The tail of every block waits in a ring of olaSize samples. Each call
 * mixes the ring's oldest hop with the head of the new block, scales the sum by invWindow, and
 * stores the rest of the block into the ring. The ring update runs inside a serial section that
 * can share the ring through a factory or a pool.
 */
package ch.tachyon.sonics.effect.base.stft.old;

import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;
import ch.tachyon.tunnel.utils.Debug;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

public class StftSynthesizerOld implements IHasSerialSections {

	protected final int blockSize;
	protected final int hopSize;
	/**
	 * This is the length of the pending-tail ring. For example, blockSize 8 and hopSize 2 give 6.
	 */
	protected final int olaSize;

	protected final float[] synthesisWindow, invWindow;
	protected final BooFFT fft;
	protected final float[] processBuffer;

	protected StftBuffer olaBuffer;

	protected ISerialSection ss = new DummySerialSection();

	public StftSynthesizerOld(int blockSize, int hopSize, float[] analysisWindow, float[] synthesisWindow) {
		this(blockSize, hopSize, analysisWindow, synthesisWindow,
				BooFFT.getPrivateInstance(blockSize / 2), new float[blockSize]);

	}

	protected StftSynthesizerOld(int blockSize, int hopSize, float[] analysisWindow, float[] synthesisWindow,
			BooFFT fft, float[] processBuffer) {
		this.blockSize = blockSize;
		this.hopSize = hopSize;
		this.olaSize = blockSize - hopSize;

		this.synthesisWindow = synthesisWindow;
		this.invWindow = new float[hopSize];
		// invWindow holds one gain for each sample of a hop and is applied after summing. If
		// filling it fails, only a warning is logged and construction continues.
		boolean result = Windows.fillInverseWindow(analysisWindow, synthesisWindow, invWindow, blockSize, hopSize);
		if (!result) {
			Debug.warn("Cannot create inverse window", new Object[0]);
		}
		this.fft = fft;
		this.processBuffer = processBuffer;
		this.olaBuffer = new StftBuffer(olaSize);
	}

	/** Output size must be = hopSize */
	public void synthesize(Cmplx[] spectrum, float[] output) {
		if (output.length != hopSize) {
			throw new IllegalArgumentException("Invalid size. Must match hopSize " + hopSize);
		}

		fft.backC2R(spectrum, processBuffer);
		applySynthesisWindow();
		overlapAdd(output);
	}

	protected void applySynthesisWindow() {
		if (synthesisWindow != null) {
			for (int i = 0; i < processBuffer.length; i++) {
				processBuffer[i] *= synthesisWindow[i];
			}
		}

	}

	protected void overlapAdd(float[] output) {
		ss.enterSerialSection();
		try {
			for (int i = 0; i < hopSize; i++) {
				output[i] = (olaBuffer.buffer[(i + olaBuffer.index) % olaSize] + processBuffer[i]) * invWindow[i];
			}
			// After the index moves on by hopSize, relative positions 0..olaSize-hopSize-1 still
			// hold tails of earlier blocks, so new samples are added there. The last hopSize
			// positions are the slots just read, so they are overwritten, which also discards the
			// consumed values. With olaSize 6 and hopSize 2, positions 0..3 get
			// processBuffer[2..5] added and positions 4..5 take processBuffer[6..7].
			olaBuffer.index = (olaBuffer.index + hopSize) % olaSize;
			for (int i = 0; i < olaSize - hopSize; i++) {
				olaBuffer.buffer[(i + olaBuffer.index) % olaSize] += processBuffer[i + hopSize];
			}
			for (int i = olaSize - hopSize; i < olaSize; i++) {
				olaBuffer.buffer[(i + olaBuffer.index) % olaSize] = processBuffer[i + hopSize];
			}
		} finally {
			ss.leaveSerialSection();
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
		// The ring is registered as user data under the class name, so instances of the same class
		// look up the same section.
		ss = factory.createSerialSection(toString(), olaBuffer);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		ss = pool.getSerialSection(toString());
		// This instance then uses the ring stored with the pooled section instead of its own.
		olaBuffer = (StftBuffer) ss.getUserData();
	}

	public String toString() {
		return this.getClass().getName();
	}
}
