/*
 * Splits each fixed-size chunk of one audio channel into four layers with a Fork and sums them
 * back with separate gains. The first two layers share the transient gain, the third gets the
 * medium gain and the fourth the smooth gain. startProcessing configures the SharpInfo layers and
 * builds the Fork. Every later callback (latency, chunk length, beginProcessing, process and both
 * serial-section methods) delegates to that Fork, so startProcessing must run before any of them.
 */
package ch.tachyon.sonics.effect.separation;

import ch.tachyon.sonics.effect.base.adaptive.Fork;
import ch.tachyon.sonics.effect.base.adaptive.KnifeInfo;
import ch.tachyon.sonics.effect.base.adaptive.SharpInfo;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Sweepable;

/**
 * Separate sounds according to their degree of transience.
 */
@Category("Separation")
@Name("Transience Splitter")
@Description("Split according to the degree of transience")
@MultiThreading
public class TransienceSplitter implements ISimpleEffect,
		IStartStop, IBeginProcessing, IFixedChunkLength, ILatency, IHasSerialSections {

	@Order(1)
	@Sweepable
	@Range(minValue = 0, maxValue = 1, defaultValue = 1)
	@Name("Edge Level")
	@Description("Level of transient sounds")
	public float getTransientLevel() {
		return transientLevel;
	}

	public void setTransientLevel(float edgeLevel) {
		this.transientLevel = edgeLevel;
	}

	@Order(2)
	@Sweepable
	@Range(minValue = 0, maxValue = 1, defaultValue = 1)
	@Name("Medium Level")
	@Description("Level of medium sounds")
	public float getMediumLevel() {
		return mediumLevel;
	}

	public void setMediumLevel(float mediumLevel) {
		this.mediumLevel = mediumLevel;
	}

	@Order(3)
	@Sweepable
	@Range(minValue = 0, maxValue = 1, defaultValue = 1)
	@Name("Smooth Level")
	@Description("Level of smooth sounds")
	public float getSmoothLevel() {
		return smoothLevel;
	}

	public void setSmoothLevel(float smoothLevel) {
		this.smoothLevel = smoothLevel;
	}

	/**
	 * Passed to SharpInfo as the layer count; process reads outputs 0 to 3, so changing this also
	 * means changing the mix there.
	 */
	private int nbLayers = 4;
	private SharpInfo sharpInfo;
	private float transientLevel = 1;
	private float mediumLevel = 1;
	private float smoothLevel = 1;
	private transient Fork fork;
	private transient float[][] mChan;

	@Override
	public void startProcessing(IProcessingInfo info) {

		sharpInfo = new SharpInfo(8192, nbLayers, 2, 1024, 3, info.getSampleRate());

		// Knife entries 1 and 2 are overwritten after construction; the other entries keep what
		// SharpInfo set up.
		sharpInfo.knifeInfo[1] = new KnifeInfo(2048, 512, 12, 10, 4, 2, 1.5, 5, false);
		sharpInfo.knifeInfo[2] = new KnifeInfo(4096, 1024, 1, 1, 1, 0, 0, 0.5, false);
		fork = new Fork(1, sharpInfo);
		// One-element channel array reused for every chunk, so fork.process receives a channel
		// array without a new allocation each time.
		mChan = new float[1][];
	}

	@Override
	public int getLatency(IoDirection ioDirection) {
		// Latency and chunk length both come from the Fork, so they are only available after
		// startProcessing has built it.
		return fork.getLatency();
	}

	@Override
	public int getFixedChunkLength() {
		return fork.getInputSize();
	}

	@Override
	public void beginProcessing(IProcessingInfo info) {
		// Re-initialises the Fork built in startProcessing rather than creating a new one.
		fork.init();
	}

	@Override
	public void process(float[] data) {

		// The chunk is processed in place: it is the Fork's input, and the mixed result overwrites
		// it.
		mChan[0] = data;
		fork.process(mChan);
		float[] edge1 = fork.getOutput(0, 0);
		float[] edge2 = fork.getOutput(1, 0);

		float[] medium = fork.getOutput(2, 0);

		float[] smooth = fork.getOutput(3, 0);

		// With all three levels at 1 the output is the plain sum of the four layers; a level of 0
		// removes its layers entirely.
		for (int i = 0; i < data.length; i += 1) {
			data[i] = (edge1[i] + edge2[i]) * transientLevel
					+ medium[i] * mediumLevel
					+ smooth[i] * smoothLevel;
		}
	}

	@Override
	public void stopProcessing() {
		// The SharpInfo is kept, but the Fork is dropped, so startProcessing must run again before
		// the next run.
		fork = null;
		mChan = null;
	}

	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		// The Fork creates and looks up its own serial sections; this class registers none of its
		// own.
		fork.createSerialSections(factory);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		fork.setSerialSections(pool);
	}
}
