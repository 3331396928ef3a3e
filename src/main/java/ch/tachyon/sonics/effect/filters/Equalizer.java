/*
 * Applies a 10-band linear-phase equalizer to Fourier spectra supplied by FourierSimpleEffectBase.
 * getSpecs chooses either a single resolution with overlap 4 or a multi-scale setup, and it
 * records the sample rate that freq2bin and bin2freq depend on. startProcessing builds one linear
 * gain curve per bin count from the band gains, or reuses curves found in the processing storage.
 * process then multiplies each spectrum bin by its curve value and the global gain. Band gains are
 * fixed into the curves at start, while the global gain is read on every process call.
 */
package ch.tachyon.sonics.effect.filters;

import ch.tachyon.sonics.effect.base.fourier.FourierProcessingType;
import ch.tachyon.sonics.effect.base.fourier.FourierSimpleEffectBase;
import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IStorage;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.IRequiredBeforeAfter;
import ch.tachyon.tunnel.plugin.opt.spec.SampleRates;
import ch.tachyon.tunnel.plugin.opt.thread.Live;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Unit;

import java.util.HashMap;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

@Category("Filters")
@Name("Graphic Equalizer")
@Description("Linear-Phase Frequency Equalizer\n10 bands")
@SampleRates(min=44100, max=48000)
@Live @MultiThreading
public class Equalizer extends FourierSimpleEffectBase implements IRequiredBeforeAfter {

    /**
     * Maps a bin count to the linear gain of each bin; as a named class it also serves as the
     * storage lookup key.
     */
    static class CurveMap extends HashMap<Integer, float[]> {
    }

    /**
     * Band gains in dB, in the same order as the Freqs table in computeCurve.
     */
    private float g32 = -4;
    private float g64 = -4;
    private float g125 = 8;
    private float g250 = 8;
    private float g500 = 0;
    private float g1000 = -4;
    private float g2000 = -8;
    private float g4000 = 0;
    private float g8000 = 8;
    private float g16000 = 4;

    /**
     * Gain in dB applied to every bin on top of the curve.
     */
    private float globalGain = -4;
    /**
     * When true, getSpecs selects multi-scale processing instead of a single resolution.
     */
    private boolean adaptive;

    /**
     * Excluded from serialization; set again during each processing run.
     */
    private transient CurveMap curves;
    private transient float sampleRate;

    @Order(1) @Name("32 Hz") @Unit("dB") @Range(minValue=-20, maxValue=20) @Scale(value=ScaleType.LINEAR, steps=20)
    public float getG32() {
        return g32;
    }

    public void setG32(float g32) {
        this.g32 = g32;
    }

    @Order(2) @Name("64 Hz") @Unit("dB") @Range(minValue=-20, maxValue=20) @Scale(value=ScaleType.LINEAR, steps=20)
    public float getG64() {
        return g64;
    }

    public void setG64(float g64) {
        this.g64 = g64;
    }

    @Order(3) @Name("125 Hz") @Unit("dB") @Range(minValue=-20, maxValue=20) @Scale(value=ScaleType.LINEAR, steps=20)
    public float getG125() {
        return g125;
    }

    public void setG125(float g125) {
        this.g125 = g125;
    }

    @Order(4) @Name("250 Hz") @Unit("dB") @Range(minValue=-20, maxValue=20) @Scale(value=ScaleType.LINEAR, steps=20)
    public float getG250() {
        return g250;
    }

    public void setG250(float g250) {
        this.g250 = g250;
    }
    @Order(5) @Name("500 Hz") @Unit("dB") @Range(minValue=-20, maxValue=20) @Scale(value=ScaleType.LINEAR, steps=20)
    public float getG500() {
        return g500;
    }

    public void setG500(float g500) {
        this.g500 = g500;
    }
    @Order(6) @Name("1 KHz") @Unit("dB") @Range(minValue=-20, maxValue=20) @Scale(value=ScaleType.LINEAR, steps=20)
    public float getG1000() {
        return g1000;
    }

    public void setG1000(float g1000) {
        this.g1000 = g1000;
    }

    @Order(7) @Name("2 kHz") @Unit("dB") @Range(minValue=-20, maxValue=20) @Scale(value=ScaleType.LINEAR, steps=20)
    public float getG2000() {
        return g2000;
    }

    public void setG2000(float g2000) {
        this.g2000 = g2000;
    }

    @Order(8) @Name("4 kHz") @Unit("dB") @Range(minValue=-20, maxValue=20) @Scale(value=ScaleType.LINEAR, steps=20)
    public float getG4000() {
        return g4000;
    }

    public void setG4000(float g4000) {
        this.g4000 = g4000;
    }

    @Order(9) @Name("8 kHz") @Unit("dB") @Range(minValue=-20, maxValue=20) @Scale(value=ScaleType.LINEAR, steps=20)
    public float getG8000() {
        return g8000;
    }

    public void setG8000(float g8000) {
        this.g8000 = g8000;
    }

    @Order(10) @Name("16 kHz") @Unit("dB") @Range(minValue=-20, maxValue=20) @Scale(value=ScaleType.LINEAR, steps=20)
    public float getG16000() {
        return g16000;
    }

    public void setG16000(float g16000) {
        this.g16000 = g16000;
    }

    @Order(11) @Unit("dB") @Range(minValue=-20, maxValue=20) @Scale(value=ScaleType.LINEAR, steps=20)
    public float getGlobalGain() {
        return globalGain;
    }

    public void setGlobalGain(float globalGain) {
        this.globalGain = globalGain;
    }

    @Override
    public long getRequiredSamplesBefore(IProcessingInfo info) {
        // As much earlier input as the input latency is requested, so the first transform window
        // is full.
        return getLatency(IoDirection.INPUT);
    }

