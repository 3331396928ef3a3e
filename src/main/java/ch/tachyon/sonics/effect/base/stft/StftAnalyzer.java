/*
 * Turns fixed-size input chunks into windowed FFT spectra, one per hop, by keeping past chunks in
 * a ring of history buffers whose slot is the clock modulo numHistoryBuffers. Each analyze call
 * stores the chunk with pushInput, calls sync on the serial section, then analyzePushedInput
 * builds, for every hop, a block of overlap consecutive hops ending at that hop, applies the
 * analysis window and runs a real forward FFT into a reused spectrum array. The ring is built
 * either by init or, for multi-core use, by createSerialSections or setSerialSections;
 * createSerialSections must run before init.
 */
package ch.tachyon.sonics.effect.base.stft;

import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

/**
 * Multi-core capable Short-Time Fourier Transform (STFT) analyzer/extractor
 * Allows to use the same STFT (with same parameters) both for analysis and
 * synthesis
 */
public class StftAnalyzer implements IHasSerialSections
{
	private static final String SECTION_NAME = "ch.tachyon.sonics.stft.analyzer";
	
	private final int blockSize;
	private final int hopSize;
	private final int numHops;
	/**
	 * Number of hops one block spans, rounded up: blockSize 1024 with hopSize 300 gives 4.
	 */
	private final int overlap;
	/**
	 * Ring length; it is recomputed from the serial context when serial sections are used, so
	 * pushInput and fetchInputBlock index the same ring.
	 */
	private int numHistoryBuffers;
	/**
	 * When true, pushed chunks are copied into the ring buffers; otherwise the caller's array
	 * itself is stored in the ring.
	 */
	private final boolean copyMode;
	private StftBufferArr inBuffers;
	private final float[] analysisWindow;
	private BooFFT fft;
	/**
	 * Reused by every analysis, so the arrays returned by analyze are overwritten by the next
	 * call.
	 */
	private Cmplx[][] spectrums;
	/**
	 * Scratch block of blockSize samples, refilled and windowed for each hop.
	 */
	private
	float[] processBuffer;
	private String name;
	
	/**
	 * Replaced when serial sections are installed; its clock picks the ring slot in analyze.
	 */
	private ISerialSection ss = new DummySerialSection();

	/**
	 * @param blockSize resolution of the FFT
	 * @param overlap number of overlapping windows
	 */
	public StftAnalyzer(final int blockSize, final int overlap)
	{
		// E.g. 1024 and 4 give hopSize 256, one hop per call, a Hann window and copy mode.
		this(blockSize, blockSize / overlap, 1, getDefaultWindow(blockSize), true);
	}
	
	private static float[] getDefaultWindow(final int blockSize)
	{
		float[] win = new float[blockSize];
		Windows.fillWindow(win, Windows.HannCoefs);
		return win;
	}

	/**
	 * @param requestedBlockSize resolution of the FFT
	 * @param numHops number of hops per process call
	 */
	public StftAnalyzer(final int requestedBlockSize, final int hopSize,
		final int numHops, float[] analysisWindow, final boolean copyMode)
	{
		// Rounds up, so requestedBlockSize 1000 gives a 1024-point block, and the window length
		// must match this rounded size.
		int blockSize = AudioMath.getCeilingPowerOf2(requestedBlockSize);
		this.blockSize = blockSize;
		this.hopSize = hopSize;
		this.numHops = numHops;
		this.overlap = (blockSize + hopSize - 1) / hopSize;
		// One slot for the current chunk plus enough older chunks to reach overlap hops back:
		// block 1024 and hop 256 give 5 slots with numHops 1, and 3 with numHops 2.
		this.numHistoryBuffers = 1 + (overlap + numHops - 1) / numHops;
		if (analysisWindow == null) {
			analysisWindow =
				WindowsFactory.getHannWindow(requestedBlockSize, blockSize);
		}
		if (analysisWindow.length != blockSize)
			throw new IllegalArgumentException(
				"Length of analysis window must be AudioMath.getCeilingPowerOf2 of block size");
		this.analysisWindow = analysisWindow;
		this.copyMode = copyMode;
	}

	public void init()
	{
		init(null);
	}

	/**
	 * Shares oth's FFT when the block sizes match; spectra and scratch are always allocated anew.
	 * The ring is built here only when no serial section already supplied it.
	 */
	public void init(StftAnalyzer oth)
	{
		if (oth != null && oth.getBlockSize() == blockSize) {
			fft = oth.getFFT();
		} else {
			int fftSize;
			fftSize = blockSize / 2; // half-size real FFT
			fft = new BooFFT(fftSize);
		}
		// A real-input spectrum keeps DC through Nyquist: 1024 samples give 513 bins.
		int nbBins = blockSize / 2 + 1;
		spectrums = Cmplx.newArray(numHops, nbBins);
		processBuffer = new float[blockSize];
		if (inBuffers == null) {
			assert ss instanceof DummySerialSection;
			inBuffers = new StftBufferArr(hopSize * numHops, numHistoryBuffers, copyMode);
		}
	}

	BooFFT getFFT()
	{
		return fft;
	}

