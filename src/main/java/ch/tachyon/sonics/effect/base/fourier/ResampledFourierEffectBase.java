/*
 * Wraps a Fourier engine between two resamplers so that a subclass can edit spectra computed at a
 * changed sample rate. startProcessing must run first: it builds the engine from the subclass's
 * spec, a pre-resampler with the subclass's ratio, a rebufferizer that cuts the resampled stream
 * into hops of the input hop size, and a post-resampler with the inverse ratio. Each chunk passed
 * to process goes through processImpl, where every complete hop is sent to the engine with this
 * object as the spectrum processor, so the subclass's abstract process callback sees every
 * spectrum. remainingSamples ties input and output counts together so that a short chunk can be
 * flushed with silence. stopProcessing disposes of both resamplers and drops all per-run state.
 */
package ch.tachyon.sonics.effect.base.fourier;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.sonics.effect.utils.InOutResampler;
import ch.tachyon.tunnel.engine.utils.Rebufferizer;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;

public abstract class ResampledFourierEffectBase extends EffectBase implements IPushEffect, IStartStop, IBeginProcessing, ILatency, IHasSerialSections, ISpectrumProcessor
{
	private IFourierEngine engine;
	private FourierSpec specs;
	private double resampleRatio;
	private InOutResampler preResampler;
	private Rebufferizer rebufferizer;
	private InOutResampler postResampler;
	/**
	 * Input samples received minus output samples written; a positive value is output still owed.
	 */
	private int remainingSamples;

	protected ResampledFourierEffectBase()
	{
		super();
	}

	@Override
	public boolean canWriteFasterThanRead()
	{
		return false;
	}

	protected abstract FourierSpec getSpecs(IProcessingInfo pInfo);

	protected abstract double getResampleRatio(IProcessingInfo pInfo, FourierSpec specs);

	protected int getNbScales()
	{
		// Before startProcessing has created the engine, the layer count of the spec is used
		// instead.
		return this.engine != null ? this.engine.getNbScales() : this.specs.getNbLayers();
	}

	protected final int getNbResolutions()
	{
		return this.engine.getNbResolutions();
	}

	protected final int getNumHops(int pRes)
	{
		return this.engine.getNumHops(pRes);
	}

	@Override
	public void startProcessing(IProcessingInfo pInfo)
	{
		this.specs = getSpecs(pInfo);
		// Multihop is switched off before the ratio and engine are derived, so both see the final
		// spec.
		this.specs.setMultihop(false);
		this.resampleRatio = getResampleRatio(pInfo, this.specs);
		this.engine = this.specs.getProcessingType().createEngine();
		this.engine.setSpecs(this.specs);

		this.engine.startProcessing(pInfo);

		// Sized for the largest chunk the host delivers at the base resolution of the spec.
		this.preResampler = new InOutResampler(this.resampleRatio, 3, pInfo.getMaxChunkLength(this.specs.getBaseResolution()));
		// Accepts up to the pre-resampler's largest output per call and hands it out in blocks of
		// exactly the input hop size.
		this.rebufferizer = new Rebufferizer(this.preResampler.getMaxOutputLength(), this.specs.getInputHopSize());
		// Inverse ratio so the output rate matches the input rate; its input is bounded by the
		// pre-resampler's output size.
		this.postResampler = new InOutResampler(1.0 / this.resampleRatio, 3, this.preResampler.getMaxOutputLength());

		this.remainingSamples = 0;
	}

	@Override
	public int getLatency(IoDirection pDir)
	{
		// Latency is measured in the resampled domain, so dividing by the ratio converts it back
		// to host samples, rounded to nearest. For example, an engine latency of 1024 plus a
		// rebufferizer latency of 256 at ratio 2.0 gives 640.
		return (int) ((this.engine.getLatency() + this.rebufferizer.getLatency()) / this.resampleRatio + .5d);
	}

	@Override
	public void beginProcessing(IProcessingInfo pInfo)
	{
		this.engine.beginProcessing(pInfo);
	}

	@Override
	public void process(float[] pSamples, int pLen, ISingleChanAudioSink pTarget)
	{
		//Note: only safe for in-place usage as long as the resamples do not actually do anything...

		this.remainingSamples += pLen;
		// A chunk shorter than its buffer is cut to pLen so the resampler does not take the unused
		// tail as signal.
		float[] inOutResamplerOut = processImpl(pLen < pSamples.length ? Arrays.copyOf(pSamples, pLen) : pSamples);
		pTarget.writeSamples(inOutResamplerOut);
		this.remainingSamples -= inOutResamplerOut.length;

		if (pLen < pSamples.length)
		{
			// After a short chunk the buffer is zeroed and silence is pushed through the chain
			// until every owed sample has been written.
			Arrays.fill(pSamples, 0f);
			while (this.remainingSamples > 0)
			{
				inOutResamplerOut = processImpl(pSamples);

				// The last silent pass may yield more than is owed; for example, with 300 owed and
				// 512 produced, only the first 300 are written so output length equals total input
				// length.
				if (inOutResamplerOut.length > this.remainingSamples)
				{
					float[] newBuf = new float[this.remainingSamples];
					System.arraycopy(inOutResamplerOut, 0, newBuf, 0, newBuf.length);
					inOutResamplerOut = newBuf;
				}

				pTarget.writeSamples(inOutResamplerOut);
				this.remainingSamples -= inOutResamplerOut.length;
			}
		}
	}

	private float[] processImpl(float[] pSamples)
	{
		// Resamples the chunk, queues the result, and runs the engine on each complete hop as it
		// becomes available. Each processed hop is handed back to the rebufferizer, and the
		// processed samples are then read back into the same array before post-resampling.
		final float[] inOutResamplerOut = this.preResampler.resample(pSamples, false);
		this.rebufferizer.submitVariable(inOutResamplerOut);

		float[] curHopInput = null;
		while ((curHopInput = this.rebufferizer.retrieveFixed()) != null)
		{
			// The engine calls back into this object's spectrum process method for the spectra of
			// this hop.
			this.engine.process(curHopInput, this);
			// The processed hop goes back to the rebufferizer, which assembles the output stream
			// from it.
			this.rebufferizer.submitFixed(curHopInput);
		}

		this.rebufferizer.retrieveVariable(inOutResamplerOut);
		return this.postResampler.resample(inOutResamplerOut, false);
	}

	@Override
	public int getNumSteps()
	{
		// Each spectrum gets one processing step.
		return 1;
	}

	@Override
	public abstract void process(int pLayer, int pStep, Cmplx[] pSpectrum, Cmplx[] pSplitSpectrum, int pNumSplitBins, long pRealIndex, int pNumBinsXFade);

	protected final int getNbBins()
	{
		return this.engine.getNbBins();
	}

	protected final int getNbBins(int pRes)
	{
		return this.engine.getNbBins(pRes);
	}

	protected final int getInputHopSize()
	{
		return this.specs.getInputHopSize();
	}

	protected final int getDistanceBetweenFrames(int pRes)
	{
		return this.engine.getDistanceBetweenFrames(pRes);
	}

	@Override
	public void stopProcessing()
	{
		this.engine.stopProcessing();
		this.preResampler.dispose();
		this.postResampler.dispose();

		this.engine = null;
		this.preResampler = null;
		this.rebufferizer = null;
		this.postResampler = null;
		this.specs = null;
	}

	@Override
	public void createSerialSections(ISerialSectionFactory pSectionFactory)
	{
		this.engine.createSerialSections(pSectionFactory);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pSectionPool)
	{
		this.engine.setSerialSections(pSectionPool);
	}
}