    @Override
    public long getRequiredSamplesAfter(IProcessingInfo info) {
        return 0;
    }

    @Override
    protected FourierSpec getSpecs(IProcessingInfo info) {
        FourierSpec specs = new FourierSpec(info.getSampleRate());

        if (!adaptive) {
            specs.setProcessingType(FourierProcessingType.SIMPLE);
            // Base size 2048 at 44.1 kHz, scaled by adjustPowerOf2 for other rates.
            specs.setBaseResolution(adjustPowerOf2(info, 2048));
            specs.setOverlap(4);

        } else if (adaptive) {
            specs.setProcessingType(FourierProcessingType.MULTI_SCALE);
            specs.setResolution(adjustPowerOf2(info, 4096), 4, 3, 4, 1, true);
        }

        // Recorded here because computeCurve's bin/frequency conversions divide by it.
        sampleRate = info.getSampleRate();

        return specs;
    }

    /**
     * Halves or doubles value while the rate ratio to 44100 leaves the band between baseSR and
     * twice baseSR, whose bounds start near 0.707 and 1.414. For 44100 or 48000 the ratio stays
     * within that band, so 2048 stays 2048.
     */
    private int adjustPowerOf2(IProcessingInfo info, int value) {
        float sampleRateChange = info.getSampleRate() / 44100;
        float baseSR = 0.707f; // approx. 1/sqrt(2)
        while (baseSR > sampleRateChange) {
            baseSR *= 0.5f;
            value /= 2;
        }
        while (baseSR * 2 < sampleRateChange) {
            baseSR *= 2;
            value *= 2;
        }
        return value;
    }

    @Override
    public void startProcessing(IProcessingInfo info) {
        super.startProcessing(info);
        IStorage storage = info.getStorage();
        // Curves found in storage are reused; otherwise one curve is computed for each
        // resolution's bin count and stored.
        curves = (CurveMap) storage.getProcessData(CurveMap.class);
        if (curves == null) {
            curves = new CurveMap();
            for (int r = 0; r < getNbResolutions(); r++) {
                int nbBins = getNbBins(r);
                curves.put(nbBins, computeCurve(nbBins));
            }
            storage.setProcessData(curves);
        }
    }

    /**
     * Bins below the first band take the first band's gain and bins above the last band take the
     * last band's gain. Bins in between interpolate in dB along log frequency between the two
     * bracketing bands, and the result is converted to a linear level.
     */
    private float[] computeCurve(int nbBins) {
        float[] curve = new float[nbBins];
        float[] Freqs = {32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
        float[] Amps = {getG32(), getG64(), getG125(), getG250(), getG500(), getG1000(), getG2000(), getG4000(), getG8000(), getG16000()};
        assert Freqs.length == Amps.length;
        int NbBands = Freqs.length;

        // b0 is the band at or below the current bin and b1 the band above it; b0 = -1 means the
        // bin lies below 32 Hz.
        int b0 = -1;
        int b1 = 0;
        float nextBin = freq2bin(nbBins, Freqs[0]);
        for (int i = 0; i < nbBins; i++) {
            // After the last band, nextBin becomes nbBins, which stops further advancing for the
            // rest of the curve.
            while (i >= nextBin) {
                b0++;
                b1++;
                if (b1 < NbBands) {
                    nextBin = freq2bin(nbBins, Freqs[b1]);
                } else {
                    nextBin = nbBins;
                }
            }
            // This branch also covers bin 0, whose frequency of 0 would otherwise reach Math.log.
            if (b0 < 0) {
                curve[i] = (float) AudioMath.dbToLevel(Amps[b1]);
                continue;
            } else if (b1 >= Freqs.length) {
                curve[i] = (float) AudioMath.dbToLevel(Amps[b0]);
                continue;
            } else {
                float a1 = b0 < 0 ? Amps[0] : Amps[b0];
                float a2 = b1 >= NbBands ? Amps[NbBands - 1] : Amps[b1];
                double f0Log = Math.log(Freqs[b0]);
                double f1Log = Math.log(Freqs[b1]);
                double freq = bin2freq(nbBins, i);
                double freqLog = Math.log(freq);
                // With nbBins 1025 at 44100 Hz, bin 2 is about 43.07 Hz. Between 32 and 64 Hz that
                // gives mu = ln(43.07/32)/ln 2 ≈ 0.429.
                double mu = (freqLog - f0Log) / (f1Log - f0Log);
                assert mu >= 0.0 && mu <= 1.0 : mu;
                // with sine interpolation
                mu = Math.sin(mu * Math.PI / 2);
                double result = a1 * (1.0 - mu) + a2 * mu;
                curve[i] = (float) AudioMath.dbToLevel(result);
            }
        }
        return curve;
    }

    private float freq2bin(int nbBins, float freq) {
        // A spectrum of fftSize/2 + 1 bins is assumed, e.g. 1025 bins for 2048.
        int fftSize = (nbBins - 1) * 2;
        return freq * fftSize / sampleRate;
    }

    private float bin2freq(int nbBins, int binNum) {
        int fftSize = (nbBins - 1) * 2;
        return binNum * sampleRate / fftSize;
    }

    @Override
    public void process(int res, int scale, Cmplx[] source, Cmplx[] spectrum, int k, long clock, int step) {
        // Converted on every call, so global gain changes take effect during processing.
        float gain = (float)AudioMath.dbToLevel(globalGain);
        // Each resolution finds its own curve by spectrum length; a curve for that length must
        // have been built in startProcessing.
        float[] curve = curves.get(spectrum.length);
        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i].mul(curve[i] * gain);
        }
    }

    @Override
    public void stopProcessing() {
        super.stopProcessing();
        // Curves are dropped so the next run rebuilds them from the current band gains or takes
        // them from storage.
        curves = null;
    }

}