	public Cmplx[][] analyze(final float[] input)
	{
		if (input.length != hopSize * numHops)
			throw new IllegalArgumentException("Invalid size " + input.length
				+ ". Must match hopSize * numHops " + hopSize * numHops);
		// The chunk is stored before sync and history is read after it, so both sides of the
		// serial section's synchronization are kept in that order.
		int baseIndex = pushInput(input, ss.getClock());
		ss.sync();
		return analyzePushedInput(baseIndex);
	}

	public int pushInput(final float[] input, long clock)
	{
		if (input.length != hopSize * numHops)
			throw new IllegalArgumentException("Invalid size " + input.length
				+ ". Must match hopSize * numHops " + hopSize * numHops);
		// E.g. clock 7 with 5 slots writes slot 2; without copying, the stored array is read by
		// later analyses for as long as it stays in the ring.
		int index = (int) (clock % numHistoryBuffers);
		if (copyMode){
			System.arraycopy(input, 0, inBuffers.buffers[index], 0, input.length);
		}else{
			inBuffers.buffers[index] = input;
		}
		return index;
	}
	
	/**
	 * @param baseIndex input (history) buffer index to use
	 * @return spectrums for this buffer (array size = numHops)
	 */
	public Cmplx[][] analyzePushedInput(int baseIndex)
	{
		for (int hopIndex = 0; hopIndex < numHops; hopIndex++) {
			fetchInputBlock(baseIndex, hopIndex);
			applyAnalysisWindow();
			forwardFFT(spectrums[hopIndex]);
		}
		return spectrums;
	}
	
	public Cmplx[][] getSpectrums()
	{
		return spectrums;
	}

	private void fetchInputBlock(int baseIndex, int hopIndex)
	{
		// Hops before this one where the block starts; the start slot steps back
		// ceil(backwardOffset / numHops) chunks and offset picks the hop inside it. With overlap
		// 4, numHops 2, hopIndex 0: backwardOffset 3, start two chunks back at offset hopSize,
		// read both hops of the next chunk, end at hop 0 of baseIndex.
		int backwardOffset = overlap - 1 - hopIndex;
		//recompute base index for this hop
		baseIndex = (baseIndex + numHistoryBuffers - 
				(backwardOffset + numHops - 1) / numHops) % numHistoryBuffers;
		int offset = (numHops - backwardOffset % numHops) % numHops * hopSize;
		// When hopSize does not divide blockSize, the oldest hop is only partly used.
		int dst = blockSize - overlap * hopSize;
		for (int k = 0; k < overlap; k++) {
			float[] historyBuffer = inBuffers.buffers[baseIndex];
			// A null slot contributes silence to its part of the block.
			if (historyBuffer != null) {
				for (int i = 0; i < hopSize; i++, dst++){
					if (dst >= 0)
						processBuffer[dst] = historyBuffer[i + offset];
				}
			} else {
				for (int i = 0; i < hopSize; i++, dst++){
					if (dst >= 0)
						processBuffer[dst] = 0f;
				}
			}
			offset += hopSize;
			// Past the end of this chunk, continue at the start of the next ring slot.
			if (offset >= hopSize * numHops){
				baseIndex = (baseIndex + 1) % numHistoryBuffers;
				offset = 0;
			}
		}
	}

	private void applyAnalysisWindow()
	{
		for (int i = 0; i < blockSize; i++) {
			processBuffer[i] *= analysisWindow[i];
		}
	}

	private void forwardFFT(Cmplx[] spectrum)
	{
		fft.forwR2C(processBuffer, spectrum);
	}

	public int getBlockSize()
	{
		return blockSize;
	}

	public int getHopSize()
	{
		return hopSize;
	}

	public long getClock()
	{
		return ss.getClock();
	}

	public int getNumHops()
	{
		return numHops;
	}
	
	public int getInputSize()
	{
		return hopSize * numHops;
	}

	public int getOverlap()
	{
		return overlap;
	}

	public int getNbBins()
	{
		return blockSize / 2 + 1;
	}
	
	/**
	 * @return latency introduced by the analysis.
	 */
	public int getAnalysisLatency()
	{
		// E.g. block 1024 with hop 256 gives 256 samples.
		return blockSize/2 - hopSize;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	/**
	 * The name suffix lets several analyzers in one context get distinct sections;
	 * setSerialSections looks up the same name that createSerialSections registered.
	 */
	private String sectionName()
	{
		if (name == null) {
			return SECTION_NAME;
		}
		return SECTION_NAME + " " + name;
	}
	
	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		assert inBuffers == null;
		
		// Sized for the context's maximum serial running skew plus the chunks one analysis reaches
		// back over; the ring becomes the section's user data, which is how setSerialSections
		// retrieves it.
		numHistoryBuffers = factory.getMtContext().getSerialRunningMaxSkew() +
				(overlap + numHops - 1) / numHops;		
		inBuffers = new StftBufferArr(hopSize * numHops, numHistoryBuffers, copyMode);
		ss = factory.createSerialSection(sectionName(), inBuffers);
		factory.ensureMinInputHistorySize(overlap);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		// Must equal the count from createSerialSections, because slots are taken modulo this
		// value over the shared ring.
		numHistoryBuffers = pool.getMtContext().getSerialRunningMaxSkew() +
				(overlap + numHops - 1) / numHops;		
		ss = pool.getSerialSection(sectionName());
		inBuffers = (StftBufferArr) ss.getUserData();
	}
}
