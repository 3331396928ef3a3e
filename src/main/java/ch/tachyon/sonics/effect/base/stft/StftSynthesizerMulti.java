/*
 * Turns a batch of numHops spectra into hopSize * numHops time samples per call, by inverse FFT,
 * synthesis windowing and overlap-add, then a per-sample inverse-window gain. createSerialSections
 * picks one of two paths. On a multi-core context, frames go into a shared ring of numSections
 * blocks, with slots chosen from the section clock, so preSynthesize can fill new slots while
 * renderResult sums earlier ones. Otherwise a private per-hop buffer and a circular overlap buffer
 * are used. init must run before synthesis, and either createSerialSections or setSerialSections
 * must run before synthesize.
 */
package ch.tachyon.sonics.effect.base.stft;

import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;
import ch.tachyon.tunnel.utils.Debug;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

public class StftSynthesizerMulti implements IHasSerialSections, IStftSynthesizer {
	private static final String SECTION_NAME = "ch.tachyon.sonics.stft.synthesizer";
	private final int blockSize;
	private final int hopSize;
	private final int numHops;
	/**
	 * Number of frames that cover one output sample, rounded up: blockSize 1024 with hopSize 256
	 * gives 4, and with hopSize 300 it also gives 4.
	 */
	private final int overlap;
	// FFT
	final private float[] analysisWindow;
	final private float[] synthesisWindow;
	final private float synthesisShrink;
	final private boolean energyCorrection;
	private float[] invWindow;
	private BooFFT fft;
	/**
	 * Ring length in blocks; at least numHops + overlap, so frames still needed by overlapAdd are
	 * not overwritten by the next batch.
	 */
	private int numSections;
	/**
	 * Non-null only on the multi-core path, and that nullness is what every method tests to choose
	 * a path.
	 */
	private StftBufferArr olaBuffers;
	private String name;
	protected ISerialSection ss = new DummySerialSection();
	private float[][] processBuffers;
	private float[] olaBuffer;
	private int olaIndex;

	public StftSynthesizerMulti(final int blockSize, final int hopSize, final int numHops,
			final float[] analysisWindow, final float[] synthesisWindow) {
		this(blockSize, hopSize, numHops, analysisWindow, synthesisWindow, 1, false);
	}

	public StftSynthesizerMulti(final int requestedBlocSize, final int hopSize,
			final int numHops, //
			float[] analysisWindow, float[] synthesisWindow,
			final float synthesisShrink, final boolean energyCorrection) {
		// The FFT needs a power-of-two size: requesting 1000 gives blockSize 1024, and wShrink
		// 1.024 scales the shrink so the effective support stays near the requested length.
		final int blockSize = AudioMath.getCeilingPowerOf2(requestedBlocSize);
		final float wShrink = (float) blockSize / (float) requestedBlocSize;
		this.blockSize = blockSize;
		this.hopSize = hopSize;
		this.numHops = numHops;
		this.overlap = (blockSize + hopSize - 1) / hopSize;
		this.numSections = numHops + overlap;
		if (analysisWindow == null) {
			analysisWindow = WindowsFactory.getHannWindow(blockSize);
		}
		if (synthesisWindow == null) {
			synthesisWindow = analysisWindow;
		}
		this.analysisWindow = analysisWindow;
		this.synthesisWindow = synthesisWindow;
		this.synthesisShrink = synthesisShrink * wShrink;
		// The bound is checked on the shrink as passed in, before the power-of-two factor is
		// applied.
		if (synthesisShrink >= overlap)
			throw new IllegalArgumentException(
					"Cannot shrink more than overlap");
		this.energyCorrection = energyCorrection;
	}

	@Override
	public void init() {
		fft = BooFFT.getInstance(blockSize / 2);
		invWindow = new float[hopSize];
		// invWindow holds one gain per sample position within a hop and undoes the summed analysis
		// times synthesis windowing; on failure only a warning is logged.
		boolean result = Windows.fillInverseWindow(this.analysisWindow,
				this.synthesisWindow, this.invWindow, this.blockSize,
				this.hopSize);
		if (!result)
			Debug.warn("Cannot create inverse window");
	}

