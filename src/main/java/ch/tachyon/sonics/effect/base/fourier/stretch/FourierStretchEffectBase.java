package ch.tachyon.sonics.effect.base.fourier.stretch;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.sonics.effect.base.adaptive.Fork;
import ch.tachyon.sonics.effect.base.adaptive.SharpInfo;
import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.stft.stretch.StftFourierStretchEngine;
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

/**
 * Multi-channel pull effect that stretches its input by an STFT engine: the input is analysed at
 * the output hop divided by the stretch ratio and synthesized at the output hop. Derived classes
 * get each frame through the processor callback. setOptions must be called before
 * startProcessing.
 */
public abstract class FourierStretchEffectBase extends EffectBase
implements IMultiChanPullEffect, IStartStop, IBeginProcessing, IFixedChunkLength, ILatency,
IHasSerialSections, ISpectrumStretchProcessor {

    private StretchOptions options;
    private double stretchRatio;
    private int nbChans;
    private Fork fork;
    private IFourierStretchEngine engine;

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

    protected int getNbChans() {
        return nbChans;
    }

    /**
     * The input hop of the frame being processed; it alternates around the output hop divided by
     * the stretch ratio.
     */
    protected final int getCurrentInputHopSize() {
        return engine.getCurrentInputHopSize();
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        FourierSpec specs = getSpecs(info);
        stretchRatio = getStretchRatio(info);
        nbChans = info.getNumberOfChannels();

        // The engine reads the layer sizes of the fork, so there is one only with several layers.
        if (options.nbLayers > 1) {
            int blockSize = specs.getBaseResolution();
            SharpInfo sharpInfo = new SharpInfo(blockSize, options.nbLayers, 4f, blockSize, specs.getIntOverlap(),
                    info.getSampleRate());
            fork = new Fork(nbChans, sharpInfo, false, options.noiseLayer, 1.85f);
        }

        engine = new StftFourierStretchEngine(stretchRatio, options, fork);
        engine.setSpecs(specs);
        engine.startProcessing(info);
    }

    @Override
    public final int getFixedChunkLength() {
        return engine.getFixedChunkLength();
    }

    @Override
    public int getLatency(IoDirection ioDirection) {
        // The engine latency is counted in output samples.
        int result = engine.getLatency();
        if (ioDirection == IoDirection.INPUT) {
            result = (int) (((double) result) / stretchRatio + 0.5);
        }
        return result;
    }

    @Override
    public void beginProcessing(IProcessingInfo info) {
        engine.beginProcessing(info);
    }

    @Override
    public boolean canWriteFasterThanRead() {
        // More samples are written than read only when stretching.
        return stretchRatio > 1.0;
    }

    @Override
    public int process(IMultiChanAudioSource source, float[][] output) {
        return engine.process(source, null, this, output);
    }

    @Override
    public abstract void process(int scale, Cmplx[] source, Cmplx[][] spectrums, BitSet incoherent, BitSet noSkipFrames);

    /**
     * Clears per-run state so the next startProcessing rebuilds it.
     */
    @Override
    public void stopProcessing() {
        engine.stopProcessing();
        engine = null;
        fork = null;
    }

    @Override
    public void createSerialSections(ISerialSectionFactory factory) {
        engine.createSerialSections(factory);
    }

    @Override
    public void setSerialSections(ISerialSectionPool pool) {
        engine.setSerialSections(pool);
    }
}
