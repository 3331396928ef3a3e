package ch.tachyon.sonics.effect.base.fourier;

import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;

/*
 * this is one engine (i.e. 1 audio channel).
 */
public interface IFourierEngine extends IStartStop, IBeginProcessing, IHasSerialSections {
	/**
	 * The engine handles one channel, and the spec caches values on first read, so the spec should
	 * be fully configured before it is passed in here.
	 */
	public void setSpecs(FourierSpec specs);

	public int getFixedChunkLength();

	public int getLatency();

	public int getNbScales();

	public int getNbResolutions();

	public int getNbBins();

	public int getNbBins(int scale);

	public int getEffectiveResolution(int scale);

	/*
	 * returns the number of hops for a given scale
	 * (index is reversed internally to allow calling scales from fastest to
	 * slowest)
	 */
	public int getNumHops(int reversedIndex);

	public int getInputHopSize();

	public int getDistanceBetweenFrames(int scale);

	public float[] process(float[] input, ISpectrumProcessor processor);
}
