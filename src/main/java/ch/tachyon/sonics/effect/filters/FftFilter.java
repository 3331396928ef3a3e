/*
 * Filters audio with a brickwall STFT filter that zeroes a range of frequency bins.
 * startProcessing negotiates a fixed chunk length of one hop, builds the FastStftEngine and turns
 * both cuts into bin indices. When lowCut > highCut, the bins between the cuts are removed instead
 * of kept. beginProcessing initialises the engine, and process analyses each chunk, zeroes bins
 * and synthesizes the result back into the same array. Latency and serial sections are delegated
 * to the engine, so these calls need startProcessing to have run first.
 */
package ch.tachyon.sonics.effect.filters;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.sonics.effect.PowerOf2;
import ch.tachyon.sonics.effect.base.stft.old.FastStftEngine;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.common.ParameterDefinition;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;
import ch.tachyon.tunnel.plugin.opt.thread.Live;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.PowerOfTwoTransform;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.SampleRateTransform;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Sweepable;
import ch.tachyon.tunnel.plugin.param.Transform;
import ch.tachyon.tunnel.plugin.param.Unit;

import org.welrano.common.math.Cmplx;

@Category("Filters")
@Name("FFT Band-Pass Filter")
@Description("Brickwall linear-phase band-pass filter\nKeep only frequencies between the low and high cut frequencies\nCan also be used as band-stop, low-pass or high-pass filter\nImplemented using the Short-Time Fourier Transform.")
@Live @MultiThreading
public class FftFilter extends EffectBase implements ISimpleEffect, IStartStop, IBeginProcessing, IFixedChunkLength, ILatency, IHasSerialSections {

    /**
     * Typed handles naming each parameter property of this class.
     */
    public static final ParameterDefinition<FftFilter, Float> LOW_CUT = new ParameterDefinition<FftFilter, Float>(FftFilter.class, Float.class, "lowCut");
    public static final ParameterDefinition<FftFilter, Float> HIGH_CUT = new ParameterDefinition<FftFilter, Float>(FftFilter.class, Float.class, "highCut");
    public static final ParameterDefinition<FftFilter, PowerOf2> FFT_SIZE = new ParameterDefinition<FftFilter, PowerOf2>(FftFilter.class, PowerOf2.class, "fftSize");
    public static final ParameterDefinition<FftFilter, Integer> OVERLAP = new ParameterDefinition<FftFilter, Integer>(FftFilter.class, Integer.class, "overlap");

    /**
     * Cuts are fractions of the sample rate in [0, 0.5].
     */
    private float lowCut;
    private float highCut;
    private PowerOf2 fftSize;
    /**
     * Exponent of the overlap: 1 << overlap windows per frame, e.g. 3 gives 8.
     */
    private int overlap;

    /**
     * Bin bounds computed in startProcessing; their meaning depends on passBand.
     */
    private int bin1;
    private int bin2;
    private boolean passBand;

    private FastStftEngine engine = null;

    @Order(1) @Unit("Hz") @Sweepable @Scale(ScaleType.LOGARITHMIC) @Transform(SampleRateTransform.class) @Range(minValue=0, maxValue=0.5, defaultValue=0.01)
    @Name("Low Cut") @Description("Low cut frequency\nFrequencies below the given value will be removed")
    public float getLowCut() {
        return lowCut;
    }

    public void setLowCut(float lowCut) {
        this.lowCut = lowCut;
    }

    @Order(2) @Unit("Hz") @Sweepable @Scale(ScaleType.LOGARITHMIC) @Transform(SampleRateTransform.class) @Range(minValue=0, maxValue=0.5, defaultValue=0.1)
    @Name("High Cut") @Description("High cut frequency\nFrequencies above the given value will be removed")
    public float getHighCut() {
        return highCut;
    }

    public void setHighCut(float highCut) {
        this.highCut = highCut;
    }

