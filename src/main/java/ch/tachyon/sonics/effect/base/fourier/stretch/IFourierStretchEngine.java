package ch.tachyon.sonics.effect.base.fourier.stretch;

import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.tunnel.common.IMultiChanAudioSource;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;

/**
 * Time-stretch engine driven by FourierStretchEffectBase. setSpecs must precede startProcessing.
 * process reads the source at the stretched hop and hands each analysed frame to the processor.
 */
public interface IFourierStretchEngine extends IStartStop, IBeginProcessing, IHasSerialSections {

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
     * Restricts demodulation to the bins [startBin, stopBin).
     */
    void setProcessingRange(int startBin, int stopBin);

    /**
     * Returns the number of samples produced.
     *
     * @param edgeRatios per-knife edge ratios indexed [knife][channel][hop][bin], or null
     */
    int process(IMultiChanAudioSource source, float[][][][] edgeRatios, ISpectrumStretchProcessor processor, float[][] output);
}
