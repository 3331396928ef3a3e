/*
 * Time-stretches audio in the frequency domain by building one stretch engine per Fourier
 * resolution and sending each spectral frame to the engine for its scale. startProcessing reads
 * the annotated parameters, sets the static engine flags, builds engines from the spec that
 * getSpecs returns, derives stretch options from ratio and crispSmooth, and then hands off to the
 * base class. process relies on the engines built there, and stopProcessing discards them, so
 * frames are only valid between those two calls.
 */
package ch.tachyon.sonics.effect.pitchtime.bv;

import ch.tachyon.sonics.effect.base.fourier.FourierProcessingType;
import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.stretch.StretchOptions;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.PowerOfTwoTransform;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Scale;
import ch.tachyon.tunnel.plugin.param.ScaleType;
import ch.tachyon.tunnel.plugin.param.Transform;

import java.util.BitSet;

import org.welrano.common.math.Cmplx;

@Category("Tempo")
@Name("Time Stretch Band Vocoder")
@Description("Change the speed without affecting the pitch")
public class TimeStretchBandVocoder extends FourierEffectBase {

	private double ratio;
	private int logBlockSize;
	private int logOverlap;
	private float crispSmooth;

	private boolean multiresolution = true;
	private boolean pureVocoder = false;

	/**
	 * Indexed by the scale passed to process: one engine per pyramid resolution, or a single
	 * engine at index 0 when multiresolution is off.
	 */
	private TimeStretchEngine[] engines;

	@Order(1)
	@Scale(ScaleType.LOGARITHMIC)
	@Range(minValue = 0.25, maxValue = 4, defaultValue = 1)
	public double getRatio() {
		return ratio;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
	}

	@Order(2)
	@Range(minValue = 0, maxValue = 1, defaultValue = .5)
	@Name("Crisp/Smooth")
	public float getCrispSmooth() {
		return crispSmooth;
	}

	public void setCrispSmooth(float crispSmooth) {
		this.crispSmooth = crispSmooth;
	}

	/**
	 * The stored value is an exponent: the block size is 1 << value, so the default 12 gives 4096.
	 */
	@Order(4)
	@Transform(PowerOfTwoTransform.class)
	@Range(minValue = 8, maxValue = 17, defaultValue = 12)
	@Name("Block Size")
	public int getLogBlockSize() {
		return logBlockSize;
	}

	public void setLogBlockSize(int logBlockSize) {
		this.logBlockSize = logBlockSize;
	}

	@Order(5)
	@Transform(PowerOfTwoTransform.class)
	@Range(minValue = 1, maxValue = 5, defaultValue = 2)
	@Name("Overlap")
	public int getLogOverlap() {
		return logOverlap;
	}

	public void setLogOverlap(int logOverlap) {
		this.logOverlap = logOverlap;
	}

	@Order(6)
	public boolean isMultiresolution() {
		return multiresolution;
	}

	public void setMultiresolution(boolean multiresolution) {
		this.multiresolution = multiresolution;
	}

	@Order(7)
	public boolean isPureVocoder() {
		return pureVocoder;
	}

	public void setPureVocoder(boolean pureVocoder) {
		this.pureVocoder = pureVocoder;
	}

	@Override
	protected double getStretchRatio(IProcessingInfo info) {
		return ratio;
	}

