/*
 * Contract for a Fourier engine that turns a sample buffer into complex spectra, turns a buffer
 * back into samples, and lets a processor edit the spectra.
 */
package ch.tachyon.sonics.effect.base.fourier;

import org.welrano.common.math.Cmplx;

public interface IAnalysisSynthesisFourierEngine
{
	Cmplx[][][] analyze(float[] buffer);
	float[] synthesize(float[] buffer);

	void processSpectrums(ISpectrumProcessor processor);
}
