package ch.tachyon.sonics.effect.base.stft;

import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;
import ch.tachyon.tunnel.utils.Debug;

import java.util.Arrays;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

public class StftSynthesizer implements IHasSerialSections {

	private static final String SECTION_NAME = "ch.tachyon.sonics.stft.synthesizer";

	// --- parameters
	private final int blockSize;
	private final int hopSize;
	private final int numHops;
	private final int overlap;
	
	private boolean coherent = true;
	
	// --- factory computed
	private final float[] analysisWindow;
	private final float[] synthesisWindow;
	private final float synthesisShrink;
	private final boolean energyCorrection;

	// --- initialization
	private float[] invWindow;
	private BooFFT fft;
	
	// --- memory and running state
	private int numSections;

	// --- multi core mode
	private StftBufferArr olaBuffers;

	// --- single core mode
	private StftSingleCoreBuffer singleBuffers;

	private String name;

	// --- temp multi core
	protected ISerialSection ss = new DummySerialSection();

	public StftSynthesizer(int blockSize, int hopSize, int numHops,
			float[] analysisWindow, float[] synthesisWindow) {
		this(blockSize, hopSize, numHops, analysisWindow, synthesisWindow, 1,
				false);
	}

	public StftSynthesizer(int requestedBlockSize, int hopSize, int numHops,
			float[] analysisWindow, float[] synthesisWindow,
			float synthesisShrink, boolean energyCorrection) {
		// Rounds the block up to a power of two and keeps the ratio as an extra shrink; requested
		// 1000 gives blockSize 1024 and wShrink 1.024.
		int blockSize = AudioMath.getCeilingPowerOf2(requestedBlockSize);
		float wShrink = (float)blockSize / (float)requestedBlockSize;
		
		this.blockSize = blockSize;
		this.hopSize = hopSize;
		this.numHops = numHops;
		// Ceiling of blockSize / hopSize, e.g. 1024 / 256 = 4 and 1024 / 300 = 4.
		this.overlap = ((blockSize + hopSize - 1) / hopSize);
		// Ring size for the single-section case; createSerialSections and setSerialSections
		// enlarge it for multi-core skew.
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
		
		// Compares the caller's shrink, before the wShrink scaling, against the overlap.
		if (synthesisShrink >= overlap) {
			throw new IllegalArgumentException("Cannot shrink more than overlap");
		}
		
		this.energyCorrection = energyCorrection;
	}

	
	public int getSkipFrames() {
		return skipFrames;
	}


	public void setSkipFrames(int skipFrames) {
		this.skipFrames = skipFrames;
	}


	public boolean isCoherent() {
		return coherent;
	}


	public void setCoherent(boolean coherent) {
		this.coherent = coherent;
	}


	public void init() {
		init(null);
	}

	public void init(StftAnalyzer analyzer) {
		if (analyzer != null && analyzer.getBlockSize() == blockSize) {
			fft = analyzer.getFFT();
		} else {
			fft = new BooFFT(blockSize / 2);
		}
		
		// The length depends on skipFrames, so setSkipFrames has to be called before init to take
		// effect.
		invWindow = new float[hopSize * skipFrames];
		
		boolean result;
		if (coherent) {
			result = Windows.fillInverseWindow(analysisWindow,
					synthesisWindow, invWindow, blockSize, hopSize * skipFrames);
		} else {
			result = Windows.fillInverseWindowNoise(analysisWindow,
					synthesisWindow, invWindow, blockSize, hopSize * skipFrames);			
		}
		
		
		// A failed fill only logs; init continues and output is scaled by invWindow as it stands.
		if (!result) {
			Debug.warn("Cannot create inverse window");
		}

		// Keeps buffers already made by createSerialSections.
		if (singleBuffers == null) {
			singleBuffers = new StftSingleCoreBuffer(blockSize, hopSize, numHops);
		}
	}

	// --- synthesis --------------------------------------------------------

	/**
	 * Synthesize one block
	 *
	 * @param spectras input spectral data
	 * @param output output data. Always matches hopSize * numHops
	 */
	public void synthesize(Cmplx[][] spectras, float[] output) {
		if (output.length != hopSize * numHops) {
			throw new IllegalArgumentException("Invalid size. Must match hopSize * numHops "+ hopSize * numHops);
		}

		// olaBuffers is only set by the serial section setup, so null means the per-hop
		// single-core path.
		if (olaBuffers == null) {
			// single core sync

			for (int hopIndex = 0; hopIndex < numHops; hopIndex++) {
				preSynthesizeOneCore(singleBuffers, spectras, hopIndex);
				renderResultOneCore(singleBuffers, output, hopIndex);				
			}
		} else {
			// The clock is read once so that both steps index the same ring sections; sync sits
			// between writing frames and summing them.
			long clock = ss.getClock();
			preSynthesize(spectras, clock);
			ss.sync();
			renderResult(output, clock);
		}
	}


