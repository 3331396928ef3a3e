/*
 * Multi-resolution Fourier effect that tilts each spectrum toward flat, compands bins in dB,
 * compands the cepstral envelope, then removes the tilt again. getSpecs picks the Fourier setup
 * from quality. beginProcessing builds one ProcessData per resolution, holding buffers, an FFT and
 * precomputed slope coefficients. process copies the source into that data's srcSpectrum, then
 * calls applySlope, spectralCompanding, cepstralCompanding and applyInverseSlope in that order.
 * Gains are measured on the tilted, already-companded srcSpectrum and applied to the spectrum.
 * beginProcessing must run before process, and spectralSlope is only read there.
 */
package ch.tachyon.sonics.effect.timbre;

import ch.tachyon.sonics.effect.base.fourier.FourierProcessingType;
import ch.tachyon.sonics.effect.base.fourier.FourierSimpleEffectBase;
import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.OverTime;
import ch.tachyon.tunnel.plugin.opt.spec.SampleRates;
import ch.tachyon.tunnel.plugin.opt.thread.Live;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.math.Cmplx;

@Category(value = "Timbre")
@Name(value = "Spectral Compander")
@Description(value = "Dynamics expansion and compression of the spectrum and cepstrum")
@SampleRates(min = 44100, max = 48000)
@Live
@MultiThreading
@OverTime(parameterName = "quality", minValue = 4)
public class SpectralCompander extends FourierSimpleEffectBase implements IBeginProcessing, IStartStop {
    /**
     * Doubled to 200 in cepstralCompanding, where it sets the geometric spacing of the cepstral
     * bands.
     */
    private final double NEG_BASE = 100.0;
    private double spectralExpansion;
    private double cepstralExpansion;
    private double spectralSlope;
    private int quality;
    /**
     * One entry per resolution, indexed by scale modulo its length in process.
     */
    private ProcessData[] datas;

    static class ProcessData {
        float[] slopeCoefficients;
        Cmplx[] srcSpectrum;
        float[] inLevels;
        float[] outLevels;
        BooFFT fft;
        Cmplx[] cepstrum;
    }

    @Order(1)
    @Range(minValue = -20, maxValue = 20, defaultValue = 10)
    @Scale(value = ScaleType.LINEAR, steps = 20)
    public double getSpectralExpansion() {
        return spectralExpansion;
    }

    public void setSpectralExpansion(double spectralExpansion) {
        this.spectralExpansion = spectralExpansion;
    }

    /**
     * cepstral expansion: 0 = no effect.
     */
    @Order(2)
    @Range(minValue = -20, maxValue = 20, defaultValue = 10)
    @Scale(value = ScaleType.LINEAR, steps = 20)
    public double getCepstralExpansion() {
        return cepstralExpansion;
    }

    public void setCepstralExpansion(double cepstralExpansion) {
        this.cepstralExpansion = cepstralExpansion;
    }

    /**
     * Pink noise has a spectral slope of -3db / Octave
     */
    @Order(3)
    @Range(minValue = -15, maxValue = 0, defaultValue = -7.5)
    @Description("Average spectral slope of the audio being processed\nin dB / Octave")
    public double getSpectralSlope() {
        return spectralSlope;
    }

    public void setSpectralSlope(double spectralSlope) {
        this.spectralSlope = spectralSlope;
    }

