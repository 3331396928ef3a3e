/*
 * A spectral effect that forwards its work to TextureLevelEngine through a two-step cycle per
 * chunk. Step 0 analyses each source frame, afterStep(0) calls analyzeFinished, and step 1
 * modifies each spectrum frame. The engine is built in startProcessing from the parameter values
 * and per-resolution bin and hop counts at that moment, so parameter changes take effect at the
 * next start. getFourierLatency and both serial-section methods call the engine, so they work only
 * between startProcessing and stopProcessing. Quality 1 uses one 512-point resolution; any other
 * value uses 1024 and 512 points split at 1250 Hz.
 */
package ch.tachyon.sonics.effect.timbre.texture;

import ch.tachyon.sonics.effect.base.fourier.FourierProcessingType;
import ch.tachyon.sonics.effect.base.fourier.FourierSimpleEffectBase;
import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.IFourierLatency;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Unit;

import org.welrano.common.math.Cmplx;

@MultiThreading
@Category("Timbre")
@Description("Amplify or reduce the level of the texture\nTexure consists of spectrogram amplitude variations in the 4ms - 10ms range.")
public class TextureLevel extends FourierSimpleEffectBase implements IFourierLatency, IHasSerialSections {

	private final int OVERLAP = 16;
	private final int BLOCK_SIZE = 512;

	private int length;
	private float strength;
	private float postGain;
	private int quality;

	private TextureLevelEngine engine;

	public TextureLevel() {
	}

	@Range(minValue = 0, maxValue = 10, defaultValue = 4)
	@Order(1)
	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	@Order(2)
	@Range(minValue = -1, maxValue = 16, defaultValue = 4)
	public float getStrength() {
		return strength;
	}

	public void setStrength(float strength) {
		this.strength = strength;
	}

	@Unit("dB")
	@Order(3)
	@Range(minValue = -3, maxValue = 2, defaultValue = -1)
	public float getPostGain() {
		return postGain;
	}

	public void setPostGain(float postGain) {
		this.postGain = postGain;
	}

	@Order(4)
	@Range(minValue=1, maxValue=2, defaultValue=2)
	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	@Override
	protected FourierSpec getSpecs(IProcessingInfo info) {
		FourierSpec specs = new FourierSpec();
		if (quality == 1) {
			specs.setProcessingType(FourierProcessingType.SIMPLE);
			specs.setBaseResolution(BLOCK_SIZE);
			specs.setOverlap(OVERLAP);
			specs.setFourierLatency(this);
		} else {
			specs.setProcessingType(FourierProcessingType.PYRAMIDAL);
			int[] resolutions = new int[] { BLOCK_SIZE * 2, BLOCK_SIZE };
			specs.setPyramidResolutions(resolutions);
			specs.setSplitFreqs(new float[] { 1250 });
			
			specs.setFourierLatency(this);
			specs.setOverlap(OVERLAP);
		}
		// Set for both quality modes, after the resolution setup.
		specs.setMinimizeNumHops(true);

		return specs;
	}

	@Override
	public int getFourierLatency(int hopSize, int res, int scale) {
		return engine.getFourierLatency(hopSize, res, scale);
	}
	
	@Override
	public void startProcessing(IProcessingInfo info) {
		super.startProcessing(info);

		// The bin and hop counts are read from the base class for each resolution and handed to
		// the engine's constructor.
		int[] nbBins = new int[getNbResolutions()];
		int[] numHops = new int[getNbResolutions()];
		for (int i = 0; i < getNbResolutions(); i++) {
			nbBins[i] = super.getNbBins(i);
			numHops[i] = super.getNumHops(i);
		}

		// The single strength value fills both entries of the engine's strength array.
		engine = new TextureLevelEngine(length, new float[] { strength, strength }, postGain, nbBins, numHops, new float[] { 1250, 3700 });
		engine.setup(info.getSampleRate());
	}

	@Override
	public int getNumSteps() {
		// Two passes per chunk: analysis in step 0, modification in step 1.
		return 2;
	}

	@Override
	public void process(int res, int scale, Cmplx[] source, Cmplx[] spectrum, int k, long clock, int step) {
		// Every frame of the chunk is analyzed in the first step, and analyzeFinished runs once
		// after it, before the second step modifies the spectrum.
		if (step == 0) {
			engine.analyze(res, source, k);
		} else {
			engine.process(res, spectrum, k);
		}
	}

	@Override
	public void afterStep(int step, long clock) {
		if (step == 0) {
			// Called only after step 0, between the analysis and modification passes.
			engine.analyzeFinished();
		}
	}

	@Override
	public void stopProcessing() {
		super.stopProcessing();
		// The base class stops first, then the engine; the reference is cleared so a new engine is
		// built at the next start.
		engine.stopProcessing();
		engine = null;
	}

	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		super.createSerialSections(factory);
		// The base sections are created before the engine's, and the same order is kept when the
		// pool is handed out in setSerialSections.
		engine.createSerialSections(factory);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		super.setSerialSections(pool);
		engine.setSerialSections(pool);
	}
	
}
