/*
 * Runs a batched short-time Fourier transform with Hann windowing and overlap-add resynthesis,
 * several hops per call. A caller first calls createSerialSections or setSerialSections so the
 * ring buffers exist, then init, then analyze, edits the returned spectra in place, and calls
 * synthesize. Only the ring-buffer updates run inside serial sections, so instances sharing those
 * buffers keep one continuous stream. The FFTs run outside the sections.
 */
package ch.tachyon.sonics.effect.base.stft.old;

import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

public class FastStftEngine implements IHasSerialSections {
	private static final String ANALYZER_SECTION_NAME = "FastStftEngine.analyzer";
	private static final String SYNTHESIZER_SECTION_NAME = "FastStftEngine.synthesizer";
	private final int numHops;

	private final int blockSize;
	private final int hopSize;
	private final int overlapFactor;
	private final int olaSize;
	private final int nbBins;

	// Analysis
	private Buffer inBuffer;
	private float[][] inputBlocks;
	private BooFFT fft;
	private Cmplx[][] spectrums;

	// Synthesis
	private float correction;
	private final boolean synthesisWindow;
	private float[][] outBlocks;
	private Buffer olaBuffer;

	static class Buffer {
		public final float[] buffer;
		public int index;

		public Buffer(int size) {
			buffer = new float[size];
		}
	}

	private ISerialSection analyzerSection = new DummySerialSection();
	private ISerialSection synthesizerSection = new DummySerialSection();

	public FastStftEngine(int numHops, int blockSize, int overlapFactor, boolean synthesisWindow) {
		this.numHops = numHops;
		this.overlapFactor = overlapFactor;
		// A second Hann window at synthesis needs more overlap to sum back to a constant, so the
		// minimum rises from 2 to 4.
		int minOverlap = synthesisWindow ? 4 : 2;
		if (overlapFactor < minOverlap || (overlapFactor & (overlapFactor - 1)) != 0) {
			throw new IllegalArgumentException("overlapFactor must be a power of two >= " + minOverlap);
		}
		this.blockSize = blockSize;
		// Example: blockSize 1024 with overlapFactor 4 gives hopSize 256, olaSize 768 and nbBins
		// 513.
		this.hopSize = blockSize / overlapFactor;
		if ((hopSize & (hopSize - 1)) != 0) {
			throw new IllegalArgumentException("blockSize / overlapFactor must be a power of 2");
		}
		this.olaSize = blockSize - hopSize;
		this.nbBins = blockSize / 2 + 1;
		this.synthesisWindow = synthesisWindow;
	}

	public void init() {
		// Analyzer
		inputBlocks = new float[numHops][blockSize];
		// The real-to-complex FFT works on blockSize/2 complex points.
		fft = BooFFT.getInstance(blockSize / 2);
		spectrums = Cmplx.newArray(numHops, nbBins);

		// Synthesizer
		correction = Windows.getHannCorrection(overlapFactor, (synthesisWindow ? 2 : 1));
		outBlocks = new float[numHops][blockSize];
	}

	public Cmplx[][] analyze(float[] input) {
		if (input.length != hopSize * numHops) {
			throw new IllegalArgumentException("Invalid size. Must match hopSize " + hopSize);
		}

		analyzerSection.enterSerialSection();
		try {
			for (int hop = 0; hop < numHops; hop++) {
				System.arraycopy(input, hopSize * hop, inBuffer.buffer, inBuffer.index, hopSize);
				// The write index now points at the oldest sample, so the copy below reads the
				// latest blockSize samples oldest-first.
				inBuffer.index = (inBuffer.index + hopSize) % blockSize;
				for (int i = 0; i < blockSize; i++) {
					inputBlocks[hop][i] = inBuffer.buffer[(i + inBuffer.index) % blockSize];
				}
			}
		} finally {
			analyzerSection.leaveSerialSection();
		}
		for (int hop = 0; hop < numHops; hop++) {
			fft.forwR2C(inputBlocks[hop], spectrums[hop]);
			// Windowing is applied to the spectrum with convolve2 rather than to the samples
			// before the FFT.
			Windows.convolve2(spectrums[hop], Windows.HannCoefs[0], Windows.HannCoefs[1]);
		}

		return spectrums;
	}

	public void synthesize(float[] output) {
		if (output.length != hopSize * numHops) {
			throw new IllegalArgumentException("Invalid size. Must match hopSize " + hopSize);
		}

		// Uses the spectra returned by analyze, so any edits made to them in place are
		// resynthesized here.
		for (int hop = 0; hop < numHops; hop++) {
			if (synthesisWindow) {
				Windows.convolve2(spectrums[hop], Windows.HannCoefs[0], Windows.HannCoefs[1]);
			}
			fft.backC2R(spectrums[hop], outBlocks[hop]);
		}

		synthesizerSection.enterSerialSection();
		try {
			for (int hop = 0; hop < numHops; hop++) {
				for (int i = 0; i < hopSize; i++) {
					// Each hop emits pending overlap plus the head of the new block. olaBuffer
					// holds blockSize floats, but only olaSize slots are used.
					output[hopSize * hop + i] = (olaBuffer.buffer[(i + olaBuffer.index) % olaSize] + outBlocks[hop][i])
							* correction;
				}
				olaBuffer.index = (olaBuffer.index + hopSize) % olaSize;
				// With olaSize 768 and hopSize 256, the first 512 tail samples add onto pending
				// sums.
				for (int i = 0; i < olaSize - hopSize; i++) {
					olaBuffer.buffer[(i + olaBuffer.index) % olaSize] += outBlocks[hop][i + hopSize];
				}
				// The last hopSize slots, just emitted, are overwritten with the block's final
				// samples rather than summed.
				for (int i = olaSize - hopSize; i < olaSize; i++) {
					olaBuffer.buffer[(i + olaBuffer.index) % olaSize] = outBlocks[hop][i + hopSize];
				}
			}
		} finally {
			synthesizerSection.leaveSerialSection();
		}
	}

	public int getBlockSize() {
		return blockSize;
	}

	public int getInputSize() {
		return hopSize * numHops;
	}

	public int getHopSize() {
		return hopSize;
	}

	public int getNbBins() {
		return blockSize / 2 + 1;
	}

	public int getLatency() {
		// Equals olaSize: a sample is complete only after all overlapping blocks have been added.
		return blockSize - hopSize;
	}

	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		// These buffers become section user data, which setSerialSections later reads back from
		// the pool.
		inBuffer = new Buffer(blockSize);
		olaBuffer = new Buffer(blockSize);

		analyzerSection = factory.createSerialSection(ANALYZER_SECTION_NAME, inBuffer);
		synthesizerSection = factory.createSerialSection(SYNTHESIZER_SECTION_NAME, olaBuffer);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		analyzerSection = pool.getSerialSection(ANALYZER_SECTION_NAME);
		synthesizerSection = pool.getSerialSection(SYNTHESIZER_SECTION_NAME);

		inBuffer = (Buffer) analyzerSection.getUserData();
		olaBuffer = (Buffer) synthesizerSection.getUserData();
	}
}
