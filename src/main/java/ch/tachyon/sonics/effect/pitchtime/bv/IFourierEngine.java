/*
 * Contract for the spectral engine driven by FourierEffectBase: it receives specs before
 * startProcessing, then reports its chunk length, latency and scale, resolution and bin layout.
 */
package ch.tachyon.sonics.effect.pitchtime.bv;

import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;

public interface IFourierEngine extends IStartStop, IBeginProcessing, IHasSerialSections, IFixedChunkLength {

    void setSpecs(FourierSpec specs);
    
    int getFixedChunkLength();
    int getLatency();
    
    int getNbScales();
    int getNbResolutions();
    int getNbBins();
    int getNbBins(int res);
    int getNumHops(int scale);
    int getAmDemodHopSize(int resolution);
    
    int getCurrentInputHopSize();
    
    /**
     * Reads from source and the per-layer targets, passes spectra to processor and writes output;
     * PyramidEngine returns the largest per-resolution total of its sub-engine results.
     */
    int process(IMultiChanAudioSource source, IMultiChanAudioSource[] targets, ISpectrumProcessor processor, float[][] output);
}
