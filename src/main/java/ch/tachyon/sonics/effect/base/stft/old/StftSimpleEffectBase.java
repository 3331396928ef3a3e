/*
 * An abstract effect that runs audio through a short-time Fourier transform, lets the subclass
 * change each spectrum through processSpectrum, and writes the resynthesized audio back into the
 * same array. startProcessing builds default Hann windows when none are set, negotiates a chunk
 * length that is a whole number of hops, and creates the analyzer and synthesizer. beginProcessing
 * resets them, process uses them, and stopProcessing drops them. getFixedChunkLength, getLatency,
 * getBlockSize, getNbBins and the serial-section methods dereference those objects, so they work
 * only between startProcessing and stopProcessing.
 */
package ch.tachyon.sonics.effect.base.stft.old;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.sonics.effect.base.stft.StftAnalyzerMulti;
import ch.tachyon.sonics.effect.base.stft.StftSynthesizerMulti;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;

public abstract class StftSimpleEffectBase extends EffectBase
    implements
        ISimpleEffect,
        IStartStop,
        IBeginProcessing,
        IFixedChunkLength,
        ILatency,
        IHasSerialSections
{
    /**
     * Both values are base-2 exponents. The defaults 10 and 3 give a block of 1024 samples with 8
     * blocks overlapping.
     */
    private int blockSizeLog = 10;
    private int overlapLog = 3;
    
    private float[] analysisWindow;
    private float[] synthesisWindow;
    /**
     * These hold the windows this class built itself, so startProcessing can tell a window set by
     * the subclass from one of its own defaults.
     */
    private float[] defaultAnalysisWindow;
    private float[] defaultSynthesisWindow;
    
    private StftAnalyzerMulti analyzer;
    private StftSynthesizerMulti synthesizer;
    
    protected StftSimpleEffectBase() {
    }
    
    protected StftSimpleEffectBase(int blockSizeLog, int overlapLog) {
        this.blockSizeLog = blockSizeLog;
        this.overlapLog = overlapLog;
    }
    
    protected int getBlockSizeLog() {
        return blockSizeLog;
    }

    protected void setBlockSizeLog(int blockSizeLog) {
        this.blockSizeLog = blockSizeLog;
    }

    protected int getOverlapLog() {
        return overlapLog;
    }

    protected void setOverlapLog(int overlapLog) {
        this.overlapLog = overlapLog;
    }

    protected float[] getAnalysisWindow() {
        return analysisWindow;
    }

    protected void setAnalysisWindow(float[] analysisWindow) {
        this.analysisWindow = analysisWindow;
    }

    protected float[] getSynthesisWindow() {
        return synthesisWindow;
    }

    protected void setSynthesisWindow(float[] synthesisWindow) {
        this.synthesisWindow = synthesisWindow;
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        int blockSize = 1 << getBlockSizeLog();
        int overlap = 1 << getOverlapLog();
        
        // The check compares references. A window set through setAnalysisWindow is kept as is,
        // while a previous default is rebuilt so that it matches the current block size.
        if (analysisWindow == null || analysisWindow == defaultAnalysisWindow)
            analysisWindow = defaultAnalysisWindow = WindowsFactory.getHannWindow(blockSize);
        
        if (synthesisWindow == null || synthesisWindow == defaultSynthesisWindow) {
            // With overlapLog 0 or 1 the synthesis window is all ones, so only the analysis Hann
            // window shapes the signal. With more overlap, a second Hann window is also applied on
            // output.
            if (overlapLog <= 1) {
                synthesisWindow = new float[blockSize];
                Arrays.fill(synthesisWindow, 1f);
            
            } else
                synthesisWindow = WindowsFactory.getHannWindow(blockSize);
            defaultSynthesisWindow = synthesisWindow;
        }
        
        // Example: blockSize 1024 and overlap 8 give hopSize 128. A host preference of 4096 gives
        // 32 hops, so the chunk is 4096. A preference of 100 gives 0 hops, clamped to 1, so the
        // chunk is 128. A preference of 0 or less keeps 1 hop.
        int hopSize = blockSize / overlap;
        int numHops = 1;
        int chunkLength = info.getHostPreferredChunkLength();
        if (chunkLength > 0) {
            numHops = chunkLength / hopSize;
            if (numHops < 1)
                numHops = 1;
        }
        
        info.negociateFixedChunkLength(hopSize * numHops);
        
        analyzer = new StftAnalyzerMulti(blockSize, hopSize, numHops, analysisWindow, true);
        synthesizer = new StftSynthesizerMulti(blockSize, hopSize, numHops, analysisWindow, synthesisWindow);
    }

    @Override
    public int getFixedChunkLength() {
        return analyzer.getInputSize();
    }

    @Override
    public int getLatency(IoDirection ioDirection) {
        return synthesizer.getLatency();
    }

    @Override
    public void beginProcessing(IProcessingInfo info) {
        analyzer.init();
        synthesizer.init();
    }

    @Override
    public void process(float[] data) {
        // processSpectrum edits the spectrum arrays in place, and the synthesizer then reads those
        // same arrays, so the effect is applied to the audio in data.
        Cmplx[][] spectrums = analyzer.analyze(data);
        
        for (Cmplx[] spectrum: spectrums)
            processSpectrum(spectrum);
        
        synthesizer.synthesize(spectrums, data);
    }
    
    /**
     * The subclass must modify the given array's bins in place, because the caller passes this
     * same array on to synthesis.
     */
    protected abstract void processSpectrum(Cmplx[] spectrum);

    @Override
    public void stopProcessing() {
        // The next startProcessing builds new instances sized for the settings at that time.
        analyzer = null;
        synthesizer = null;
    }
    
    protected final int getBlockSize() {
        return analyzer.getBlockSize();
    }
    
    protected final int getNbBins() {
        return analyzer.getNbBins();
    }

    @Override
    public void createSerialSections(ISerialSectionFactory factory) {
        analyzer.createSerialSections(factory);
        synthesizer.createSerialSections(factory);
    }

    @Override
    public void setSerialSections(ISerialSectionPool pool) {
        analyzer.setSerialSections(pool);
        synthesizer.setSerialSections(pool);
    }

}
