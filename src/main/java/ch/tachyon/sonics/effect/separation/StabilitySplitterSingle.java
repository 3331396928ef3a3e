/*
 * Same stability split as StabilitySplitter, but with all history kept in plain per-bin arrays and
 * AverageBuffer instances. These are created in startProcessing and dropped in stopProcessing, so
 * process may only run between those two calls. Each process call measures how much a bin's phase
 * advance changes between frames, averages how far that change strays from its own running mean,
 * and scales the bin between the stable and unstable levels.
 */
package ch.tachyon.sonics.effect.separation;

import ch.tachyon.sonics.effect.base.fourier.FourierProcessingType;
import ch.tachyon.sonics.effect.base.fourier.FourierSimpleEffectBase;
import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.SampleRates;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;

import org.welrano.common.dsp.AverageBuffer;
import org.welrano.common.math.Cmplx;
import org.welrano.common.math.FastMath;

@Category("Separation")
@Name("Stability Single")
@SampleRates(min = 44100, max = 48000)
@Description("Split stable and unstable sounds\n(experimental, single core)")
public class StabilitySplitterSingle extends FourierSimpleEffectBase {

	private static final int BLOCK_SIZE = 2048;
	private static final int NB_BINS = BLOCK_SIZE / 2 + 1;
	private static final int OVERLAP = 16;
	private static final float THRESHOLD1 = 0.02f;
	private static final float THRESHOLD2 = 0.03f;
	private static final int AVG_LENGTH = 5;
	
	private float stableLevel;
	private float unstableLevel;
	/**
	 * Previous frame's phase per bin; it starts at zero, so the first frame's phase advance is
	 * measured against 0.
	 */
	private float[] lastAngles;
	private float[] lastFreq;
	private AverageBuffer[] averages;
	/**
	 * Running average of the per-frame deviation, which is what is compared with the thresholds.
	 */
	private AverageBuffer[] variances;

	@Order(1)
	@Range(minValue = 0f, maxValue = 2f, defaultValue = 1)
	public float getStableLevel() {
		return stableLevel;
	}

	public void setStableLevel(float sinusLevel) {
		this.stableLevel = sinusLevel;
	}

	@Order(2)
	@Range(minValue = 0f, maxValue = 2f, defaultValue = 0)
	public float getUnstableLevel() {
		return unstableLevel;
	}

	public void setUnstableLevel(float noiseLevel) {
		this.unstableLevel = noiseLevel;
	}

	@Override
	protected FourierSpec getSpecs(IProcessingInfo info) {
		FourierSpec specs = new FourierSpec(info.getSampleRate());
		// A single fixed resolution of 2048 with overlap 16, with no quality choice.
		specs.setProcessingType(FourierProcessingType.SIMPLE);
		specs.setBaseResolution(BLOCK_SIZE);
		specs.setOverlap(OVERLAP);
		return specs;
	}

	@Override
	public void startProcessing(IProcessingInfo info) {
		super.startProcessing(info);
		lastAngles = new float[NB_BINS];
		lastFreq = new float[NB_BINS];
		averages = new AverageBuffer[NB_BINS];
		for (int i = 0; i < NB_BINS; i++)
			averages[i] = new AverageBuffer(AVG_LENGTH);
		variances = new AverageBuffer[NB_BINS];
		for (int i = 0; i < NB_BINS; i++)
			variances[i] = new AverageBuffer(AVG_LENGTH);
	}

	@Override
	public void process(int res, int scale, Cmplx[] source, Cmplx[] spectrum, int k, long clock, int stepNum) {

		for (int i = 0; i < NB_BINS; i++) {
			// The phase is taken from the spectrum argument before this loop scales that bin.
			float angle = spectrum[i].phi();
			float prev = lastAngles[i];
			lastAngles[i] = angle;
			
			// FastMath.wrap keeps the step inside one turn, as it does for the later change of
			// step.
			float freq = (float)FastMath.wrap(angle - prev);
			prev = lastFreq[i];
			lastFreq[i] = freq;
			
			float diff = Math.abs((float)FastMath.wrap(freq - prev));
			averages[i].push(diff);
			float avg = averages[i].getAverage();
			
			// How far this frame's change of phase advance strays from its recent average.
			float variation = Math.abs(diff - avg);
			variances[i].push(variation);
			float variance = variances[i].getAverage();
			
			// Smoothing the deviation over AVG_LENGTH frames keeps a single odd frame from
			// flipping the bin between levels.
			if (variance > THRESHOLD2) spectrum[i].mul(unstableLevel);
			else if (variance < THRESHOLD1) spectrum[i].mul(stableLevel);
			else {
				// Example: variance 0.0275 gives uRatio 0.75, so with stable 1 and unstable 0 the
				// bin is scaled by 0.25.
				float uRatio = (variance - THRESHOLD1) / (THRESHOLD2 - THRESHOLD1);
				float level = uRatio * unstableLevel + (1.0f - uRatio) * stableLevel;
				spectrum[i].mul(level);
			}
		}
	}

	@Override
	public void stopProcessing() {
		super.stopProcessing();
		lastAngles = null;
		lastFreq = null;
		averages = null;
		variances = null;
	}

}
