package ch.tachyon.sonics.effect.base.fourier;

import org.welrano.common.math.Cmplx;

/*
 * the output spectrum is the input spectrum.
 *
 * the buffers in process(...) have to have the same size as the
 * number of bins for that scale (no interpolation inside the callback)
 */
public interface ISpectrumProcessor {
	public int getNumSteps();

	// -----------------------------------

	public void process(int layer, int step, Cmplx[] spectrum, Cmplx[] splitSpectrum, int numSplitBins, long realIndex, int numBinsXFade);

	public void afterStep(int step, long realIndex);

	// -----------------------------------
}
