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

/**
 * Performs synthesis of spectral data. The Synthesizer is responsible of any applying any
 * weighting specified by the synthesis window function.
 * <p>
 * Latency: This class introduces 'blockSize-hopSize' samples of latency.
 * </p>
 * 
 */
public class StftSynthesizerRef implements IHasSerialSections {

    /** Holds the serial section identifier for step 1 */
    private static final String SECTION1_NAME = "ch.tachyon.sonics.stft.synthesizer.1";
    /** Holds the serial section identifier for step 3 */
    private static final String SECTION2_NAME = "ch.tachyon.sonics.stft.synthesizer.2";

    /**
     * Window length in samples; the synthesizer consumes fftSize and hopSize as passed and does
     * not check that hopSize fits in fftSize.
     */
    protected final int blockSize;
    protected final int hopSize;
    protected final int olaSize;
    // number of overlapping parts
    protected final int overlap;
    // the output window. Can be NULL
    protected final float[] synthesisWindow;
    protected final float[] invWindow;

    protected final BooFFT fft;

    protected final int numSections;

    protected StftBufferOld olaBuffers;

    /** The engine for step 1 (output buffer setup) */
    protected ISerialSection ss1 = new DummySerialSection();
    /** The engine for step 3 (sync). */
    protected ISerialSection ss2 = new DummySerialSection();

    /** Input spectrum - set by setInOut */
    protected transient Cmplx[] spectrum;
    /** Output (time domain signal) - set by setInOut */
    protected transient float[] output;
    /** Index to current outputBlock */
    protected transient int outputIndex;
    /** Pointer to current output block */
    protected transient float[] outputBlock;

    /**
     * Convenience constructor creating a BooFFT of half the block size.
     * 
     * @see #StftSynthesizerRef(IMtContext, int, int, float[], float[], BooFFT)
     */
    public StftSynthesizerRef(IMtContext mtContext, int fftSize, int hopSize, float[] analysisWindow, float[] synthesisWindow) {
        // The FFT gets half the block size, e.g. BooFFT(512) for a 1024-sample block.
        this(mtContext, fftSize, hopSize, analysisWindow, synthesisWindow, new BooFFT(fftSize / 2));
    }

    /**
     * Main constructor.
     * 
     * @param fftSize
     *            number of elements in a frame
     * @param hopSize
     *            distance between two successive input frames
     * @param analysisWindow
     *            the analysis window indicating the form of the initial weighting by the analyzer.
     *            Can be NULL, in which case normalization will be performed automatically.
     * @param synthesisWindow
     *            the synthesis window. Can be NULL, in which case normalization will be performed
     *            automatically.
     * @param fft
     *            the FFT used for the backward transform
     */
    protected StftSynthesizerRef(IMtContext mtContext, int fftSize, int hopSize, float[] analysisWindow, float[] synthesisWindow, BooFFT fft) {
        this.blockSize = fftSize;
        this.hopSize = hopSize;
        olaSize = fftSize - hopSize;

        // Number of frames that overlap one hop, rounded up: 1024/256 gives 4, and 1000/300 gives
        // 4.
        overlap = (fftSize + hopSize - 1) / hopSize;

        // The ring holds the overlapping frames plus the skew allowed between threads, so a slot
        // is not reused while a frame still needs it.
        numSections = overlap + mtContext.getSerialRunningMaxSkew();

        this.synthesisWindow = synthesisWindow;
        invWindow = new float[hopSize];
        // Fills one hop of normalization factors; failure only logs a warning, and overlapAdd
        // still multiplies every output sample by invWindow.
        boolean result = Windows.fillInverseWindow(analysisWindow, synthesisWindow, invWindow, fftSize, hopSize);
        if (!result) {
            Debug.warn("Cannot create inverse window");
        }

        this.fft = fft;

        // Ring of numSections frame buffers with a shared write index; it may be replaced by a
        // shared instance in setSerialSections or setupCommonData.
        olaBuffers = new StftBufferOld(fftSize, numSections, true);
    }

    /**
     * Synthesizes a signal buffer from frequency domain data.
     * 
     * @param spectrum
     *            the complex spectrum to transform back into the time domain.
     * @param output
     *            a real-valued buffer of size hopSize.
     */
    public void synthesize(Cmplx[] spectrum, float[] output) {
        // overlapAdd writes exactly hopSize samples into output.
        if (output.length != hopSize)
            throw new IllegalArgumentException("Invalid size. Must match hopSize " + hopSize);

        this.spectrum = spectrum;
        this.output = output;

        // setup output buffer
        ss1.enterSerialSection();
        // Claiming a ring slot and advancing the index must be serialized because olaBuffers may
        // be shared; finally releases the section even if setup throws.
        try {
            setupOutputBuffer();
        } finally {
            ss1.leaveSerialSection();
        }

        // The FFT and windowing run outside any section, because they touch only this call's own
        // slot.
        backwardFFT();

        applySynthesisWindow();

        // Entering ss2 orders this call against others sharing the section before overlapAdd reads
        // older slots; sync itself does nothing here.
        ss2.enterSerialSection();
        try {
            sync();
        } finally {
            ss2.leaveSerialSection();
        }

        overlapAdd();
    }
    
