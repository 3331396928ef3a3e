/*
 * Callback that receives a scale and resolution's complex spectrum together with an output array,
 * a start position and a time index.
 */
package ch.tachyon.sonics.effect.base.fourier;

import org.welrano.common.math.Cmplx;

public interface ISpectrumProcessor
{
	void process(int scale, int resolution, Cmplx[] complexArray, Cmplx[] outputComplexArray, int firstPosInArray, long time);
}
