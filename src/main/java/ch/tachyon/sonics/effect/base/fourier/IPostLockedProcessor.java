/*
 * Callback that receives a float spectrum together with a split spectrum.
 */
package ch.tachyon.sonics.effect.base.fourier;

public interface IPostLockedProcessor {
	public void postProcess(float[] spectrum, float[] splitSpectrum);
}