    @Order(3) @Range(minValue=6, maxValue=19, defaultValue=9)
    @Name("FFT Size") @Description("Size of the Fourier transform\nSmaller values mean higher time resolution and lower frequency resolution.\nHigher values mean higher frequency resolution and lower time resolution.")
    public PowerOf2 getFftSize() {
        return fftSize;
    }

    public void setFftSize(PowerOf2 fftSize) {
        this.fftSize = fftSize;
    }

    @Order(4) @Range(minValue=1, maxValue=5, defaultValue=3) @Name("Overlapping") @Transform(PowerOfTwoTransform.class)
    public int getOverlap() {
        return overlap;
    }

    public void setOverlap(int overlap) {
        this.overlap = overlap;
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        // For example, fftSize 512 with overlap 3 gives a 64-sample hop, which is also the chunk
        // length.
        int inHopSize = fftSize.intValue() / (1 << overlap);
        int numHops = 1;
        info.negociateFixedChunkLength(inHopSize * numHops);

        engine = new FastStftEngine(numHops, fftSize.intValue(), 1 << overlap, overlap>1);

        passBand = lowCut <= highCut;
        // Rounding keeps the affected bins inside the cuts. A pass band rounds lowCut up and
        // highCut down, while a stop band rounds the lower edge (highCut) up and the upper edge
        // (lowCut) down.
        if (passBand) {
            bin1 = cut2bin(lowCut, +1);
            bin2 = cut2bin(highCut, -1);
        } else {
            bin1 = cut2bin(lowCut, -1);
            bin2 = cut2bin(highCut, +1);
        }
    }

    /**
     * freq * fftSize is the fractional bin. An offset of 0 truncates and an offset of 0.9998
     * nearly rounds up, e.g. 0.01 * 512 = 5.12 gives 5 or 6. The result is clamped to valid bins,
     * which uses engine, so the engine must exist first.
     */
    private int cut2bin(float freq, int rounding) {
        float offset = (rounding+1) * 0.4999f;
        int result = (int) (freq * fftSize.intValue() + offset);
        if (result < 0) {
            result = 0;
        } else if (result >= engine.getNbBins()) {
            result = engine.getNbBins() - 1;
        }
        return result;
    }

    @Override
    public int getFixedChunkLength() {
        // Valid only while the engine exists, i.e. between startProcessing and stopProcessing.
        return engine.getInputSize();
    }

    @Override
    public int getLatency(IoDirection ioDirection) {
        // Before start or after stop there is no engine, so no latency is reported.
        if (engine == null) {
            return 0;
        } else {
            return engine.getLatency();
        }
    }

    @Override
    public void beginProcessing(IProcessingInfo info) {
        // The engine is reinitialised at each beginProcessing call.
        engine.init();
    }

    @Override
    public void process(float[] data) {
        Cmplx[][] spectrums = engine.analyze(data);
        for (Cmplx[] spectrum : spectrums) {
            for (int i = 0; i < spectrum.length; i++) {
                // A pass band keeps bins bin1..bin2; a stop band zeroes bins bin2..bin1.
                if (passBand) {
                    if (i < bin1 || i > bin2) {
                        spectrum[i].set(0, 0);
                    }
                } else {
                    if (i <= bin1 && i >= bin2) {
                        spectrum[i].set(0, 0);
                    }
                }
            }
        }
        // The filtered signal is written back into data in place.
        engine.synthesize(data);
    }

    @Override
    public void stopProcessing() {
        // Dropping the engine makes getLatency return 0, and the other delegating calls fail until
        // the next start.
        engine = null;
    }

    @Override
    public void createSerialSections(ISerialSectionFactory factory) {
        // Serial sections are owned by the engine, so they can be created only after
        // startProcessing.
        engine.createSerialSections(factory);
    }

    @Override
    public void setSerialSections(ISerialSectionPool pool) {
        engine.setSerialSections(pool);
    }

}
