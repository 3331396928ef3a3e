/*
 * Shifts the pitch of a signal by splitting it into log-spaced frequency bands and moving each
 * band by a fixed frequency offset. process adds very low-level noise to the input and builds two
 * Hilbert outputs with HilbertEngine. It then passes each output through the same band of one of
 * two identically built filter banks, feeds the pair to that band's DetuneEngine, and sums every
 * band into output. Each band's shift is computed from the first bank's center frequency, so both
 * banks must keep the same layout. The work buffers are allocated once from bufferSize and reused
 * by every call.
 */
package ch.tachyon.sonics.effect.timbre.rollers;

import java.util.Arrays;
import java.util.Random;

import org.welrano.common.audio.AudioMath;

/**
 * A simple pitch shifter built from a filter bank and per-band frequency shifters.
 */
public class PitchShiftRollersEngine {

	/**
	 * Frequency limits in Hz that bound the analysed range, so that shifted bands stay between
	 * them.
	 */
	private static final float MIN_AUDIBLE_TUNE = 16;
	private static final float MAX_AUDIBLE_TUNE = 22000;

	/**
	 * Gain applied to each band when summing the output.
	 */
	private static final float CORRECTION = 1.4f;
	
	/**
	 * Linear level of -120 dB, used as the peak-to-peak amplitude of the noise added in process.
	 */
	private static final float THRESHOLD = (float)AudioMath.dbToLevel(-120);
	
	private final float ratio;
	private final int bankSize;
	private final HilbertEngine hilbert;
	private final RollersFilterBank filterBank1;
	private final RollersFilterBank filterBank2;
	private final DetuneEngine[] detuneEngines;
	private final float[] hilbertBuffer1;
	private final float[] hilbertBuffer2;
	private final float[] bandBuffer1;
	private final float[] bandBuffer2;
	
	private final Random rnd = new Random();
	
	public PitchShiftRollersEngine(float sampleRate, int bufferSize, float ratio, int bankSize, int analysisStrength, float minBandWidth) {
		this.ratio = ratio;
		this.bankSize = bankSize;
		this.hilbert = new HilbertEngine(sampleRate);
		
		// The range is narrowed so that shifted bands stay audible. For example, ratio 2 gives
		// 16..11000 Hz, which maps to 32..22000. Ratio 0.5 gives 32..22000, which maps to
		// 16..11000.
		float lower = (ratio > 1) ? MIN_AUDIBLE_TUNE : MIN_AUDIBLE_TUNE / ratio;
		float upper = (ratio < 1) ? MAX_AUDIBLE_TUNE : MAX_AUDIBLE_TUNE / ratio;
		
		filterBank1 = new RollersFilterBank(sampleRate, lower, upper, bankSize, analysisStrength, minBandWidth);
		filterBank2 = new RollersFilterBank(sampleRate, lower, upper, bankSize, analysisStrength, minBandWidth);
		
		detuneEngines = new DetuneEngine[bankSize];
		for (int i = 0; i < bankSize; i++) {
			double srcFreq = filterBank1.getCenterFrequency(i);
			double dstFreq = srcFreq * ratio;
			// The shift equals center * (ratio - 1), so a 1000 Hz center with ratio 1.5 moves the
			// whole band up by 500 Hz. Only the band center lands exactly at ratio times its
			// frequency.
			double shift = dstFreq - srcFreq;
			detuneEngines[i] = new DetuneEngine(sampleRate, bufferSize, 0);
			detuneEngines[i].setShift(shift);
		}
		
		hilbertBuffer1 = new float[bufferSize];
		hilbertBuffer2 = new float[bufferSize];
		bandBuffer1 = new float[bufferSize];
		bandBuffer2 = new float[bufferSize];
	}

	public double getRatio() {
		return ratio;
	}
	
	public void process(float[] input, float[] output) {
		if (input == output)
			throw new IllegalArgumentException("Cannot perform in-place");
		if (input.length != output.length)
			throw new IllegalArgumentException();
		
		//add very low-level noise to the input
		for (int i = 0; i < input.length; i++) {
			// Writes into the caller's input array, so the caller sees the noise afterwards.
			input[i] += (rnd.nextFloat() - 0.5f) * THRESHOLD;
		}
		
		// Cleared because every band is accumulated into output with +=.
		Arrays.fill(output, 0.0f);
		//building hilbert transforms
		hilbert.process(input, hilbertBuffer1, hilbertBuffer2);
		//detuning and summing
		for (int band = 0; band < bankSize; band++) {
			filterBank1.process(hilbertBuffer1, bandBuffer1, band);
			filterBank2.process(hilbertBuffer2, bandBuffer2, band);
			// The detuned band overwrites bandBuffer1, and both band buffers are refilled for each
			// band.
			detuneEngines[band].process(bandBuffer1, bandBuffer2, bandBuffer1);
			for (int i = 0; i < output.length; i++) {
				output[i] += bandBuffer1[i] * CORRECTION;
			}
		}

	}
	
}
