/*
 * Provides the push-side frame for spectral effects: the host hands in fixed-length chunks, and a
 * nested engine analyzes them, passes each spectrum to the subclass's processSpectrum, and writes
 * the resynthesized samples to the sink. startProcessing fills in missing windows, negotiates a
 * chunk length of whole input hops, and picks the engine by accuMode through two overridable
 * factory methods. The parallel engine handles a full chunk at once and writes one output buffer
 * per call. The accumulating engine pushes the chunk and loops over each analysis cycle that
 * becomes ready, writing each finished buffer as it appears. Engine calls run as createEngine on
 * start, initEngine on begin, process per chunk, dispose on stop.
 */
package ch.tachyon.sonics.effect.base.stft.old;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.sonics.effect.base.stft.StftAnalyzerMulti;
import ch.tachyon.sonics.effect.base.stft.StftSynthesizerMulti;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;
import org.welrano.common.utils.IDisposable;

public abstract class StftPushEffectBase extends EffectBase implements IPushEffect, IStartStop, IBeginProcessing,
        IFixedChunkLength, ILatency, IHasSerialSections
{
    //--------------------------
    // Configuration properties
    
    private int blockSizeLog = 10;
    
    protected int getBlockSizeLog()
    { return blockSizeLog; }

    protected void setBlockSizeLog(int blockSizeLog)
    { this.blockSizeLog = blockSizeLog; }  
    
    /**
     * Sizes are base-2 logs: the defaults 10 and 3 give a block of 1024 and an input hop of 128.
     */
    private int overlapInLog = 3;

    /**
     * Reports only the input overlap.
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
    
    protected float[] getAnalysisWindow()
    { return analysisWindow; }

    protected void setAnalysisWindow(float[] analysisWindow)
    { this.analysisWindow = analysisWindow; }

    /**
     * Window given to the synthesizer in the place of the analysis window; it defaults to the
     * analysis window itself.
     */
    private float[] modifiedWindow;
    
    protected float[] getModifiedWindow()
    { return modifiedWindow; }
    
    protected void setModifiedWindow(float[] modifiedWindow)
    { this.modifiedWindow = modifiedWindow; }

    private float[] synthesisWindow;
    
    protected float[] getSynthesisWindow()
    { return synthesisWindow; }

    protected void setSynthesisWindow(float[] synthesisWindow)
    { this.synthesisWindow = synthesisWindow; }  
    
    /**
     * Passed on only by the parallel engine, to its synthesizer.
     */
    private float shrinkEnergyCorrection = 1.f;
    
    protected float getShrinkEnergyCorrection()
    { return shrinkEnergyCorrection; }
    
    protected void setShrinkEnergyCorrection(float shrinkEnergyCorrection)
    { this.shrinkEnergyCorrection = shrinkEnergyCorrection; }
    
    /**
     * Chooses the accumulating engine over the parallel one at the next startProcessing.
     */
    private boolean accuMode = false;
    
    protected boolean isAccuMode()
    { return accuMode; }
    
    protected void setAccuMode(boolean value)
    { accuMode = value; }
    
    /**
     * Exists only from startProcessing to stopProcessing; every delegating method dereferences it.
     */
    private AbstractStftEngine engine;
    
    protected StftPushEffectBase() { }
    
    /**
     * Both the input and the output overlap are set here.
     */
    protected StftPushEffectBase(int blockSizeLog, int overlapLog)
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
        
        // Windows built here stay in the fields after stopProcessing and are reused by later runs,
        // so they must have blockSize values. With neither window set, one Hann array is shared by
        // analysis and synthesis; with only the synthesis window set, that one is kept and a Hann
        // analysis window is added.
        if(this.analysisWindow == null)
        {
            this.analysisWindow = WindowsFactory.getHannWindow(blockSize);
            // If both windows are not set, we will use the analysis window for both.
            if(this.synthesisWindow == null)
                synthesisWindow = this.analysisWindow;
        }
        // With only the analysis window set, the synthesis window becomes a separate Hann array.
        if(this.synthesisWindow == null)
            this.synthesisWindow = WindowsFactory.getHannWindow(blockSize);
        // Without a modified window of its own, the synthesizer is given the analysis window.
        if(this.modifiedWindow == null)
            this.modifiedWindow = this.analysisWindow;
        
        int inHopSize = blockSize / overlapIn;
        
        // Align chunk length to a multiple of hopSize.
        int numHops = 1;
        int preferred = info.getHostPreferredChunkLength();
        if(preferred > 0)
        {
            // Whole hops in the host's preferred chunk: 4096 with hops of 128 gives 32; anything
            // under one hop, or a preferred length of 0 or less, gives 1.
            numHops = preferred / inHopSize;
            if(numHops < 1)
                numHops = 1;
        }
        info.negociateFixedChunkLength(inHopSize * numHops);
        
        // The output hop differs from the input hop when the two overlap logs differ.
        int outHopSize = blockSize / overlapOut;

        if(accuMode)
            engine = newAccuStftEngine();
        else
            engine = newParallelStftEngine();
        engine.createEngine(blockSize, inHopSize, outHopSize, numHops, analysisWindow, modifiedWindow, synthesisWindow, shrinkEnergyCorrection);   
    }

    /**
     * Overridable so a subclass can supply its own engine variants; startProcessing calls exactly
     * one of the two.
     */
    protected AbstractStftEngine newAccuStftEngine()
    { return new AccuStftEngine(); }
    
    protected AbstractStftEngine newParallelStftEngine()
    { return new ParallelStftEngine(); }

    public int getFixedChunkLength()
    { return engine.getFixedChunkLength(); }

    /**
     * Both engines return their synthesizer's latency whatever the direction.
     */
    public int getLatency(IoDirection ioDirection)
    { return engine.getLatency(ioDirection); }      
    @Override
    public void beginProcessing(IProcessingInfo info)
    {
        // Fails here rather than with a null dereference on the first process call.
        if(engine == null)
            throw new IllegalStateException("Stft engine not created. Maybe you overrided startProcessing() and forgot to invoke the super's method !?");
        engine.initEngine();
    }
    
    /**
     * Engines treat a length below input.length as a partial chunk.
     */
    @Override
    public void process(float[] input, int length, ISingleChanAudioSink target)
    { engine.process(input, length, target); }

    /**
     * Called once per spectrum of every analysis cycle, from either engine; changes must be made
     * in the given array, which then goes to the synthesizer.
     */
    protected abstract void processSpectrum(Cmplx[] spectrum);

    @Override
    public void stopProcessing()
    {
        // dereference the engine and let the GC free the buffers
        engine.dispose();
        engine = null;
    }

    @Override
    public void createSerialSections(ISerialSectionFactory factory)
    { engine.createSerialSections(factory); }

    @Override
    public void setSerialSections(ISerialSectionPool pool)
    { engine.setSerialSections(pool); }

    /**
     * Inner, not static, so engines can call the enclosing effect's processSpectrum. createEngine
     * must run before any other member, since the rest read the analyzer and synthesizer it
     * builds.
     */
    protected abstract class AbstractStftEngine implements IHasSerialSections, IDisposable, IFixedChunkLength, ILatency
    {
        protected abstract void createEngine(int blockSize,
                                             int inHopSize,
                                             int outHopSize,
                                             int numHops,
                                             float[] analysisWindow,
                                             float[] modifiedWindow,
                                             float[] synthesisWindow,
                                             float shrinkEnergyCorrection);
        protected abstract void initEngine();
        protected abstract void process(float[] input, int length, ISingleChanAudioSink target);
    }
    
    /**
     * Runs analysis, spectral processing and synthesis once per chunk and writes one output buffer
     * per call.
     */
    protected class ParallelStftEngine extends AbstractStftEngine
    {
        protected StftAnalyzerMulti analyzer;
        protected StftSynthesizerMulti synthesizer;
        /**
         * Synthesis target sized by the synthesizer's output size and reused across calls.
         */
        protected float[] output;
        
        protected ParallelStftEngine() { }

        @Override
        protected void createEngine(int blockSize,
                                    int inHopSize,
                                    int outHopSize,
                                    int numHops,
                                    float[] analysisWindow,
                                    float[] modifiedWindow,
                                    float[] synthesisWindow,
                                    float shrinkEnergyCorrection)
        {
            this.analyzer = new StftAnalyzerMulti(blockSize, inHopSize, numHops, analysisWindow, false);
            // The modified window takes the analysis-window place, and the shrink energy
            // correction is handed on here.
            this.synthesizer = new StftSynthesizerMulti(blockSize, outHopSize, numHops, modifiedWindow, synthesisWindow, shrinkEnergyCorrection, true); 
            this.output = new float[this.synthesizer.getOutputSize()];
        }
        
        @Override
        public int getLatency(IoDirection ioDirection)
        { return synthesizer.getLatency(); }

        @Override
        public int getFixedChunkLength()
        { return analyzer.getInputSize(); }
        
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

        @Override
        protected void initEngine()
        {
            analyzer.init();
            synthesizer.init();             
        }
        
        @Override
        protected void process(float[] input, int length, ISingleChanAudioSink target)
        {
            // All spectra of the chunk are changed in place before synthesis reads them.
            Cmplx[][] spectrums = analyzer.analyze(input);
            for(Cmplx[] spectrum : spectrums)
                StftPushEffectBase.this.processSpectrum(spectrum);
            synthesizer.synthesize(spectrums, output);
            
            if(length == input.length)
                target.writeSamples(output);
            else
            { // partial input chunk: write only the matching part of the output
                // Scales the valid length by the output-to-input ratio: 64 valid of 128 input with
                // a 256-sample output writes 128 samples. A new array is made for each partial
                // chunk.
                float[] lastOutput = new float[length * output.length / input.length];
                System.arraycopy(output, 0, lastOutput, 0, lastOutput.length);
                target.writeSamples(lastOutput);
            }
        }

        /**
         * Only drops references; after this, the engine's other methods would dereference null.
         */
        @Override
        public void dispose()
        {
            // dereference, GC will free
            this.analyzer = null;
            this.synthesizer = null;
            this.output = null;
        }
    }
    
    /**
     * Pushes input into the analyzer and drains each analysis cycle it reports ready, writing
     * every output buffer the synthesizer completes. The shrink energy correction is not passed
     * on.
     */
    protected class AccuStftEngine extends AbstractStftEngine
    {
        protected StftAnalyzerAccu analyzer = null;
        protected StftSynthesizerAccu synthesizer = null;
        
        protected AccuStftEngine() { }
        
        @Override
        protected void createEngine(int blockSize,
                                    int inHopSize,
                                    int outHopSize,
                                    int numHops,
                                    float[] analysisWindow,
                                    float[] modifiedWindow,
                                    float[] synthesisWindow,
                                    float shrinkEnergyCorrection)
        {
            this.analyzer = new StftAnalyzerAccu(blockSize, inHopSize, numHops, analysisWindow);
            // The modified window again takes the analysis-window place in the synthesizer.
            this.synthesizer = new StftSynthesizerAccu(blockSize, outHopSize, numHops, modifiedWindow, synthesisWindow); 
        }

        @Override
        public int getLatency(IoDirection ioDirection)
        { return synthesizer.getLatency(); }

        @Override
        public int getFixedChunkLength()
        { return analyzer.getInputSize(); }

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

        @Override
        protected void initEngine()
        {
            analyzer.init();
            synthesizer.init();
        }

        @Override
        protected void process(float[] input, int length, ISingleChanAudioSink target)
        {
            // Called before the push, so the synthesizer gets the valid length together with the
            // analyzer clock from before this chunk.
            if(length < input.length)
                synthesizer.setLastBufferInfo(length, analyzer.getMyClock());

            // A non-negative result is the base index of an analysis cycle ready to run; a
            // negative one ends the loop.
            int baseIndex = analyzer.pushNextInput(input);
            while(baseIndex >= 0)
            {
                // Get latest cycle of spectra
                Cmplx[][] spectrums = analyzer.analyze(baseIndex);
                // Spectra are changed in place, then added into the synthesizer at the analyzer's
                // current clock.
                for(Cmplx[] spectrum : spectrums)
                    StftPushEffectBase.this.processSpectrum(spectrum);
                // Add it to current position, and extract any finished buffer
                synthesizer.backwardStft(analyzer.getCurrentClock(), spectrums);
                // The first drain call passes the current clock as its second argument and later
                // ones pass null; each non-null result is a finished buffer for the sink, and null
                // means none is ready.
                float[] output = synthesizer.overlapAddNext(analyzer.getCurrentClock(), analyzer.getCurrentClock());
                while(output != null)
                {                    
                    synthesizer.writeOutput(output, target);
                    output = synthesizer.overlapAddNext(analyzer.getCurrentClock(), null);
                }
                
                // Asks again without new input, so every cycle made ready by this chunk is handled
                // before returning.
                baseIndex = analyzer.pushNextInput(null);
            }
        }

        @Override
        public void dispose()
        {
            // dereference, GC will free
            this.analyzer = null;
            this.synthesizer = null;
        }
    }
}
