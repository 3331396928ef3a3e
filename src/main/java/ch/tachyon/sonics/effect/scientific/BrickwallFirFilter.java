package ch.tachyon.sonics.effect.scientific;

import ch.tachyon.sonics.effect.PowerOf2;
import ch.tachyon.sonics.effect.base.stft.old.StftSimpleEffectBase;
import ch.tachyon.sonics.effect.filters.FftFilter;
import ch.tachyon.tunnel.common.ParameterDefinition;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.thread.Live;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.SampleRateTransform;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Sweepable;
import ch.tachyon.tunnel.plugin.param.Transform;
import ch.tachyon.tunnel.plugin.param.Unit;

import java.util.Arrays;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

/**
 * Brickwall band-pass filter with linear phase.
 */
@Category("Scientific")
@Name("Brickwall Band-Pass")
@Description("Brickwall band-pass filter with linear phase\nKeep only frequencies between the low and high cut frequencies\nCan also be used as band-stop, low-pass or high-pass filter\nImplemented using FIR filtering and FFT")
@Live
@MultiThreading
public class BrickwallFirFilter extends StftSimpleEffectBase {

    /** Overlap factor. */
    private static final int OVERLAP = 2;

    /** Bind helper to the low cut frequency. */
    public static final ParameterDefinition<FftFilter, Float> LOW_CUT = new ParameterDefinition<>(
	    FftFilter.class, Float.class, "lowCut");
    /** Bind helper to the high cut frequency. */
    public static final ParameterDefinition<FftFilter, Float> HIGH_CUT = new ParameterDefinition<>(
	    FftFilter.class, Float.class, "highCut");
    /** Bind helper to the fft size parameter. */
    public static final ParameterDefinition<FftFilter, PowerOf2> FFT_SIZE = new ParameterDefinition<>(
	    FftFilter.class, PowerOf2.class, "fftSize");

    /** Low cut frequency. */
    private float lowCut;
    /** High cut frequency. */
    private float highCut;
    /** FFT size. */
    private PowerOf2 fftSize;

    /** Complex spectrum of the FIR filter. */
    private Cmplx[] cmplxCurve;
    /** Spectrum bin of low cut. */
    private int bin1;
    /** Spectrum bin of high cut. */
    private int bin2;

    /**
     * Getter for the low cut frequency.
     * 
     * @return Low cut frequency
     */
    @Order(1)
    @Unit("Hz")
    @Sweepable
    @Scale(ScaleType.LOGARITHMIC)
    @Transform(SampleRateTransform.class)
    @Range(defaultValue = 0.01, minValue = 0, maxValue = 0.5)
    @Name("Low Cut")
    @Description("Low cut frequency\nFrequencies below the given value will be removed")
    public float getLowCut() {
	return lowCut;
    }

    /**
     * Setter for the low cut frequency.
     * 
     * @param lowCut
     *            Low cut frequency
     */
    public void setLowCut(float lowCut) {
	this.lowCut = lowCut;
    }

    /**
     * Getter for the high cut frequency.
     * 
     * @return High cut frequency
     */
    @Order(2)
    @Unit("Hz")
    @Sweepable
    @Scale(ScaleType.LOGARITHMIC)
    @Transform(SampleRateTransform.class)
    @Range(defaultValue = 0.1, minValue = 0, maxValue = 0.5)
    @Name("High Cut")
    @Description("High cut frequency\nFrequencies above the given value will be removed")
    public float getHighCut() {
	return highCut;
    }

    /**
     * Setter for the high cut frequency.
     * 
     * @param highCut
     *            High cut frequency
     */
    public void setHighCut(float highCut) {
	this.highCut = highCut;
    }

    /**
     * Getter for FFT size.
     * 
     * @return FFT size
     */
    @Order(3)
    @Range(defaultValue = 9, minValue = 6, maxValue = 19)
    @Name("Kernel Size")
    @Description("Size of the FIR kernel\nSmaller values mean higher time resolution and lower frequency resolution.\nHigher values mean higher frequency resolution and lower time resolution.")
    public PowerOf2 getFftSize() {
	return fftSize;
    }

