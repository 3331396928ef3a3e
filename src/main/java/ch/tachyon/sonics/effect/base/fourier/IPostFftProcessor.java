package ch.tachyon.sonics.effect.base.fourier;

/*
 * Use this if you want to use adaptive olaResolutions as the bandsplit freqs.
 */
public interface IPostFftProcessor {
	/**
	 * Works on the spectrum array in place, since nothing is returned.
	 */
	public void postProcess(float[] spectrum);
}
