/*
 * Keeps, for each frequency bin, a running average of magnitude and the smallest such average over
 * the last length pushes, never reported below a -80 dB floor.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.dsp.AverageBuffer;
import org.welrano.common.dsp.MaxBuffer;
import org.welrano.common.math.Cmplx;

public class MinAvgSpectrumBuffer {
	private static final float THRESHOLD = (float) AudioMath.dbToLevel(-80);
	private int nbBins, length;
	private MaxBuffer[] minAvgBuffers;
	private AverageBuffer[] avgLevels;

	public MinAvgSpectrumBuffer(int nbBins, int length, int avgLength) {
		setSize(nbBins, length, avgLength);

	}

	public void setSize(int nbBins, int length, int avgLength) {
		this.nbBins = nbBins;
		this.length = length;
		minAvgBuffers = new MaxBuffer[nbBins];
		avgLevels = new AverageBuffer[nbBins];
		// Each average starts filled with the floor value, so early averages are not dragged
		// toward zero.
		for (int i = 0; i < minAvgBuffers.length; i++) {
			minAvgBuffers[i] = new MaxBuffer(length, -THRESHOLD);
			avgLevels[i] = new AverageBuffer(avgLength);
			for (int k = 0; k < avgLength; k++)
				avgLevels[i].push(THRESHOLD);
		}
	}

	public void push(Cmplx[] spectrum) {
		if (spectrum.length != nbBins)
			throw new IllegalArgumentException();
		for (int i = 0; i < spectrum.length; i++) {
			float level = spectrum[i].magApprox();
			avgLevels[i].push(level);
			level = avgLevels[i].getAverage();
			// Negated so the max buffer gives the minimum: averages 0.5, 0.2 and 0.3 push -0.5,
			// -0.2 and -0.3, whose max of -0.2 reads back as 0.2.
			minAvgBuffers[i].push(-level);
		}
	}

	public void push(float[] levels) {
		if (levels.length != nbBins)
			throw new IllegalArgumentException();
		for (int i = 0; i < levels.length; i++) {
			float level = levels[i];
			avgLevels[i].push(level);
			level = avgLevels[i].getAverage();
			minAvgBuffers[i].push(-level);
		}
	}

	public float getAvgLevel(int binNum) {
		return avgLevels[binNum].getAverage();
	}

	public float getMinAvgLevel(int binNum) {
		float result = -minAvgBuffers[binNum].getMax();
		if (result < THRESHOLD)
			result = THRESHOLD;
		return result;
	}

	public float getAverageLevel(int binNum) {
		return avgLevels[binNum].getAverage();
	}

	/**
	 * The minimum is stored negated, so it is lowered by amount to stay in step with the raised
	 * average.
	 */
	public void raiseBy(int binNum, float amount) {
		avgLevels[binNum].raiseBy(amount);
		minAvgBuffers[binNum].raiseBy(-amount);
	}

	public int getNbBins() {
		return nbBins;
	}

	public int getLength() {
		return length;
	}

}
