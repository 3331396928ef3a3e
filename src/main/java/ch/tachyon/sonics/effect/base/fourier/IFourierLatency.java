/*
 * Supplies a latency in samples, as an int, for a given resolution, output hop size and index.
 */
package ch.tachyon.sonics.effect.base.fourier;

public interface IFourierLatency {
	public int getFourierLatency(int resolution, int outputHopSize, int index);
}
