/*
 * Splits a frequency range into size bands spaced evenly on a log scale. Each band is filtered by
 * a chain of strength identical Butterworth bandpass stages. The constructor fixes each band's
 * lower edge, upper edge and geometric center. process copies the input into output when they
 * differ, then runs the chosen band's chain in place on output. Each band owns its own filter
 * objects, one set per bank instance.
 */
package ch.tachyon.sonics.effect.timbre.rollers;

public class RollersFilterBank {
	
	private final float lower;
	private final float upper;
	private final int size;
	
	private final ButterworthEngine[][] engines;
	private final float[] lowers;
	private final float[] uppers;
	private final float[] centers;

	public RollersFilterBank(float sampleRate, float lower, float upper, int size, int strength, float minBandWidth) {
		if (lower >= upper)
			throw new IllegalArgumentException();
		
		this.lower = lower;
		this.upper = upper;
		this.size = size;
	
		engines = new ButterworthEngine[size][strength];
		centers = new float[size];
		lowers = new float[size];
		uppers = new float[size];
		
		double logLower = Math.log(lower);
		double logUpper = Math.log(upper);
		double logLast = logLower;
		
		for (int i = 0; i < size; i++) {
			double logStart = logLast;
			// Each band takes an equal log share of what remains up to logUpper. For example,
			// 16..16000 Hz with size 3 gives 16-160, 160-1600 and 1600-16000. A band widened to
			// minBandWidth leaves a smaller share for the bands after it.
			double logStop = logLast + (logUpper - logLast) / (size - i);
			double start = Math.exp(logStart);
			double stop = Math.exp(logStop);
			if (stop - start < minBandWidth) {
				stop = start + minBandWidth;
				logStop = Math.log(stop);
			}
			// The center is the geometric mean of the edges, so a 16..160 Hz band has its center
			// near 50.6 Hz.
			centers[i] = (float)Math.exp((logStart + logStop) / 2);
			lowers[i] = (float)start;
			uppers[i] = (float)stop;
			
			for (int j = 0; j < strength; j++) {
				engines[i][j] = ButterworthEngine.getBandpassFilter(sampleRate, lowers[i], uppers[i]);
			}
			
			logLast = logStop;
		}
	}

	public double getLower() {
		return lower;
	}

	public double getUpper() {
		return upper;
	}

	public int getSize() {
		return size;
	}
	
	public double getLowerFrequency(int band) {
		if (band < 0 || band >= size)
			throw new IllegalArgumentException();
		
		return lowers[band];
	}

	public double getCenterFrequency(int band) {
		if (band < 0 || band >= size)
			throw new IllegalArgumentException();
		
		return centers[band];
	}
	
	public double getUpperFrequency(int band) {
		if (band < 0 || band >= size)
			throw new IllegalArgumentException();
		
		return uppers[band];
	}
	
	public void process(float[] input, float[] output, int band) {
		if (input.length != output.length)
			throw new IllegalArgumentException();
		if (band < 0 || band >= size)
			throw new IllegalArgumentException("'band' must be in the [0..size] range");
		
		// Skipping the copy lets callers filter in place by passing the same array twice.
		if (input != output) {
			for (int i = 0; i < input.length; i++) {
				output[i] = input[i];
			}
		}
		for (int i = 0; i < engines[band].length; i++) {
			engines[band][i].processBand(output);
		}
	}

}