    @Order(4)
    @Description("Precision of the result\nHigher values mean less transient smearing but slower processing")
    @Range(minValue = 1, maxValue = 4, defaultValue = 2)
    public int getQuality() {
        return quality;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    @Override
    protected FourierSpec getSpecs(IProcessingInfo info) {
        FourierSpec specs = new FourierSpec(info.getSampleRate());
        // Quality 1 uses a single 4096-bin resolution. Qualities 2 to 4 use multi-scale processing
        // with source access, which process relies on to read source. Any other value returns the
        // spec with its defaults.
        if (quality == 1) {
            specs.setProcessingType(FourierProcessingType.SIMPLE);
            specs.setBaseResolution(1 << 12);
            specs.setOverlap(2);
        } else if (quality == 2) {
            specs.setProcessingType(FourierProcessingType.MULTI_SCALE);
            specs.setResolution(1 << 12, 4.0f, 2, 4.0f, 1.0f, true);
            specs.setMaxSynthesisSize(1 << 12);
            specs.setRequiresSource(true);
            specs.setOverlap(4);
        } else if (quality == 3) {
            specs.setProcessingType(FourierProcessingType.MULTI_SCALE);
            specs.setResolution(1 << 12, 4.0f, 3, 4.0f, 1.0f, true);
            specs.setMaxSynthesisSize(1 << 12);
            specs.setRequiresSource(true);
            specs.setOverlap(8);
        } else if (quality == 4) {
            specs.setProcessingType(FourierProcessingType.LOCKED_MULTI_SCALE);
            specs.setResolution(1 << 12, 4.0f, 3, 4.0f, 1.0f, true);
            specs.setMaxSynthesisSize(1 << 12);
            specs.setRequiresSource(true);
            specs.setOverlap(4);
        }
        return specs;
    }

    @Override
    public void beginProcessing(IProcessingInfo info) {
        super.beginProcessing(info);
        // Sizes follow the bin count. For example, 2049 bins give blockSize 4096, 2048 levels and
        // 1025 cepstral values.
        datas = new ProcessData[getNbResolutions()];
        for (int r = 0; r < datas.length; r++) {
            ProcessData data = new ProcessData();
            datas[r] = data;
            int blockSize = (super.getNbBins(r) - 1) * 2;
            data.inLevels = new float[blockSize / 2];
            data.outLevels = new float[blockSize / 2];
            data.fft = BooFFT.getInstance(blockSize / 4);
            data.cepstrum = Cmplx.newArray(blockSize / 4 + 1);
            data.srcSpectrum = Cmplx.newArray(getNbBins(r));
            data.slopeCoefficients = new float[getNbBins(r)];
            double pinkEn = 0; // total energy
            // Computes the energy of a 1/sqrt(f) pink amplitude curve, with bin 0 set to 1 where
            // the power is infinite. pinkCor scales that curve to a mean square of 1.
            for (int i = 0; i < data.slopeCoefficients.length; i++) {
                double freq = i;
                double pink = 1 / Math.pow(freq, 0.5);
                if (Double.isNaN(pink) || Double.isInfinite(pink)) {
                    pink = 1;
                }
                pinkEn += pink * pink;
            }
            double pinkCor = Math.sqrt(data.slopeCoefficients.length) / Math.sqrt(pinkEn);
            // About 6 dB per octave is one doubling of amplitude, so the dB/octave slope becomes a
            // power of frequency. For example, the default -7.5 gives slope 1.25, so coefficients
            // grow as f^1.25 to offset the expected fall.
            double slope = -spectralSlope / 6.0;
            double energy = 0; // total energy
            for (int i = 0; i < data.slopeCoefficients.length; i++) {
                double freq = i;
                double value;
                if (slope < 0) {
                    value = 1 / Math.pow(freq, -slope);
                } else {
                    value = Math.pow(freq, slope);
                }
                // Bin 0 gives 0 or infinity and is set to 1, so the inverse slope never divides by
                // zero.
                if (Double.isNaN(value) || Double.isInfinite(value) || value <= 0.0) {
                    value = 1;
                }
                data.slopeCoefficients[i] = (float) value;
                double expected = pinkCor / Math.pow(freq, 0.5);
                if (Double.isNaN(expected) || Double.isInfinite(expected)) {
                    expected = 1;
                }
                energy += value * value * expected * expected;
            }
            // energy is the tilted energy of a normalized pink curve. Scaling by the fourth root
            // of N/energy keeps the tilted level near the untilted one.
            float correction = (float) Math.sqrt(Math.sqrt(data.slopeCoefficients.length) / Math.sqrt(energy));
            for (int i = 0; i < data.slopeCoefficients.length; i++) {
                data.slopeCoefficients[i] *= correction;
            }
        }
    }

    @Override
    public void process(int res, int scale, Cmplx[] source, Cmplx[] spectrum, int k, long clock, int step) {
        // Source is copied into srcSpectrum so the measurement copy can be tilted and companded
        // without touching the host's source array.
        ProcessData data = datas[scale % datas.length];
        assert data.srcSpectrum.length == source.length && source.length == spectrum.length;
        for (int i = 0; i < source.length; i++) {
            data.srcSpectrum[i].set(source[i]);
        }
        // The order matters. Companding must see the tilted spectrum, and the inverse slope must
        // be applied last to undo the tilt.
        applySlope(data, spectrum);
        spectralCompanding(data, spectrum);
        cepstralCompanding(data, spectrum, scale);
        applyInverseSlope(data, spectrum);
    }

    private void applySlope(ProcessData data, Cmplx[] spectrum) {
        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i].mul(data.slopeCoefficients[i]);
            data.srcSpectrum[i].mul(data.slopeCoefficients[i]);
        }
    }

    private void applyInverseSlope(ProcessData data, Cmplx[] spectrum) {
        for (int i = 0; i < spectrum.length; i++) {
            spectrum[i].mul(1 / data.slopeCoefficients[i]);
            data.srcSpectrum[i].mul(1 / data.slopeCoefficients[i]);
        }
    }

     /**
      * Spectral compression / expansion of the bins above -100db.
      */
    private void spectralCompanding(ProcessData data, Cmplx[] spectrum) {
        // Expansion scales the dB level by (1 + f/100): with f = 10, -40 dB becomes -44 dB, and a
        // boost of 10/2.25 dB offsets the drop. Compression pulls levels toward -100 dB: 0 dB
        // becomes -10 dB, -40 becomes -46, and -100 stays. A boost of f/2 dB is added in that
        // case. With f = 0 both ratio and boost are 1.
        boolean expand = spectralExpansion > 0.0;
        double factorDb = Math.abs(spectralExpansion);
        double boost;
        if (expand) {
            boost = AudioMath.dbToLevel(factorDb / 2.25);
        } else {
            boost = AudioMath.dbToLevel(factorDb / 2);
        }
        // TODO: evaluate mask rather than actual bin to avoid aliasing
        for (int i = 1; i < spectrum.length; i++) {
            Cmplx srcValue = data.srcSpectrum[i];
            Cmplx value = spectrum[i];
            double oldGainDb = AudioMath.powerLevelToDb(srcValue.powerMag());
            // Bins at or below -100 dB and bin 0 are left untouched.
            if (oldGainDb > -100) {
                double newGainDb;
                if (expand) {
                    newGainDb = oldGainDb - factorDb * (-oldGainDb) / 100;
                } else {
                    newGainDb = oldGainDb - factorDb * (oldGainDb + 100) / 100;
                }
                double ratio = AudioMath.dbToLevel(newGainDb - oldGainDb);
                value.mul((float) (ratio * boost));
                // srcSpectrum receives the same gain, so cepstralCompanding measures the
                // spectrally companded levels. The guard skips a second multiply if both arrays
                // share one object.
                if (srcValue != value) {
                    srcValue.mul((float) (ratio * boost));
                }
            }
        }
    }

    /**
     * Cepstral compression / expansion of the spectral envelope.
     */
    private void cepstralCompanding(ProcessData data, Cmplx[] spectrum, int scale) {
        double BASE = NEG_BASE * 2;
        // Log power of bins 1..N with a 1e-8 floor, as in CepstrumEqualizer. Bin 0 is neither
        // measured nor changed.
        for (int i = 0; i < data.inLevels.length; i++) {
            float pMag = data.srcSpectrum[i + 1].powerMag();
            data.inLevels[i] = (float) Math.log(pMag + 1e-8f);
        }
        data.fft.forwR2C(data.inLevels, data.cepstrum);

        // expand / compress the resulting curve
        float level = 1.0f + (float) (cepstralExpansion / 120.0);

        // level compensation applied after processing
        float correction = (float) AudioMath.dbToLevel(-cepstralExpansion / 4);

        // amplification per cepstral band, tapered at both ends
        float[] amplifications = { 1.0f, (level+1.0f)/2, level, level, level, level, level, level, (level+1.0f)/2, 1.0f };
        // level = 1 + expansion/120, so 10 gives about 1.083 and -20 gives about 0.833. correction
        // = -expansion/4 dB, so 10 gives -2.5 dB. The outer bands stay at 1, so cepstrum[0] and
        // the first and last bands keep their values.
        int nbLevels = amplifications.length;
        for (int k = 0; k < nbLevels; k++) {
            // Band edges use base 200 over the scalable values. With 1025 cepstral values, band 0
            // covers cepstrum[1..4]. Adjacent bands share edges, so no value is scaled twice.
            double start = (Math.pow(BASE, (double) k / nbLevels) - 1) / (BASE - 1);
            double stop = (Math.pow(BASE, (double) (k + 1) / nbLevels) - 1) / (BASE - 1);
            int startBin = (int) (start * (data.cepstrum.length - 1) + 0.5);
            int stopBin = (int) (stop * (data.cepstrum.length - 1) + 0.5);
            for (int i = startBin; i < stopBin; i++) {
                data.cepstrum[i + 1].mul(amplifications[k]);
            }
        }

        // Exponentiating gives the target power curve. With expansion 0 every band is 1 and
        // outLevels equals the measured power.
        data.fft.backC2R(data.cepstrum, data.outLevels);
        for (int i = 0; i < data.outLevels.length; i++) {
            data.outLevels[i] = (float) Math.exp(data.outLevels[i]) - 1e-8f;
        }

        // inLevels is reused as the raw power of srcSpectrum, the denominator of the per-bin
        // ratio.
        for (int i = 0; i < data.inLevels.length; i++) {
            float pMag = data.srcSpectrum[i + 1].powerMag();
            data.inLevels[i] = pMag;
        }

        for (int i = 0; i < data.outLevels.length; i++) {
            // The square root turns the power ratio into an amplitude gain. NaN becomes 0 and the
            // gain is capped at 10 before the level compensation is applied.
            float ratio = (float) Math.sqrt(data.outLevels[i] / data.inLevels[i]);
            if (Float.isNaN(ratio))
                ratio = 0f;
            if (ratio > 10f)
                ratio = 10f;
            spectrum[i + 1].mul(ratio * correction);
        }
    }

    @Override
    public void stopProcessing() {
        super.stopProcessing();
        // Per-resolution buffers are dropped here. beginProcessing rebuilds them, with the current
        // spectralSlope, before the next run.
        datas = null;
    }
}
