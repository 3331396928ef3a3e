/*
 * Connects an ISimpleEffect host to a Fourier engine, with this object acting as the spectrum
 * callback through the abstract per-scale process. startProcessing takes the spec from the
 * subclass, creates the engine its processing type names, passes the spec and starts it;
 * stopProcessing stops and drops both. Most helpers forward to the engine, so they only work
 * between those two calls.
 */
package ch.tachyon.sonics.effect.base.fourier;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.ISimpleEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import org.welrano.common.math.Cmplx;

/**
 * Base class for effects resorting to simple FFT processing.
 * 
 */
public abstract class FourierSimpleEffectBase extends EffectBase implements ISimpleEffect, IStartStop,
		IBeginProcessing, IFixedChunkLength, ILatency, IHasSerialSections, ISpectrumProcessor {

	private IFourierEngine engine;
	private FourierSpec specs;

	protected FourierSimpleEffectBase() {
	}

	protected abstract FourierSpec getSpecs(IProcessingInfo info);

	protected int getNbScales() {
		// Uses the engine's scale count when an engine exists, else the spec's layer count.
		return engine != null ? engine.getNbScales() : specs.getNbLayers();
	}

	protected final int getNbResolutions() {
		return engine.getNbResolutions();
	}

	protected final int getNumHops(int resolution) {
		return engine.getNumHops(resolution);
	}

	@Override
	public void startProcessing(IProcessingInfo info) {
		specs = getSpecs(info);
		engine = specs.getProcessingType().createEngine();
		// The engine receives the spec before it is started.
		engine.setSpecs(specs);
		engine.startProcessing(info);
	}

	@Override
	public final int getFixedChunkLength() {
		return engine.getFixedChunkLength();
	}

	@Override
	public int getLatency(IoDirection ioDirection) {
		// The same value is returned for input and output, with no time-scale conversion.
		return engine.getLatency();
	}

	@Override
	public void beginProcessing(IProcessingInfo info) {
		engine.beginProcessing(info);
	}

	@Override
	public int getNumSteps() {
		// The whole block is handled in a single step.
		return 1;
	}

	@Override
	public void process(float[] data) {
		// The engine's return value is not used here.
		engine.process(data, this);
	}

	@Override
	public abstract void process(int scale, int resolution, Cmplx[] input, Cmplx[] output,
			int numHops, long frame);

	protected final int getNbBins() {
		return engine.getNbBins();
	}

	protected final int getNbBins(int res) {
		return engine.getNbBins(res);
	}

	protected final int getInputHopSize() {
		// Read from the spec: FFT size over overlap, rounded, e.g. 4096 / 8 = 512.
		return specs.getInputHopSize();
	}

	/**
	 * Indicates the number of samples between time frames for resolution <code>res</code>.
	 */
	protected final int getDistanceBetweenFrames(int res) {
		return engine.getDistanceBetweenFrames(res);
	}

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
