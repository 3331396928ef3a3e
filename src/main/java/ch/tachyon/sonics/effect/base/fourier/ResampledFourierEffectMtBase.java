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
import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.DummySerialSectionManager;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.welrano.common.math.Cmplx;

/**
 * Runs the same resample, rebufferize, Fourier and resample-back chain as the single-threaded
 * base, split into four named serial sections (pre, buffer, engine, post). This lets the host
 * overlap the stages of successive chunks while each stage keeps its order. createSerialSections
 * builds the engine, resamplers and rebufferizer once and attaches each one to its section as user
 * data. setSerialSections recomputes the spec and ratio, then fetches those same objects from the
 * pool by section name. startProcessing only resets the sample counter, so one of the two section
 * callbacks must run before process, getLatency or beginProcessing. The engine is given a
 * DummySerialSectionManager, so it does not register sections of its own with the host.
 */
public abstract class ResampledFourierEffectMtBase extends EffectBase implements IPushEffect, IStartStop, IBeginProcessing, ILatency, IHasSerialSections, ISpectrumProcessor
{
	private IFourierEngine engine;
	private FourierSpec specs;
	private double resampleRatio;
	private InOutResampler preResampler;
	private Rebufferizer rebufferizer;
	private InOutResampler postResampler;
	private int remainingSamples;
	private ISerialSection preSection;
	private ISerialSection bufferSection;
	private ISerialSection engineSection;
	private ISerialSection postSection;

	/**
	 * Names are the class name plus a stage suffix; setSerialSections depends on them matching the
	 * names registered in createSerialSections.
	 */
	private static final String PRE_SECTION_NAME = ResampledFourierEffectMtBase.class.getName() + "#pre";
	private static final String BUFFER_SECTION_NAME = ResampledFourierEffectMtBase.class.getName() + "#buffer";
	private static final String ENGINE_SECTION_NAME = ResampledFourierEffectMtBase.class.getName() + "#engine";
	private static final String POST_SECTION_NAME = ResampledFourierEffectMtBase.class.getName() + "#post";