	@Override
	public void synthesize(Cmplx[][] spectrums, float[] output) {
		if (output.length != hopSize * numHops) {
			throw new IllegalArgumentException(
					"Invalid size. Must match hopSize * numHops "
							+ (hopSize * numHops));
		}
		// With the default DummySerialSection this clock is read but the one-core branch never
		// uses it.
		long clock = ss.getClock();
		if (olaBuffers == null) {
			for (int hopIndex = 0; hopIndex < numHops; hopIndex++) {
				preSynthesizeOneCore(spectrums, hopIndex);
				renderResultOneCore(output, hopIndex);
			}
		} else {
			preSynthesize(spectrums, clock);
			// Waits for the serial section, so frames written by preSynthesize are in place before
			// they are summed.
			ss.sync();
			renderResult(output, clock);
		}
	}

	@Override
	public void preSynthesize(Cmplx[][] spectrums, long clock) {
		// Each clock tick owns numHops consecutive slots: numHops 2 and numSections 8 at clock 3
		// give slot 6, then 7.
		int outputIndex = (int) ((clock * numHops) % numSections);
		int runIndex = outputIndex;
		for (int hopIndex = 0; hopIndex < numHops; hopIndex++) {
			if (olaBuffers == null) {
				preSynthesizeOneCore(spectrums, hopIndex);
			} else {
				// use extended ola buffer to accommodate
				// simultaneous access without conflict by renderResult()
				float[] outputBlock = olaBuffers.buffers[runIndex];
				backwardFFT(spectrums[hopIndex], outputBlock);
				applySynthesisWindow(outputBlock);
				runIndex = (runIndex + 1) % numSections;
			}
		}
	}

	@Override
	public void renderResult(float[] output, long clock) {
		if (output.length != hopSize * numHops) {
			throw new IllegalArgumentException(
					"Invalid size. Must match hopSize * numHops "
							+ (hopSize * numHops));
		}
		// Must match the start slot preSynthesize used for the same clock, since the current frame
		// is read at shift 0.
		int outputIndex = (int) ((clock * numHops) % numSections);
		for (int hopIndex = 0; hopIndex < numHops; hopIndex++) {
			if (olaBuffers == null) {
				renderResultOneCore(output, hopIndex);
			} else {
				overlapAdd(output, outputIndex, hopIndex);
				outputIndex = (outputIndex + 1) % numSections;
			}
		}
	}

	private void preSynthesizeOneCore(Cmplx[][] spectrums, int hopIndex) {
		backwardFFT(spectrums[hopIndex], processBuffers[hopIndex]);
		applySynthesisWindow(processBuffers[hopIndex]);
	}

	/**
	 * Output is the stored tail plus the new frame's head, times invWindow; the ring index then
	 * advances one hop. The next olaSize - hopSize tail samples are added, and the last hopSize
	 * positions, which were just emitted, are overwritten instead of added. Example: blockSize
	 * 1024, hopSize 256, olaSize 768: frame[256..767] are added and frame[768..1023] stored. The
	 * index math expects olaSize to be at least hopSize.
	 */
	private void renderResultOneCore(float[] output, int hopIndex) {
		int offset = hopSize * hopIndex;
		int olaSize = blockSize - hopSize;
		for (int i = 0; i < hopSize; i++)
			output[i + offset] = (olaBuffer[(i + olaIndex) % olaSize] + processBuffers[hopIndex][i])
					* invWindow[i];
		olaIndex = (olaIndex + hopSize) % olaSize;
		for (int i = 0; i < olaSize - hopSize; i++)
			olaBuffer[(i + olaIndex) % olaSize] += processBuffers[hopIndex][i
					+ hopSize];
		for (int i = olaSize - hopSize; i < olaSize; i++)
			olaBuffer[(i + olaIndex) % olaSize] = processBuffers[hopIndex][i
					+ hopSize];
	}

	protected void backwardFFT(Cmplx[] spectrum, float[] output) {
		fft.backC2R(spectrum, output);
	}