	/**
	 * Synthesize one block (independend of single/multi core)
	 *
	 * @param spectras input spectral data
	 * @param output output data. Always matches hopSize * numHops
	 */
	public void synthesize(Cmplx[][] spectras, float[] output, StftSingleCoreBuffer buffer) {
		if (output.length != hopSize * numHops) {
			throw new IllegalArgumentException("Invalid size. Must match hopSize * numHops "+ hopSize * numHops);
		}

		for (int hopIndex = 0; hopIndex < numHops; hopIndex++) {
			preSynthesizeOneCore(buffer, spectras, hopIndex);
			renderResultOneCore(buffer, output, hopIndex);
		}
	}


	/**
	 * Synthesize with 0 data
	 * @param output output data. Always matches hopSize * numHops
	 */
	public void synthesizeZero(float[] output, StftSingleCoreBuffer buffer) {
		if (output.length != hopSize * numHops) {
			throw new IllegalArgumentException("Invalid size. Must match hopSize * numHops "+ hopSize * numHops);
		}

		for (int hopIndex = 0; hopIndex < numHops; hopIndex++) {
			Arrays.fill(buffer.processBuffers[hopIndex], 0.0F);
			renderResultOneCore(buffer, output, hopIndex);
		}
	}
	/**
	 * This is step 1 of the processing.
	 * Perform the frame by frame fft synthesis as well as the per frame windowing.
	 * Results are safed into internal ola buffers
	 *
	 * @param spectras input data
	 * @param clock absolute running audio clock (used for indexing)
	 */
	public void preSynthesize(Cmplx[][] spectras, long clock) {

		// Multiplies as long before the modulo; the result is below numSections and fits an int.
		// E.g. numHops 2, numSections 6, clock 4 gives section 2.
		int section = (int) ((clock * numHops) % numSections);

		for (int hop = 0, sec = section; hop < numHops; hop++) {

			if (olaBuffers == null) {
				// single core, this is usually not called
				preSynthesizeOneCore(singleBuffers, spectras, hop);
			} else {
				float[] ola = olaBuffers.buffers[sec];

				// convert data from spectral to time domain
				backwardFFT(spectras[hop], ola);

				applySynthesisWindow(ola);

				// sec only advances in the multi-core branch.
				sec = (sec + 1) % numSections;
			}
		}
	}

	/**
	 * Step 2 of processing
	 * Take the previously computed time domain data and add them together into the result buffer
	 *
	 * @param output
	 * @param clock
	 */
	public void renderResult(float[] output, long clock) {
		if (output.length != hopSize * numHops) {
			throw new IllegalArgumentException("Invalid size. Must match hopSize * numHops "+ hopSize * numHops);
		}

		int section = (int) ((clock * numHops) % numSections);

		for (int hop = 0, sec = section; hop < numHops; hop++) {

			if (olaBuffers == null) {
				// single core (no need to sync, never waits)
				renderResultOneCore(singleBuffers, output, hop);
			} else {
				invWindowIndex = (int) (((clock * numHops + hop) * hopSize) % invWindow.length);
				overlapAdd(output, sec, hop);
				sec = (sec + 1) % numSections;
			}

		}
	}
	/**
	 * Variant of preSynthesize, but runs in a non serial mode.
	 * Be called with a buffer and computes the time domain result into the inner process buffer (NOT ola)
	 *
	 * @param singleBuffers
	 * @param spectras
	 * @param hop
	 */
	private void preSynthesizeOneCore(StftSingleCoreBuffer singleBuffers, Cmplx[][] spectras, int hop) {
		backwardFFT(spectras[hop], singleBuffers.processBuffers[hop]);
		applySynthesisWindow(singleBuffers.processBuffers[hop]);
	}

