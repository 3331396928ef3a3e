/*
 * Builds one spectrogram column per frame in which each bin's amplitude is reduced by the
 * amplitude found at half its bin index; what is left is converted to decibels and stored in the
 * inherited byte grid.
 */
package ch.tachyon.sonics.gui.file.view.spectrogram;

import java.awt.Color;

import org.welrano.common.audio.AudioMath;

public class PitchOfflineBuffer extends SpectrogramOfflineBuffer {

	/**
	 * temp1 is overwritten in place while temp2 keeps the unmodified amplitudes, because lower
	 * bins of temp1 are already changed when bin i reads bin i/2.
	 */
	private final float[] temp1, temp2;
	
	public PitchOfflineBuffer(
			final int width,
			final int fftSize,
			final float sampleRate,
			final boolean logarithmic,
			final GradientType gradientType,
			final Color backgroundColor,
			final Color busyColor
	) {
		super(width, fftSize, sampleRate, logarithmic, gradientType, backgroundColor, busyColor);
		temp1 = new float[fftSize/2 + 1];
		temp2 = new float[fftSize/2 + 1];
	}
	
	@Override
	protected void computeSpectrum(final int x) {
		for (int i=0; i<fftSize; i++) {
			buffer[i] *= window[i];
		}
		fft.forwR2C(buffer, spectrum);
		
		final float sqrtCorr = (float)Math.sqrt(correction);
		for (int y=0; y<nbBins; y++) {
			final float pMag = spectrum[y].magApprox() * sqrtCorr;
			temp1[y] = pMag;
			temp2[y] = pMag;
		}
		
		// Subtract the spectrum compressed by a factor of two
		for (int i=0; i<nbBins; i++) {
			if (i%2 == 0) {
				temp1[i] -= temp2[i/2];
			} else {
				// Odd bins fall between two compressed bins, so their values are averaged; bin 7
				// subtracts the mean of bins 3 and 4, and bin 0 subtracts itself and ends at zero.
				temp1[i] -= (temp2[i/2] + temp2[i/2 + 1]) / 2.0f;
			}
			// Clamping keeps negatives out of the decibel conversion; a zero then ends at the
			// floor minDb.
			temp1[i] = Math.max(temp1[i], 0.0f);
		}
		
		final float minDb = minDb();
		for (int y=0; y<nbBins; y++) {
			float db = (float)AudioMath.levelToDb(temp1[y]);
			if (db < minDb) {
				db = minDb;
			}
			spectrogram[y][x] = (byte)(db + 40f - 0.5f);
		}
	}
	
}
