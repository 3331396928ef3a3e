/*
 * Adapts a push-style host effect to a Fourier engine whose output length may differ from its
 * input. startProcessing asks the subclass for a FourierSpec, builds the engine named by its
 * processing type, gives it the spec and starts it. Each block goes to the engine with this object
 * as the spectrum callback, whose abstract process receives the per-scale spectra. Most methods
 * dereference the engine, so they work only between startProcessing and stopProcessing, which
 * drops engine and spec.
 */
package ch.tachyon.sonics.effect.base.fourier;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;

public abstract class FourierPushEffectBase extends EffectBase implements IPushEffect, IStartStop,
		IBeginProcessing, IFixedChunkLength, ILatency, IHasSerialSections, ISpectrumProcessor {

	private FourierSpec specs;
	private IFourierEngine engine;

	protected FourierPushEffectBase() {
	}

	protected abstract FourierSpec getSpecs(IProcessingInfo info);

	protected int getNbScales() {
		// Uses the engine's scale count when an engine exists, else the spec's layer count.
		return engine != null ? engine.getNbScales() : specs.getNbLayers();
	}

	protected final int getNbResolutions() {
		return engine.getNbResolutions();
	}

	protected final int getNumHops(int scale) {
		return engine.getNumHops(scale);
	}

	protected final int getInputHopSize() {
		return engine.getInputHopSize();
	}

	@Override
	public void startProcessing(IProcessingInfo info) {
		specs = getSpecs(info);
		engine = specs.getProcessingType().createEngine();
		// The spec must reach the engine before the engine starts.
		engine.setSpecs(specs);
		engine.startProcessing(info);
	}

	@Override
	public final int getFixedChunkLength() {
		return engine.getFixedChunkLength();
	}

	@Override
	public int getLatency(IoDirection ioDirection) {
		int result = engine.getLatency();
		if (ioDirection == IoDirection.INPUT) {
			// latency in input sample frames
			result = (int) ((result / specs.getTimeScale()) + 0.5f);
		}
		return result;
	}

	@Override
	public void beginProcessing(IProcessingInfo info) {
		engine.beginProcessing(info);
	}

	@Override
	public boolean canWriteFasterThanRead() {
		// Output may be longer than input when the time scale exceeds 1.
		return true;
	}

	@Override
	public void process(float[] input, int length, ISingleChanAudioSink target) {
		float[] output = engine.process(input, this);
		if (length == input.length) {
			target.writeSamples(output);
		} else {
			// output shortened to length
			float[] lastOutput = new float[(int) (output.length * (long) length / input.length)];
			System.arraycopy(output, 0, lastOutput, 0, lastOutput.length);
			target.writeSamples(lastOutput);
		}
	}

	@Override
	public abstract void process(int scale, int resolution, Cmplx[] input, Cmplx[] output,
			int numHops, long frame);

	@Override
	public void stopProcessing() {
		engine.stopProcessing();
		// Clearing both fields makes the next startProcessing build a fresh engine.
		engine = null;
		specs = null;
	}

	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		engine.createSerialSections(factory);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		engine.setSerialSections(pool);
	}

}
