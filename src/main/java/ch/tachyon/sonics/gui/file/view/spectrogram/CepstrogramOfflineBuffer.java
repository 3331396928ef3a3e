/*
 * Turns each windowed audio frame into one column of a cepstrogram: the log power spectrum is
 * shifted to zero mean, transformed by a second, smaller FFT, smoothed, converted to decibels and
 * stored as bytes in the inherited spectrogram grid. The cepstrum has about half as many bins as
 * the rows it fills, so even rows take bins directly and odd rows are averaged from their
 * neighbours.
 */
package ch.tachyon.sonics.gui.file.view.spectrogram;

import java.awt.Color;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.dsp.fft.BooFFT;
import org.welrano.common.dsp.fft.Windows;
import org.welrano.common.math.Cmplx;

public class CepstrogramOfflineBuffer extends SpectrogramOfflineBuffer {

	private final static float BOOST_DB = 10f;
	
	private final float[] logMag;
	private final Cmplx[] cepstrum;
	private final BooFFT magFFT;
	
	public CepstrogramOfflineBuffer(
			final int width,
			final int fftSize,
			final float sampleRate,
			final boolean logarithmic,
			final GradientType gradientType,
			final Color backgroundColor,
			final Color busyColor
	) {
		super(width, fftSize, sampleRate, logarithmic, gradientType, backgroundColor, busyColor);
		// Holds log power for the lower fftSize/2 spectrum bins, which become the input of the
		// second FFT.
		logMag = new float[fftSize / 2];
		cepstrum = Cmplx.newArray(fftSize/4 + 1);
		magFFT = BooFFT.getInstance(fftSize/4);
	}
	
	/**
	 * Returns the row unchanged and negates the shift, in place of the inherited vertical mapping.
	 */
	@Override
	protected int swapCoordVert(int y) {
		return y;
	}
	
	@Override
	protected float swapShiftVert(float v) {
		return -v;
	}
	
	@Override
	protected int dynamicRange() {
		return 60;
	}

	@Override
	protected void computeSpectrum(final int x) {
		for (int i=0; i<fftSize; i++) {
			buffer[i] *= window[i];
		}
		fft.forwR2C(buffer, spectrum);
		for (int y=0; y<logMag.length; y++) {
			final float pMag = spectrum[y].powerMag();
			// The tiny offset keeps a silent bin from giving log(0), which would be negative
			// infinity.
			logMag[y] = (float)Math.log(pMag + 1e-8f);
		}
		float dc = 0.0f;
		for (int i=0; i<logMag.length; i++) {
			dc += logMag[i];
		}
		// Subtracting the mean keeps the overall spectral level out of cepstrum bin 0.
		dc /= logMag.length;
		for (int i=0; i<logMag.length; i++) {
			logMag[i] -= dc;
		}
		magFFT.forwR2C(logMag, cepstrum);
		Windows.convolveHann(cepstrum);
		final float minDb = minDb();
		for (int y=0; y<cepstrum.length; y++) {
			final float pMag = cepstrum[y].powerMag();
			// The fixed boost of 10 dB is added before the floor clamp.
			float db = (float)AudioMath.powerLevelToDb(pMag) + BOOST_DB;
			if (db < minDb) {
				db = minDb;
			}
			// Adds 39.5 and truncates toward zero, so -60 dB gives -20.5 and is stored as -20;
			// with fftSize 1024 the 257 cepstrum bins fill rows 0 to 512.
			spectrogram[y*2 + 0][x] = (byte)(db + 40f - 0.5f);
			if (y > 0) {
				// Interpolate the odd rows between neighbouring cepstrum bins
				spectrogram[y*2 - 1][x] = (byte)((spectrogram[y*2 + 0][x] + spectrogram[y*2 - 2][x]) / 2);
			}
		}
	}
	
}