	@Override
	public void startProcessing(IProcessingInfo info) {
		int blockSize = 1 << logBlockSize;
		int overlap = 1 << logOverlap;
		float sampleRate = info.getSampleRate();
		FourierSpec specs = getSpecs(info);

		// These are static, so the flags apply to every engine in the process, not only this
		// instance's. Anti-leakage is cleared for a pure vocoder run and set again otherwise.
		TimeStretchEngine.PURE_VOCODER = pureVocoder;
		if (pureVocoder) {
			SingleResEngine.ANTI_LEAKAGE = false;
		} else {
			SingleResEngine.ANTI_LEAKAGE = true;
		}
		// The engines reuse the resolutions from getSpecs, so engine i matches pyramid scale i;
		// for example, block size 4096 gives engines of 4096, 2048 and 1024.
		if (multiresolution) {
			int[] resolutions = specs.getPyramidResolutions();
			int nbRes = resolutions.length;
			engines = new TimeStretchEngine[nbRes];
			for (int res = 0; res < nbRes; res ++) {
				engines[res] = new TimeStretchEngine(ratio, resolutions[res], overlap, crispSmooth, sampleRate, false, true, true);
			}
		} else {
			engines = new TimeStretchEngine[1];
			engines[0] = new TimeStretchEngine(ratio, blockSize, overlap, crispSmooth, sampleRate, false, true, false); 
		}
		for (TimeStretchEngine engine : engines) {
			engine.startProcessing();
		}

		// Taking the ratio or its inverse makes the boost symmetric, so 2 and 0.5 both give about
		// 1.414; the cap stops further growth beyond that.
		float noiseBoost = (float) Math.sqrt(ratio > 1 ? ratio : 1 / ratio);
		if (noiseBoost > 1.414f) {
			noiseBoost = 1.414f;
		}
		
		// Half the overlap factor, so logOverlap 2 (overlap 4) skips 2 frames.
		int nbSkipFrames = overlap / 2;
		// Demodulation ramps from 0 to 1 as crispSmooth goes from 0 to 0.1, and timbre ramps over
		// 0.1 to 0.2; for example, 0.15 gives demodulation 1 and timbre 0.5.
		float demodulateStrength = 0;
		if (crispSmooth > .1f) {
			demodulateStrength = 1;
		} else {
			demodulateStrength = crispSmooth * 10;
		}
		float timbreStrength = 0;
		if (crispSmooth > .2f) {
			timbreStrength = 1;
		} else if (crispSmooth > .1f) {
			timbreStrength = (crispSmooth - .1f) * 10;
		}

		StretchOptions options = new StretchOptions(
			nbSkipFrames,
			noiseBoost,
			3,
			true,
			demodulateStrength,
			timbreStrength,
			false
		);
		// Options are set before the base startProcessing runs, which may use them.
		super.setOptions(options);
		super.startProcessing(info);
	}

	@Override
	protected FourierSpec getSpecs(IProcessingInfo info) {
		int blockSize = 1 << logBlockSize;
		int overlap = 1 << logOverlap;
		FourierSpec specs;
		if (multiresolution) {
			specs = new FourierSpec(info.getSampleRate());
			specs.setProcessingType(FourierProcessingType.PYRAMIDAL);
		
			// Each resolution halves the previous one; the minimum exponent of 8 gives 256, 128
			// and 64.
			int[] resolutions = new int[]{
				blockSize,
				blockSize / 2,
				blockSize / 4
			};
			specs.setPyramidResolutions(resolutions);
		
			setupSplitFreqs(specs);

			specs.setOverlap(overlap);
		} else {
			specs = new FourierSpec(blockSize, overlap);
		}
		return specs;
	}

	private void setupSplitFreqs(FourierSpec specs) {
		float spFreq1 = 800;
		float spFreq2 = 2050;
		// For crisp settings near unity ratio, shift the split frequencies upwards
		if (crispSmooth < .4) {
			float upwards;
			if (ratio < 1) {
				upwards = (float) Math.max(0, (ratio - .5) / .25);
			} else {
				upwards = (float) Math.max(0, (2 - ratio) / 1);
			}
			if (upwards > 1f) {
				upwards = 1f;
			}
			upwards *= (.4f - crispSmooth) / .4f;
			spFreq1 = (1f - upwards) * 800 + upwards * 6000;
			spFreq2 = (1f - upwards) * 2050 + upwards * 10000;
		}
		specs.setSplitFreqs(new float[]{
			spFreq1,
			spFreq2
		});
	}

	@Override
	public void process(int scale, Cmplx[] source, Cmplx[][] spectrums, BitSet incoherent, BitSet noSkipFrames) {
		// The current input hop comes from the base class, so each engine uses the hop of the
		// frame being processed.
		int inHop = super.getCurrentInputHopSize();
		engines[scale].process(inHop, source, spectrums, incoherent, noSkipFrames);
	}

	@Override
	public void stopProcessing() {
		super.stopProcessing();
		// After this, process would fail until startProcessing builds the engines again.
		engines = null;
	}

}