    /**
     * For callers that run the step methods one by one; output must still be hopSize long.
     */
    public void setInOut(Cmplx[] spectrum, float[] output) {
        this.spectrum = spectrum;
        this.output = output;
    }

    /**
     * Step 1 : Setup output buffer.
     */
    public void setupOutputBuffer() {
        outputBlock = olaBuffers.buffers[olaBuffers.index];
        outputIndex = olaBuffers.index;
        // Wraps around the ring, e.g. with 6 sections index 5 goes back to 0.
        olaBuffers.index = (olaBuffers.index + 1) % numSections;
    }

    /**
     * Step 2 : FFT.
     */
    public void backwardFFT() {
        fft.backC2R(spectrum, outputBlock);
    }

    /**
     * Step 2b : Apply synthesis window.
     */
    public void applySynthesisWindow() {
        if (synthesisWindow != null) {
            
            // synthesisWindow must be at least as long as the frame buffer.
            for (int i = 0; i < outputBlock.length; i++) {
                outputBlock[i] *= synthesisWindow[i];
            }
        }
    }

    /**
     * Step 3 : Sync.
     */
    public void sync() {

    }

    /**
     * Step 4 : Overlap-add.
     */
    public void overlapAdd() {
        // use lowest overlapping frame as base for initialization
        int overlapFrame = overlap - 1;
        // Adding numSections keeps the modulo non-negative. Example: outputIndex 1, overlap 4,
        // numSections 6 gives slot (1+6-3)%6 = 4.
        int outputIndex = (this.outputIndex + numSections - overlapFrame) % numSections;
        // A frame k slots back contributes its segment starting at k*hopSize, e.g. 3*256 = 768 for
        // the oldest frame.
        int outputStartIndex = overlapFrame * hopSize;
        float[] outputWindow = olaBuffers.buffers[outputIndex];
        // Assigning rather than adding means stale contents of output never leak in.
        for (int i = 0; i < hopSize; i++) {
            output[i] = outputStartIndex + i < outputWindow.length ? outputWindow[outputStartIndex + i] : 0f;
        }
        for (int overlapFrame2 = 1; overlapFrame2 < overlap; overlapFrame2++) {
            // Walks from the next-oldest frame down to frame 0, which is the block written by this
            // call.
            overlapFrame = overlap - overlapFrame2 - 1;
            outputIndex = (this.outputIndex + numSections - overlapFrame) % numSections;
            outputStartIndex = overlapFrame * hopSize;
            outputWindow = olaBuffers.buffers[outputIndex];
            for (int i = 0; i < hopSize; i++) {
                output[i] += outputWindow[outputStartIndex + i];
            }
        }
        
        // apply inverse window
        for (int j = 0; j < hopSize; j++) {
            // Scales the summed overlap so that the combined analysis and synthesis weighting
            // cancels out.
            output[j] *= invWindow[j];
        }
    }
    /**
     * Returns the blockSize setup for this InverseFFT
     * 
     * @return the blockSize
     */
    public int getBlockSize() {
        return blockSize;
    }

    /**
     * Returns the hopSize setup for this InverseFFT
     * 
     * @return the hopSize
     */
    public int getHopSize() {
        return hopSize;
    }

    /**
     * Defines the latency granted by this class in samples: blockSize-hopSize.
     * 
     * @see StftSynthesizerRef
     * @return the latency
     */
    public int getLatency() {
        // For example, 1024 - 256 gives 768 samples.
        return blockSize - hopSize;
    }
    
    // --------------------------------------------------------------------------------
    // Serial Sections Implementation
    // --------------------------------------------------------------------------------

    @Override
    public void createSerialSections(ISerialSectionFactory factory) {
        // Section 1 carries olaBuffers as user data, so every instance taking it from the pool
        // shares one ring.
        ss1 = factory.createSerialSection(SECTION1_NAME, olaBuffers);
        ss2 = factory.createSerialSection(SECTION2_NAME, null);
    }

    @Override
    public void setSerialSections(ISerialSectionPool pool) {
        ss1 = pool.getSerialSection(SECTION1_NAME);
        // The cast requires section 1 to have been created by createSerialSections of this class.
        olaBuffers = (StftBufferOld) ss1.getUserData();
        ss2 = pool.getSerialSection(SECTION2_NAME);
    }

    @Override
    public void setupCommonData(Map<String, Object> data) {
        // The first instance publishes its ring under this key, and later instances adopt it.
        if (data.containsKey(SECTION1_NAME)) {
            olaBuffers = (StftBufferOld) data.get(SECTION1_NAME);
        } else {
            data.put(SECTION1_NAME, olaBuffers);
        }
    }
}
