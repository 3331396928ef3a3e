package ch.tachyon.sonics.effect.base.fourier.skip;

import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;

/**
 * Multi-channel Fourier engine whose processor decides how many frames each analysed hop yields.
 * setSpecs and setSkipFrames must precede startProcessing.
 */
public interface IFourierSkipEngine extends IStartStop, IBeginProcessing, IHasSerialSections {

    void setSpecs(FourierSpec specs);

    int getSkipFrames();

    void setSkipFrames(int skipFrames);

    int getFixedChunkLength();

    int getLatency();

    int getNbScales();

    int getNbResolutions();

    int getNbBins();

    int getNbBins(int layer);

    int getEffectiveResolution(int layer);

    int getNumHops(int scale);

    int getInputHopSize();

    int getDistanceBetweenFrames(int res);

    /**
     * Analyses one chunk of every channel, hands each hop to the processor and returns the
     * samples synthesized from the frames it returned, indexed [channel][sample]. The data arrays
     * are used as scratch space.
     */
    float[][] process(float[][] data, ISpectrumSkipProcessor processor);
}