	private int skipFrames = 1;
	private int invWindowIndex = 0;
	/**
	 * Variant of renderResult, but runs in non serialmode.
	 * Perform the overlap add summation into the ola buffer,
	 * then add the last process buffer to it and overwrite all but the last window size.
	 * Compute the final result
	 * @param singleBuffers
	 * @param output
	 * @param hop
	 */
	private void renderResultOneCore(StftSingleCoreBuffer singleBuffers, float[] output, int hop) {

		int offset = hopSize * hop;
		// E.g. blockSize 1024 and hopSize 256 give olaSize 768 and addNumHop (768 - 256) / 256 =
		// 2.
		int olaSize = blockSize - hopSize;			// because it the ola buffer is uniform among all, not with another size
		int addNumHop = (olaSize - hopSize) / hopSize;	// so this is the summation size (exclude first and last, blockSize-2*hopSize)
		int olaIndex = singleBuffers.olaIndex;
		// add (outer buffer in the last all the same) ola part (hopSize)
		for (int i = 0; i < hopSize; i++) {
			// Output hop is the accumulated head plus the first hop of the new frame, scaled by
			// invWindow at its rolling position.
			output[i + offset] = (singleBuffers.olaBuffer[i+olaIndex] + singleBuffers.processBuffers[hop][i]) * invWindow[i + invWindowIndex];
		}
		// TODO: addNumHop isn't quite correct. they're not all equal because of the division

		olaIndex = (olaIndex + hopSize) % olaSize;
		int curIndex = olaIndex;
		int j = 0;
		// add ola parts without first and last to buffer
		for (int k = 0; k < addNumHop; k++) {
			for (int i = 0; i < hopSize; i++, j++) {
				// j runs on across all k, so frame samples hopSize up to olaSize - 1 are added in
				// order.
				singleBuffers.olaBuffer[i + curIndex] += singleBuffers.processBuffers[hop][j + hopSize];
			}
			curIndex = (curIndex + hopSize) % olaSize;
		}
		// copy last ola part into buffer
		curIndex = (olaIndex + olaSize - hopSize) % olaSize;
		int base = olaSize-hopSize;
		for (int i = 0; i < hopSize; i++) {
			singleBuffers.olaBuffer[i + curIndex] = singleBuffers.processBuffers[hop][i + base + hopSize];
		}

		singleBuffers.olaIndex = olaIndex;
		
		// This index lives on the synthesizer, not the buffer, so it advances on every hop
		// whichever buffer is passed; it cycles every skipFrames hops.
		invWindowIndex = (invWindowIndex + hopSize) % invWindow.length;
	}

	/**
	 * Alternate implementation of the renderResultOneCore.
	 * This one doesn't use the extra buffer wrap around, but only the wraparound index.
	 *
	 * @param singleBuffers
	 * @param output
	 * @param hop
	 */
	void renderResultOneCore0(StftSingleCoreBuffer singleBuffers, float[] output, int hop) {

		int offset = hopSize * hop;
		int olaSize = blockSize - hopSize;

		// add (outer buffer in the last all the same) ola part
		for (int i = 0; i < hopSize; i++) {
			// Wraps every index with a modulo and always reads invWindow from position 0.
			output[i + offset] = (singleBuffers.olaBuffer[(i + singleBuffers.olaIndex) % olaSize] + singleBuffers.processBuffers[hop][i]) * invWindow[i];
		}
		singleBuffers.olaIndex = (singleBuffers.olaIndex + hopSize) % olaSize;

		// add ola part
		for (int i = 0; i < olaSize - hopSize; i++) {
			singleBuffers.olaBuffer[(i + singleBuffers.olaIndex) % olaSize] += singleBuffers.processBuffers[hop][i + hopSize];
		}
		// copy last ola part into buffer
		for (int i = olaSize - hopSize; i < olaSize ; i++) {
			singleBuffers.olaBuffer[(i + singleBuffers.olaIndex) % olaSize] = singleBuffers.processBuffers[hop][i + hopSize];
		}
	}

	/**
	 * Perform a complex to real FFT
	 * @param spectra
	 * @param output
	 */
	protected void backwardFFT(Cmplx[] spectra, float[] output) {
		fft.backC2R(spectra, output);
	}

	/**
	 * Apply the synthesis window
	 * @param block
	 */
	protected void applySynthesisWindow(float[] block) {
		if (energyCorrection && synthesisShrink != 1) {
			float cellShrink = 1;

			// Caps the gain at sqrt(synthesisShrink), e.g. 1.414 for a shrink of 2.
			float maxShrink = (float) Math.sqrt(synthesisShrink);
			
			int blockSize = block.length;
			// With blockSize 1024 and shrink 2, the centred cell spans 256 to 767.
			int cellSize = (int)((float)blockSize / synthesisShrink + 0.5f);
			int cellStart = (blockSize - cellSize) / 2;
			int cellStop = cellStart + cellSize;
			
			final float[] window = synthesisWindow;
			float p, cellEnergy = 0, blockEnergy = 0;
			
			for (int i = 0; i < blockSize; i++) {
				p = block[i] * block[i];
				blockEnergy += p;
				if (i >= cellStart && i < cellStop) {
					cellEnergy += p;
				}
			}
			if (cellEnergy > 0) {
				// The gain is 1 when all energy lies in the cell; with no energy in the cell it
				// stays 1.
				cellShrink = (float)Math.sqrt(blockEnergy / cellEnergy);
				if (cellShrink > maxShrink) {
					cellShrink = maxShrink;
				}
			}
			for (int i = 0; i < block.length; i++) {
				block[i] *= window[i] * cellShrink;
			}						
		} else if (synthesisWindow != null) {
			for (int i = 0; i < block.length; i++) {
				block[i] *= synthesisWindow[i];
			}
		}
	}

