/*
 * Base for pull effects that run a spectral engine over the input alongside the layers of a Fork.
 * startProcessing reads the subclass specs and stretch ratio, builds the Fork and picks a single-
 * or multi-resolution engine. process wraps the incoming source in a ForkSourceSplitter and lets
 * the engine pull the delayed original and each forked layer, calling back into the subclass's
 * spectrum process method. Latency, chunk length and serial sections are delegated to the engine
 * and fork, so calls to them must follow startProcessing; stopProcessing drops the per-run state.
 */
package ch.tachyon.sonics.effect.pitchtime.bv;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.sonics.effect.base.adaptive.Fork;
import ch.tachyon.sonics.effect.base.adaptive.SharpInfo;
import ch.tachyon.sonics.effect.base.fourier.FourierProcessingType;
import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.stretch.StretchOptions;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IMultiChanPullEffect;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.BitSet;

import org.welrano.common.math.Cmplx;

public abstract class FourierEffectBase extends EffectBase 
implements IMultiChanPullEffect, IStartStop, IBeginProcessing, IFixedChunkLength, ILatency,
IHasSerialSections, ISpectrumProcessor {

    private FourierSpec specs;
    private StretchOptions options;
    private int nbChans;
    private double stretchRatio;
    /**
     * Null until startProcessing and after stopProcessing; the null checks below let latency and
     * section calls skip it.
     */
    private Fork fork;
    /**
     * Created on the first process call of a run and bound to the source passed in on that call.
     */
    private ForkSourceSplitter forkSourceSplitter;    
    private IFourierEngine engine;
    
    /******************************************/
    /* To be implemented by derived classes */
    /******************************************/
    
    protected abstract FourierSpec getSpecs(IProcessingInfo info);
    
    protected abstract double getStretchRatio(IProcessingInfo info);
    
    protected StretchOptions getOptions() {
        return options;
    }
    
    protected void setOptions(StretchOptions options) {
        this.options = options;
    }
    
    /**
     * Before startProcessing there is no engine, so the count comes from the specs.
     */
    protected int getNbScales() {
        return engine != null ? engine.getNbScales() : specs.getNbScales();
    }
    
    protected final int getNbResolutions() {
        return engine.getNbResolutions();
    }

    protected int getNbChans() {
        return nbChans;
    }
    
    protected final int getCurrentInputHopSize() {
        return engine.getCurrentInputHopSize();
    }
    
    @Override
    public void startProcessing(IProcessingInfo info) {
        specs = getSpecs(info);
        stretchRatio = getStretchRatio(info);
        nbChans = info.getNumberOfChannels();

        // set up fork
        int blockSize = specs.getBaseResolution();
        int overlap = specs.getIntOverlap();
        // Block size and overlap come from the specs' base resolution.
        SharpInfo sharpInfo = new SharpInfo(blockSize, 3, 4f, blockSize, overlap, info.getSampleRate());
        fork = new Fork(nbChans, sharpInfo);
        
        // set up engine
        if (specs.getProcessingType() == FourierProcessingType.SIMPLE) {
            // SIMPLE runs a single resolution, while PYRAMIDAL splits the spectrum across several.
            engine = new SingleResEngine(stretchRatio, options, -1);
        }
        else if (specs.getProcessingType() == FourierProcessingType.PYRAMIDAL) {
            engine = new PyramidEngine(stretchRatio, options);
        }
        
        // Specs must be set before the engine's startProcessing, which reads them.
        engine.setSpecs(specs);
        engine.startProcessing(info);
    }
    
    @Override
    public final int getFixedChunkLength() {
        return engine.getFixedChunkLength();
    }
    
    @Override
    public int getLatency(IoDirection ioDirection) {
        // Engine and fork latencies add up, because the engine reads the original input only after
        // the splitter has delayed it by the fork latency.
        int result = engine.getLatency();
        
        if (fork != null) {
            result += fork.getLatency();
        }
        
        // respect ratio for input latency
        if (ioDirection == IoDirection.INPUT) {
            // Input-side latency is scaled by the stretch and rounded to the nearest sample: an
            // engine latency of 4096 plus a fork latency of 1024 with ratio 2 gives 5120 / 2 =
            // 2560.
            result = (int) (((double) result) / stretchRatio + 0.5);
        }
        
        return result;
    }
    
    @Override
    public void beginProcessing(IProcessingInfo info) {
        engine.beginProcessing(info);
        if (fork != null) {
            // The fork is reset for each processing pass, after the engine.
            fork.init();
        }
    }
    
    @Override
    public boolean canWriteFasterThanRead() {
        // True for any ratio above 1, such as 1.5; a ratio of 1.0 or below returns false.
        if (stretchRatio > 1.0) {
            return true;
        }
        
        return false;
    }
    
    @Override
    public int process(IMultiChanAudioSource source, float[][] output) {
        if (forkSourceSplitter == null) {
            // The Fork's latency and layer count fix the splitter's layout, so the splitter can
            // only be built after startProcessing.
            forkSourceSplitter = new ForkSourceSplitter(fork, source, nbChans);
        }
        
        // One view per Fork layer; the splitter returns the same view objects on every call, and
        // only this array is rebuilt.
        IMultiChanAudioSource[] forkedSources = new IMultiChanAudioSource[fork.getNbLayers()];
        for (int res = 0; res < fork.getNbLayers(); res++) {
            forkedSources[res] = forkSourceSplitter.getForkedSource(res);
        }
        
        IMultiChanAudioSource originalSource = forkSourceSplitter.getOriginalSource();
        
        // Passing `this` makes the subclass's spectrum process method the callback for every
        // scale.
        return engine.process(originalSource, forkedSources, this, output);
    }

    /**
     * Implemented by subclasses; receives each scale's spectra from the engine.
     */
    @Override
    public abstract void process(int scale, Cmplx[] source, Cmplx[][] spectrums, BitSet incoherent, BitSet noSkipFrames);

    @Override
    public void stopProcessing() {
        engine.stopProcessing();
        // Clearing the splitter makes the next run bind to its own source.
        engine = null;
        forkSourceSplitter = null;
        fork = null;
        specs = null;
    }
    
    @Override
    public void createSerialSections(ISerialSectionFactory factory) {
        engine.createSerialSections(factory);
        if (fork != null) {
            fork.createSerialSections(factory);
        }
    }
    
    @Override
    public void setSerialSections(ISerialSectionPool pool) {
        engine.setSerialSections(pool);
        if (fork != null) {
            fork.setSerialSections(pool);
        }
    }
}