    /**
     * Setter for FFT size.
     * 
     * @param fftSize
     *            FFT size
     */
    public void setFftSize(PowerOf2 fftSize) {
	this.fftSize = fftSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void startProcessing(IProcessingInfo procInfo) {
	// Set FFT size to 2x the filter size (Overlap-add / Over-save)
	super.setBlockSizeLog(fftSize.getLog2() + 1);

	// Define analysis window
	float[] analysisWindow = new float[fftSize.intValue() * OVERLAP];
	// With kernel size N the block is 2N. Only the middle half [N/2, 3N/2) carries input and the
	// rest is zero padding. For N=512, the ones are at 256..767 of 1024.
	Arrays.fill(analysisWindow, fftSize.intValue() / 2, fftSize.intValue()
		* 3 / 2, 1f);
	super.setAnalysisWindow(analysisWindow);

	// Define synthesis window
	float[] synthesisWindow = new float[fftSize.intValue() * OVERLAP];
	// All ones, so the full convolution result, including the tails that spill into the padding,
	// is added to the output.
	Arrays.fill(synthesisWindow, 1f);
	super.setSynthesisWindow(synthesisWindow);

	super.setOverlapLog(AudioMath.log2(OVERLAP));

	super.startProcessing(procInfo);

	// Evaluate cut bins
	if (lowCut <= highCut) {
	    // The pass band is rounded inward, low cut up and high cut down, so partly covered edge
	    // bins are rejected.
	    bin1 = cut2bin(lowCut, 1);
	    bin2 = cut2bin(highCut, -1);
	} else {
	    // Inverted cut frequencies: round the bins the other way
	    bin1 = cut2bin(lowCut, -1);
	    bin2 = cut2bin(highCut, 1);
	}

	// Build the spectrum
	Cmplx[] freqFilter = Cmplx.newArray(fftSize.intValue() / 2 + 1);
	for (int i = 0; i < freqFilter.length; i++) {
	    // For lowCut <= highCut, a bin is rejected when exactly one test holds, so bins bin1..bin2
	    // inclusive pass; for inverted cuts, bins bin2..bin1 inclusive are rejected.
	    if (lowCut <= highCut ? (i < bin1) != (i > bin2) : (i <= bin1) && (i >= bin2)) {
		// In the reject band
		freqFilter[i].set(0f, 0f);
	    } else {
		// In the pass band
		freqFilter[i].set(1f, 0f);
	    }
	}

	// Generate the time filter
	BooFFT fft = BooFFT.getInstance(fftSize.intValue() / 2);
	// getInstance takes half the real length: N/2 for this N-sample kernel, and N for the
	// 2N-sample buffer below.
	float[] timeFilter = new float[fftSize.intValue()];
	fft.backC2R(freqFilter, timeFilter);
	// Rotate filter to center it
	rotate(timeFilter);
	// Apply Hann window
	float[] hann = new float[timeFilter.length];
	Windows.fillWindow(hann, Windows.HannCoefs);
	float[] zeroPaddedFilter = new float[timeFilter.length * 2];
	for (int i = 0; i < timeFilter.length; i++) {
	    // The kernel goes into the middle of the 2N buffer at indices N/2 to 3N/2-1, centered at
	    // N.
	    zeroPaddedFilter[i + (timeFilter.length / 2)] = (timeFilter[i] * hann[i]) * 2;
	}
	// Rotate filter, again
	rotate(zeroPaddedFilter);

	// Transform back to spectrum
	cmplxCurve = Cmplx.newArray(getNbBins());
	// The second rotate moves the kernel center to index 0 and wraps its left half to the end, so
	// it adds no delay. Taps span -N/2..N/2-1 and input sits in [N/2, 3N/2), so the circular
	// product stays inside the block with no wraparound.
	fft = BooFFT.getInstance(fftSize.intValue());
	fft.forwR2C(zeroPaddedFilter, cmplxCurve);
    }

    /**
     * Rotate the given array.
     * 
     * @param data
     *            Data to rotate
     */
    private void rotate(float[] data) {
	// Swaps the two halves, which is a circular shift by length/2; lengths here are always even.
	// Turns a response peaked at index 0 into one centered in the middle, and back again.
	int middle = data.length / 2;
	for (int i = 0; i < middle; i++) {
	    float temp = data[i];
	    data[i] = data[i + middle];
	    data[i + middle] = temp;
	}
    }

    /**
     * Convert a frequency to a bin in the spectrum.
     * 
     * @param freq
     *            Frequency to convert
     * @param rounding
     *            Negative to round down, positive to round up
     * @return FFT bin for the frequency
     */
    private int cut2bin(float freq, int rounding) {
	int nbBins = fftSize.intValue() / 2 + 1;
	// freq is a fraction of the sample rate (0 to 0.5), so freq*N is the bin. rounding 1 gives
	// offset 0.9998 (round up), and -1 gives 0 (truncate). With N=512 and freq 0.01, 5.12 becomes
	// 6 up and 5 down.
	float offset = (rounding + 1) * 0.4999f;
	int result = (int) ((freq * fftSize.intValue()) + offset);
	if (result < 0) {
	    result = 0;
	} else if (result >= nbBins) {
	    result = nbBins - 1;
	}
	return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void processSpectrum(Cmplx[] spectrum) {
	for (int i = 0; i < spectrum.length; i++) {
	    // Element-wise product with the kernel spectrum. spectrum must not hold more than
	    // getNbBins() entries.
	    spectrum[i].mul(cmplxCurve[i]);
	}
    }
}