	/**
	 * Extract a result and summ with the previous overlapping results
	 * @param output
	 * @param sec
	 * @param hop
	 */
	private void overlapAdd(float[] output, int sec, int hop) {
		int outputOffset = hopSize * hop;

		// The oldest overlapping frame is written first with plain assignment; newer ones are
		// added. With overlap 4 the offsets are 3, 2, 1 and 0 hops.
		int shift = overlap - 1;				// max shift
		// Adding numSections keeps the index non-negative before the modulo.
		int bufferIndex = (sec + numSections - shift) % numSections;
		int bufferOffset = shift * hopSize;

		// this already has the synthesis window applied
		float[] block = olaBuffers.buffers[bufferIndex];

		// max overlap is the most defining (the last window at the location)
		for (int i = 0; i < hopSize; i++) {
			output[outputOffset + i] = bufferOffset + i < blockSize ? block[bufferOffset + i] : 0;
		}

		// smaller an smaller
		for (int k = 1; k < overlap; k++) {
			shift = overlap - k - 1;
			bufferIndex = (sec + numSections - shift) % numSections;
			bufferOffset = shift * hopSize;

			block = olaBuffers.buffers[bufferIndex];

			for (int i = 0; i < hopSize; i++) {
				output[outputOffset + i] += block[bufferOffset + i];
			}
		}

		for (int i = 0; i < hopSize; i++) {
			output[outputOffset + i] *= invWindow[i + invWindowIndex];
		}
	}

	// --- constants --------------------------------------------------------

	/**
	 * The block size from which the inner FFT is computed, this is higher than the hopSize
	 * @return
	 */
	public int getBlockSize() {
		return blockSize;
	}

	/**
	 * The block size wrt to the running FFT engine.
	 * This is smaller than the blockSize (if overlap > 1)
	 *
	 * @return
	 */
	public int getHopSize() {
		return hopSize;
	}

	/**
	 * The number of hops that are run in one synthesis step
	 * @return
	 */
	public int getNumHops() {
		return numHops;
	}

	/**
	 * The total result size
	 * @return
	 */
	public int getOutputSize() {
		return hopSize * numHops;
	}

	/**
	 * The latency of the algorithm in sample count
	 * @return
	 */
	public int getLatency() {
		// E.g. 1024 - 256 = 768 samples.
		return blockSize - hopSize;
	}

	/**
	 * The latency wrt to the synthesis midpoint
	 * @return
	 */
	public int getSynthesisLatency() {
		return blockSize / 2;
	}

	// -------------------------------------------------------------------------

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Synthesizers with the same name share one serial section, so setName must come before
	 * section setup.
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
		// Only valid once per instance, before olaBuffers exists.
		assert olaBuffers == null;

		if (factory.getMtContext().isMultiCore()) {
			// The ring holds maxSkew blocks of hops plus the overlap, so sections stay distinct
			// while serial runs lag up to that skew.
			numSections = factory.getMtContext().getSerialRunningMaxSkew() * numHops + overlap;

			olaBuffers = new StftBufferArr(blockSize, numSections, true);
			ss = factory.createSerialSection(sectionName(), olaBuffers);
		} else {
			// single core
			singleBuffers = new StftSingleCoreBuffer(blockSize, hopSize, numHops);
		}
	}

	@Override
	public void setSerialSections(ISerialSectionPool serialSectionPool) {
		// Must equal the size used in createSerialSections, because both index the same
		// StftBufferArr.
		numSections = serialSectionPool.getMtContext().getSerialRunningMaxSkew() * numHops + overlap;

		ss = serialSectionPool.getSerialSection(sectionName());

		// Without a registered section olaBuffers is left unchanged, and ss becomes null.
		if (ss != null) {
			olaBuffers = (StftBufferArr) ss.getUserData();
		}
	}

}