	protected ResampledFourierEffectMtBase()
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
		this.remainingSamples = 0;
	}

	@Override
	public void createSerialSections(ISerialSectionFactory pSectionFactory)
	{
		// All processing objects are built here rather than in startProcessing, because the
		// section factory supplies the processing info and has to receive those objects.
		IProcessingInfo pInfo = pSectionFactory.getProcessingInfo();
		this.specs = getSpecs(pInfo);
		this.specs.setMultihop(false);
		this.resampleRatio = getResampleRatio(pInfo, this.specs);
		this.engine = this.specs.getProcessingType().createEngine();
		this.engine.setSpecs(this.specs);

		this.engine.startProcessing(pInfo);
		//we are running single-threaded...
		this.engine.createSerialSections(new DummySerialSectionManager(pInfo));

		this.preResampler = new InOutResampler(this.resampleRatio, 3, pInfo.getMaxChunkLength(this.specs.getBaseResolution()));
		this.rebufferizer = new Rebufferizer(this.preResampler.getMaxOutputLength(), this.specs.getInputHopSize());
		this.postResampler = new InOutResampler(1.0 / this.resampleRatio, 3, this.preResampler.getMaxOutputLength());

		// Each stateful stage object becomes the user data of its own section, which is how
		// setSerialSections reaches the same instances later.
		this.preSection = pSectionFactory.createSerialSection(PRE_SECTION_NAME, this.preResampler);
		this.bufferSection = pSectionFactory.createSerialSection(BUFFER_SECTION_NAME, this.rebufferizer);
		this.engineSection = pSectionFactory.createSerialSection(ENGINE_SECTION_NAME, this.engine);
		this.postSection = pSectionFactory.createSerialSection(POST_SECTION_NAME, this.postResampler);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pSectionPool)
	{
		//FIXME: check that all sections are non-null?
		IProcessingInfo pInfo = pSectionPool.getProcessingInfo();
		// The spec and ratio are plain values not stored in the pool, so they are derived again
		// for getLatency and getInputHopSize.
		this.specs = getSpecs(pInfo);
		this.specs.setMultihop(false);
		this.resampleRatio = getResampleRatio(pInfo, this.specs);

		this.preSection = pSectionPool.getSerialSection(PRE_SECTION_NAME);
		this.bufferSection = pSectionPool.getSerialSection(BUFFER_SECTION_NAME);
		this.engineSection = pSectionPool.getSerialSection(ENGINE_SECTION_NAME);
		this.postSection = pSectionPool.getSerialSection(POST_SECTION_NAME);

		// The stage objects are taken from the pool, not built anew, so all users of these
		// sections share one engine, one rebufferizer and one resampler of each kind.
		this.preResampler = this.preSection.getUserData(InOutResampler.class);
		this.rebufferizer = this.bufferSection.getUserData(Rebufferizer.class);
		this.engine = this.engineSection.getUserData(IFourierEngine.class);
		this.postResampler = this.postSection.getUserData(InOutResampler.class);
	}

	/**
	 * Reports one thread, no multi-core support and skews of one; changing the thread count throws
	 * IllegalStateException.
	 */
	static class DummyMtContext implements IMtContext
	{

		@Override
		public int getMaxNbThreads()
		{
			return 1;
		}

		@Override
		public boolean isMultiCore()
		{
			return false;
		}

		@Override
		public void setNbThreads(int pNbThreads) throws IllegalStateException
		{
			throw new IllegalStateException();
		}

		@Override
		public int getSerialRunningMaxSkew()
		{
			return 1;
		}

		@Override
		public int getSerialTotalMaxSkew()
		{
			return 1;
		}
	}

	@Override
	public int getLatency(IoDirection pDir)
	{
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
		//note: only safe for in-place usage as long as this class is not actually re-entrant because of the resamplers!!

		this.remainingSamples += pLen;
		// A short chunk is cut to pLen so the pre-resampler does not take the unused tail as
		// signal.
		float[] inOutResamplerOut = processImpl(pLen < pSamples.length ? Arrays.copyOf(pSamples, pLen) : pSamples);
		pTarget.writeSamples(inOutResamplerOut);
		this.remainingSamples -= inOutResamplerOut.length;

		if (pLen < pSamples.length)
		{
			// For the flush loop the host's sections are replaced by DummySerialSection instances,
			// and these stay in place for any later call.
			this.preSection = new DummySerialSection();
			this.bufferSection = new DummySerialSection();
			this.engineSection = new DummySerialSection();
			this.postSection = new DummySerialSection();

			Arrays.fill(pSamples, 0f);
			while (this.remainingSamples > 0)
			{
				inOutResamplerOut = processImpl(pSamples);

				if (inOutResamplerOut.length > this.remainingSamples)
				{
					// Trims the last silent pass so total output length equals total input length,
					// as in the single-threaded base.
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
		// Each stage enters its own section only around the calls on its own object, so the host
		// can order the stages independently.
		this.preSection.enterSerialSection();
		final float[] inOutResamplerOut = this.preResampler.resample(pSamples, false);
		this.preSection.leaveSerialSection();

		this.bufferSection.enterSerialSection();
		this.rebufferizer.submitVariable(inOutResamplerOut);

		// Hops are copied out so the engine stage works on its own arrays once the buffer section
		// has been left.
		List<float[]> curHopInput = new ArrayList<float[]>();
		{
			float[] tmpInput = null;
			while ((tmpInput = this.rebufferizer.retrieveFixed()) != null)
			{
				float[] copy = new float[tmpInput.length];
				System.arraycopy(tmpInput, 0, copy, 0, tmpInput.length);
				curHopInput.add(copy);
			}
		}
		this.bufferSection.leaveSerialSection();

		this.engineSection.enterSerialSection();
		for (float[] curInput : curHopInput)
		{
			// The engine calls back into this object's spectrum process method for each hop's
			// spectra.
			this.engine.process(curInput, ResampledFourierEffectMtBase.this);
		}
		this.engineSection.leaveSerialSection();

		// The post stage returns the processed hops to the rebufferizer in the order they were
		// taken, then reads the output and resamples it back.
		this.postSection.enterSerialSection();
		for (float[] curInput : curHopInput)
		{
			this.rebufferizer.submitFixed(curInput);
		}

		this.rebufferizer.retrieveVariable(inOutResamplerOut);
		final float[] postResamplerOut = this.postResampler.resample(inOutResamplerOut, false);
		this.postSection.leaveSerialSection();

		return postResamplerOut;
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
		// The serial sections are not cleared here; only the engine, resamplers, rebufferizer and
		// spec are released.
		this.engine.stopProcessing();
		this.preResampler.dispose();
		this.postResampler.dispose();

		this.engine = null;
		this.preResampler = null;
		this.rebufferizer = null;
		this.postResampler = null;
		this.specs = null;
	}
}
