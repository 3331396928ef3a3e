/*
 * Exposes the texture level effect to the plugin host with four parameters (length, strength, post
 * gain in dB, quality) and a fixed 256-sample chunk, leaving the work to TextureLevelTimeEngine.
 * startProcessing builds the engine from the current parameter values. getLatency, the
 * serial-section calls, beginProcessing and process therefore all require startProcessing to have
 * run first, and stopProcessing drops the engine.
 */
package ch.tachyon.sonics.effect.timbre.texture;

import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Unit;

@MultiThreading
@Category("Timbre")
public class TextureLevelTime implements ISimpleEffect, IStartStop, IBeginProcessing, IHasSerialSections, IFixedChunkLength, ILatency
{
	/**
	 * Overlap factor and chunk size handed to the engine's pyramid analyzer and synthesizer;
	 * BLOCK_SIZE is also the fixed chunk length reported to the host.
	 */
	private final int OVERLAP = 16;
	private final int BLOCK_SIZE = 256;
	
	private int length;
	private float strength;
	private float postGain;
	private int quality;

	private TextureLevelTimeEngine engine;
	
	@Range(minValue=0, maxValue=10, defaultValue=4)
	@Order(1)
	public int getLength()
	{
		return length;
	}
	public void setLength(int length)
	{
		this.length = length;
	}
	
	@Order(2)
	@Range(minValue=-1, maxValue=16, defaultValue=4)
	public float getStrength()
	{
		return strength;
	}
	public void setStrength(float strength)
	{
		this.strength = strength;
	}

	@Unit("dB")
	@Order(3)
	@Range(minValue=-3, maxValue=2, defaultValue=-1)
	public float getPostGain()
	{
		return postGain;
	}
	public void setPostGain(float postGain)
	{
		this.postGain = postGain;
	}

	@Order(4)
	@Range(minValue=1, maxValue=2, defaultValue=2)
	public int getQuality()
	{
		return quality;
	}
	public void setQuality(int quality)
	{
		this.quality = quality;
	}

	@Override
	public int getFixedChunkLength()
	{
		return BLOCK_SIZE;
	}
	
	@Override
	public void startProcessing(IProcessingInfo info)
	{
		// Builds two layers of 1024 and 512 points, split at 1250 Hz, both with the same strength.
		// Parameter changes made later only take effect at the next startProcessing.
		engine = new TextureLevelTimeEngine(
				OVERLAP,
				BLOCK_SIZE,
				length,
				new float[] {strength, strength},
				postGain,
				new int[] {1024, 512},
				new float[] {1250},
				info.getSampleRate());
	}

	@Override
	public int getLatency(IoDirection ioDirection)
	{
		// Reports the synthesizer's latency; the engine is registered with the synthesizer as its
		// Fourier latency source.
		return engine.getLatency();
	}

	@Override
	public void beginProcessing(IProcessingInfo info)
	{
		engine.init();
	}
	
	@Override
	public void process(float[] data)
	{
		// The engine writes the processed chunk back into data.
		engine.process(data);
	}

	@Override
	public void stopProcessing()
	{
		engine = null;
	}
	
	@Override
	public void createSerialSections(ISerialSectionFactory factory)
	{
		engine.createSerialSections(factory);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool)
	{
		engine.setSerialSections(pool);
	}
	
}
