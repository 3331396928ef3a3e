/*
 * Turns a stream of hop-sized arrays into one spectrum per call. Each array is stored by reference
 * in a ring of numHops slots. The newest overlap hops are then laid out oldest first in a
 * blockSize buffer, windowed and sent through a real-to-complex FFT into a reused spectrum. Only
 * the ring push runs inside the serial section. After setSerialSections the ring is the one held
 * as the pooled section's user data, not this instance's own.
 */
package ch.tachyon.sonics.effect.base.stft.old;

import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.math.Cmplx;

public class StftAnalyzerRef implements IHasSerialSections
{
    //------------
    // Shared data
    //------------
    
    protected final int blockSize;
    protected final int hopSize;
    protected final int olaSize;
    /**
     * Hops needed to cover one block, rounded up: 1024/256 gives (1024+255)/256 = 4, and 1000/300
     * also gives 4.
     */
    protected final int overlap;
    /**
     * Ring length: the overlap hops of one block plus the context's maximum serial-running skew as
     * extra slots.
     */
    protected final int numHops;
    protected final float[] analysisWindow;
    protected final BooFFT fft;

    //---------------
    // Per-instance data
    //---------------
    
    protected final Cmplx[] spectrum;
    protected final float[] processBuffer;
    
    // Used by serial section
    protected StftBufferOld inBuffers;
    protected ISerialSection ss = new DummySerialSection();

    
    public StftAnalyzerRef(IMtContext mtContext,
                           int blockSize,
                           int hopSize,
                           float[] analysisWindow)
    { this(mtContext, blockSize, hopSize, analysisWindow, BooFFT.getPrivateInstance(blockSize / 2), new float[blockSize]); }
    
    protected StftAnalyzerRef(IMtContext mtContext,
                              int blockSize,
                              int hopSize,
                              float[] analysisWindow,
                              BooFFT fft,
                              float[] processBuffer)
    {
        this.blockSize = blockSize;
        this.hopSize = hopSize;
        this.olaSize = blockSize - hopSize;
        this.overlap = (blockSize + hopSize - 1) / hopSize;
        this.numHops = mtContext.getSerialRunningMaxSkew() + overlap;
        final int nbBins = blockSize / 2 + 1;

        this.analysisWindow = analysisWindow;

        // Slots start null, and fetchInputBlock reads a null slot as a hop of zeros.
        this.inBuffers = new StftBufferOld(hopSize, this.numHops, /*allocate:*/ false);

        this.fft = fft;
        this.spectrum = Cmplx.newArray(nbBins);
        this.processBuffer = processBuffer;
    }
    
    // ----------------------------------------------------------------------------------------------
    // Analysis
    
    public Cmplx[] analyze(float[] input)
    {
        if(input.length != hopSize)
            throw new IllegalArgumentException("Invalid size " + input.length + ". Must match hopSize " + hopSize);

        this.input = input;
        // The ring index is the shared state, so only the push is serialized; the later steps
        // write only to this instance's buffers.
        ss.enterSerialSection();
        try
        {
            pushInput();
        }
        finally
        {
            ss.leaveSerialSection();
        }
        
        fetchInputBlock();
        applyAnalysisWindow();
        forwardFFT();
        // The same array is returned on every call and overwritten by the next one.
        return spectrum;
    }
    
    /** stores latest input in {@link #input} */
    public void setInput(float[] input)
    { this.input = input; }
    private transient float[] input;
    
    public Cmplx[] getSpectrum()
    { return spectrum; }

    public void pushInput()
    {
        // Stores the caller's array itself, not a copy, so each block built later reads whatever
        // that array holds at that time.
        inBuffers.buffers[inBuffers.index] = input;        
        // Remembers the newest slot for fetchInputBlock, which must therefore run after this.
        this.baseIndex = inBuffers.index;
        inBuffers.index = (inBuffers.index + 1) % numHops;
    }
    private transient int baseIndex;

    public void fetchInputBlock()
    {
        input = null; // release for GC
        
        // Build current block
        baseIndex = (baseIndex + numHops - overlap + 1) % numHops; // index of the oldest hop of the current block
        int dst = blockSize - overlap * hopSize; // negative when the oldest hop is only partly in the block
        // Example with numHops 5, overlap 4 and newest slot 1: the start is (1+5-4+1)%5 = 3, so
        // slots 3, 4, 0 and 1 are copied. With blockSize 1000 and hopSize 300, dst starts at -200
        // and the first 200 samples of the oldest hop are dropped.
        for(int k = 0; k < overlap; ++k)
        {
            float[] hopBuffer = inBuffers.buffers[baseIndex];
            baseIndex = (baseIndex + 1) % numHops;
            
            if(hopBuffer != null) // may be null in the first cycles, since not all hops have been received yet
            {
                for(int i = 0; i < hopSize; ++i, ++dst)
                {
                    if(dst >= 0)
                        processBuffer[dst] = hopBuffer[i];
                }
            }
            else
            {
                for(int i = 0; i < hopSize; ++i, ++dst)
                {
                    if(dst >= 0)
                        processBuffer[dst] = 0f;
                }
            }
            
        }
    }

    public void applyAnalysisWindow()
    {
        for(int i = 0; i < blockSize; ++i)
        {
            // Windows in place, so this must follow fetchInputBlock and precede forwardFFT; the
            // window needs at least blockSize values.
            processBuffer[i] *= analysisWindow[i];
        }
    }

    public void forwardFFT()
    {
        fft.forwR2C(processBuffer, spectrum);
    }

    // ----------------------------------------------------------------------------------------------
    // Properties
    
    public int getBlockSize() { return blockSize; }

    public int getHopSize() { return hopSize; }

    public int getOverlap() { return overlap; }

    public int getNbBins() { return spectrum.length; }

    @Override
    public void createSerialSections(ISerialSectionFactory factory)
    {
        // Registers this instance's ring as the section's user data and asks for at least overlap
        // hops of input history.
        this.ss = factory.createSerialSection(SECTION_NAME, inBuffers);
        factory.ensureMinInputHistorySize(overlap);
    }
    
    @Override
    public void setSerialSections(ISerialSectionPool pool)
    {
        this.ss = pool.getSerialSection(SECTION_NAME);
        // Swaps in the ring held by the pooled section, so instances bound to the same pool push
        // into and read from one ring.
        this.inBuffers = (StftBufferOld) this.ss.getUserData();
    }
    
    private static final String SECTION_NAME = "ch.tachyon.sonics.stft.analyzer";
}
