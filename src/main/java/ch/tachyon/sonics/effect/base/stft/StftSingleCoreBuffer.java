/*
 * Holds one block-sized buffer per hop, plus an overlap-add buffer and its current index, all
 * sized at construction.
 */
package ch.tachyon.sonics.effect.base.stft;

public class StftSingleCoreBuffer
{
	public final
	float[][] processBuffers;
	public final
	float[] olaBuffer;
	public int olaIndex;

	public StftSingleCoreBuffer(
		int blockSize, int hopSize, int numHops)
	{
		processBuffers = new float[numHops][blockSize];
		olaBuffer = new float[blockSize-hopSize]; // one hopSize shorter than processBuffer
		olaIndex = 0;
	}
}