	protected void applySynthesisWindow(float[] output) {
		// Shrinking concentrates the frame in a centred cell. The gain sqrt(blockEnergy /
		// cellEnergy), capped at sqrt(shrink), lifts the level; a silent cell keeps gain 1.
		if ((energyCorrection) && (synthesisShrink != 1)) {
			// calculate energies
			float energyCorrection = 1.0f;
			final float maxCorrection = (float) Math.sqrt(synthesisShrink);
			final int blockSize = output.length;
			// Example: length 1024 with shrink 2 gives cellSize 512, cells 256 to 767, cap about
			// 1.414.
			final int cellSize = (int) (blockSize / synthesisShrink + 0.5f);
			final int cellStart = (blockSize - cellSize) / 2;
			final int cellStop = cellStart + cellSize;
			float cellEnergy = 0;
			float blockEnergy = 0;
			for (int i = 0; i < blockSize; i++) {
				final float p = output[i] * output[i];
				blockEnergy += p;
				if ((i >= cellStart) && (i < cellStop)) {
					cellEnergy += p;
				}
			}
			if (cellEnergy > 0.0f) {
				energyCorrection = (float) Math.sqrt(blockEnergy / cellEnergy);
				if (energyCorrection > maxCorrection) {
					energyCorrection = maxCorrection;
				}
			}
			for (int i = 0; i < output.length; i++) {
				output[i] *= synthesisWindow[i] * energyCorrection;
			}
		} else {
			if (synthesisWindow != null) {
				for (int i = 0; i < output.length; i++) {
					output[i] *= synthesisWindow[i];
				}
			}
		}
	}

	/**
	 * Sums overlap stripes: at shift s it reads slot outputIndex - s at offset s * hopSize, so the
	 * current frame gives its head and older frames give later hops. Example: overlap 4, hopSize
	 * 256, outputIndex 5, numSections 8 reads slots 2, 3, 4, 5 at offsets 768, 512, 256, 0.
	 */
	private void overlapAdd(float[] output, int outputIndex, int hopIndex) {
		// extract first stripe
		int outputOffset = hopSize * hopIndex;
		int shift = overlap - 1;
		int bufferIndex = (outputIndex + numSections - shift) % numSections;
		int bufferOffset = shift * hopSize;
		float[] block = olaBuffers.buffers[bufferIndex];
		for (int i = 0; i < hopSize; i++) {
			// The oldest stripe can run past the block when hopSize does not divide blockSize:
			// with hopSize 300, offset 900 is valid only for i < 124, and the rest read as 0.
			output[outputOffset + i] = (bufferOffset + i < blockSize) ? block[bufferOffset + i] : 0f;
		}
		// accum stripes
		for (int k = 1; k < overlap; k++) {
			shift = (overlap - k - 1);
			bufferIndex = (outputIndex + numSections - shift) % numSections;
			bufferOffset = shift * hopSize;
			block = olaBuffers.buffers[bufferIndex];
			for (int i = 0; i < hopSize; i++) {
				output[outputOffset + i] += block[bufferOffset + i];
			}
		}
		// apply inverse window
		for (int i = 0; i < hopSize; i++) {
			output[outputOffset + i] *= invWindow[i];
		}
	}

	@Override
	public int getBlockSize() {
		return blockSize;
	}

	@Override
	public int getHopSize() {
		return hopSize;
	}

	@Override
	public int getNumHops() {
		return numHops;
	}

	@Override
	public int getOutputSize() {
		return hopSize * numHops;
	}

	@Override
	public int getLatency() {
		// Samples held in overlap storage before a frame's output is complete.
		return blockSize - hopSize;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Pool and factory look the section up by this string, so the name must be set identically
	 * before either call.
	 */
	private String sectionName() {
		if (name == null) {
			return SECTION_NAME;
		} else {
			return SECTION_NAME + " " + name;
		}
	}

	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		// Setup runs once per instance; a second call would replace buffers already registered.
		assert (olaBuffers == null);
		if (factory.getMtContext().isMultiCore()) {
			// Room for the maximum clock skew between serial runs, in batches of numHops, plus one
			// overlap of frames still needed.
			numSections = (factory.getMtContext().getSerialRunningMaxSkew() * numHops)
					+ overlap;
			olaBuffers = new StftBufferArr(blockSize, numSections, true);
			// The ring is attached to the section as user data so other instances reach it through
			// setSerialSections.
			ss = factory.createSerialSection(sectionName(), olaBuffers);
		} else {
			processBuffers = new float[numHops][blockSize];
			olaBuffer = new float[blockSize - hopSize];
			olaIndex = 0;
		}
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		// Recomputed with the same formula as the creator so slot indices agree across instances
		// sharing the ring.
		numSections = (pool.getMtContext().getSerialRunningMaxSkew() * numHops)
				+ overlap;
		ss = pool.getSerialSection(sectionName());
		olaBuffers = (StftBufferArr) ss.getUserData();
	}

}
