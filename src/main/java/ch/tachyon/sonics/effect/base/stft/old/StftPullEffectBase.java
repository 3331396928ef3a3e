/*
 * Provides the pull-side frame for spectral effects. On start it builds the windows, negotiates a
 * fixed chunk length of whole input hops, and creates a multi-hop analyzer and synthesizer. Each
 * process call reads one chunk from the source, analyzes it, lets the subclass change each
 * spectrum in processSpectrum, and overlap-adds the result into the output. Sizes are stored as
 * base-2 logs, so the defaults 10 and 3 give a block of 1024 and hops of 128. Analyzer,
 * synthesizer and input buffer exist only between startProcessing and stopProcessing.
 */
package ch.tachyon.sonics.effect.base.stft.old;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.sonics.effect.base.stft.StftAnalyzerMulti;
import ch.tachyon.sonics.effect.base.stft.StftSynthesizerMulti;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.tunnel.common.ISingleChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPullEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;

/** Base for a STFT pull effect. */
public abstract class StftPullEffectBase extends EffectBase implements IPullEffect, IStartStop, IBeginProcessing,
        IFixedChunkLength, ILatency, IHasSerialSections
{
    //--------------------------
    // Configuration properties
    
    private int blockSizeLog = 10;
    
    protected int getBlockSizeLog()
    { return blockSizeLog; }

    protected void setBlockSizeLog(int blockSizeLog)
    { this.blockSizeLog = blockSizeLog; }  
    
    private int overlapInLog = 3;

    /**
     * Reports only the input overlap; the output overlap may differ after setOverlapOutLog.
     */
    protected int getOverlapLog()
    { return overlapInLog; }

    protected void setOverlapLog(int overlapLog) {
        setOverlapInLog(overlapLog);
        setOverlapOutLog(overlapLog);
    }

    protected int getOverlapInLog() {
        return overlapInLog;
    }

    protected void setOverlapInLog(int overlapLogIn) {
        this.overlapInLog = overlapLogIn;
    }

    private int overlapOutLog = 3;

    protected int getOverlapOutLog() {
        return overlapOutLog;
    }

    protected void setOverlapOutLog(int overlapOutLog) {
        this.overlapOutLog = overlapOutLog;
    }

    private float[] analysisWindow;
    /**
     * The last default windows built, kept so startProcessing can tell a default window from one a
     * subclass set and rebuild only the default.
     */
    private float[] defaultAnalysisWindow;
    private float[] defaultSynthesisWindow;
    
    protected float[] getAnalysisWindow()
    { return analysisWindow; }

    protected void setAnalysisWindow(float[] analysisWindow)
    { this.analysisWindow = analysisWindow; }  
    
    private float[] synthesisWindow;
    
    protected float[] getSynthesisWindow()
    { return synthesisWindow; }

    protected void setSynthesisWindow(float[] synthesisWindow)
    { this.synthesisWindow = synthesisWindow; }
    
    protected StftAnalyzerMulti analyzer;
    protected StftSynthesizerMulti synthesizer;
    /**
     * Chunk buffer sized by the analyzer's input size and refilled on each process call.
     */
    protected float[] input;
    
    protected StftPullEffectBase() { }
    
    /**
     * Sets both the input and the output overlap.
     */
    protected StftPullEffectBase(int blockSizeLog, int overlapLog)
    {
        this.blockSizeLog = blockSizeLog;
        this.overlapInLog = overlapLog;
        this.overlapOutLog = overlapLog;
    }

    // ----------------------------------------------------------------------------------------------
    // Per-instance effect implementation
    
    public boolean canWriteFasterThanRead()
    { return false; }

    @Override
    public void startProcessing(IProcessingInfo info)
    {
        int blockSize = 1 << getBlockSizeLog();
        int overlapIn = 1 << getOverlapInLog();
        int overlapOut = 1 << getOverlapOutLog();
        
        // A window set by a subclass is kept after stopProcessing, so it must have blockSize
        // values. The default windows are built again for each run.
        if(this.analysisWindow == null || this.analysisWindow == defaultAnalysisWindow)
            this.analysisWindow = defaultAnalysisWindow = WindowsFactory.getHannWindow(blockSize);
        if(this.synthesisWindow == null || this.synthesisWindow == defaultSynthesisWindow)
        {
            // Low overlap: rectangular synthesis window
            if(overlapInLog <= 1)
            {
                // An input overlap log of 0 or 1, that is overlap 1 or 2, gets an all-ones
                // synthesis window; larger overlaps get a Hann window.
                this.synthesisWindow = new float[blockSize];
                Arrays.fill(this.synthesisWindow, 1.f);
            }
            else
                this.synthesisWindow = WindowsFactory.getHannWindow(blockSize);
            // Remembered so the next run treats this window as a default and builds it again.
            defaultSynthesisWindow = this.synthesisWindow;
        }
        
        int inHopSize = blockSize / overlapIn;
        
        // Align chunk length to a multiple of hopSize.
        int numHops = 1;
        int preferred = info.getHostPreferredChunkLength();
        if(preferred > 0)
        {
            // Whole hops in the host's preferred chunk: 4096 with hops of 128 gives 32, and 100
            // gives 0, raised to 1; a preferred length of 0 or less keeps 1.
            numHops = preferred / inHopSize;
            if(numHops < 1)
                numHops = 1;
        }
        info.negociateFixedChunkLength(inHopSize * numHops);
        
        int outHopSize = blockSize / overlapOut;
        this.analyzer = new StftAnalyzerMulti(blockSize, inHopSize, numHops, this.analysisWindow, true);
        this.synthesizer = new StftSynthesizerMulti(blockSize, outHopSize, numHops, analysisWindow, synthesisWindow);
        this.input = new float[analyzer.getInputSize()]; 
    }

    /**
     * Valid only between startProcessing and stopProcessing, like getLatency and the
     * serial-section methods, since each dereferences the analyzer or synthesizer.
     */
    public int getFixedChunkLength()
    { return analyzer.getInputSize(); }

    public int getLatency(IoDirection ioDirection)
    { return synthesizer.getLatency(); }  
    
    @Override
    public void beginProcessing(IProcessingInfo info)
    {
        analyzer.init();
        synthesizer.init();
    }
    
    @Override
    public int process(ISingleChanAudioSource source,
                       float[] output)
    {
        int length = source.readSamples(input);
        // Nothing read: the output is left untouched and 0 is reported.
        if(length == 0)
            return 0;

        // Every spectrum is changed in place before all of them go to the synthesizer.
        Cmplx[][] spectrums = analyzer.analyze(input);
        for(Cmplx[] spectrum : spectrums)
            this.processSpectrum(spectrum);
        synthesizer.synthesize(spectrums, output);
        
        if(length == input.length)
            return length;
        
        // Partial chunk: the read length is scaled by the output-to-input size ratio, so 64 read
        // of 128 with 256 output samples reports 128.
        return length * output.length / input.length;
    }

    /**
     * Called once per spectrum in each process call; changes must be made in the given array,
     * since that array is what gets synthesized.
     */
    protected abstract void processSpectrum(Cmplx[] spectrum);

    @Override
    public void stopProcessing()
    {
        // dereference the analyzer and synthesizer and let the GC free the buffers
        this.analyzer = null;
        this.synthesizer = null;
        this.input = null;
    }

    @Override
    public void createSerialSections(ISerialSectionFactory factory)
    {
        analyzer.createSerialSections(factory);
        synthesizer.createSerialSections(factory);
    }

    @Override
    public void setSerialSections(ISerialSectionPool pool)
    {
        analyzer.setSerialSections(pool);
        synthesizer.setSerialSections(pool);
    }
}
