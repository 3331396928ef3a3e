/*
 * Per bin, fits a regression line through the re component of the polar form over a ring of the
 * last STATS_COUNT frames. The middle frame's value is then replaced by the line value plus
 * strength times its deviation from the line. The im component is copied unchanged from the middle
 * frame. Because the middle frame is output, latency is three hops. Strength 1 leaves re as it
 * was, 0 snaps it onto the line, values above 1 exaggerate the deviation, and negative values
 * invert it.
 */
package ch.tachyon.sonics.effect.timbre.texture;

import ch.tachyon.sonics.effect.base.fourier.FourierSimpleEffectBase;
import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.IFourierLatency;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.param.Range;

import org.welrano.common.math.Cmplx;
import org.welrano.common.math.FastMath;
import org.welrano.common.math.TwinStatistics;

@Category("Timbre")
public class MicroBlur extends FourierSimpleEffectBase implements IFourierLatency {
	
	private final int OVERLAP = 16;
	private final int STATS_COUNT = 7;
	private final int BLOCK_SIZE = 1024;

	private float strength;
	
	private Cmplx[][] history;
	private int index;
	private TwinStatistics stats;
	
	public MicroBlur() {
	}
	
	@Range(minValue=-1, maxValue=4, defaultValue=1)
	public float getStrength() {
		return strength;
	}

	public void setStrength(float strength) {
		this.strength = strength;
	}

	@Override
	protected FourierSpec getSpecs(IProcessingInfo info) {
		FourierSpec specs = new FourierSpec();
		specs.setBaseResolution(BLOCK_SIZE);
		specs.setOverlap(OVERLAP);
		specs.setFourierLatency(this);
		return specs;
	}

	@Override
	public int getFourierLatency(int hopSize, int res, int scale) {
		// The output is the middle frame of the window, STATS_COUNT / 2 frames back.
		return hopSize * (STATS_COUNT / 2);
	}

	@Override
	public void startProcessing(IProcessingInfo info) {
		super.startProcessing(info);
		// Ring of STATS_COUNT frames by bin count; it is rebuilt at every start and released in
		// stopProcessing.
		history = Cmplx.newArray(STATS_COUNT, getNbBins());
		stats = new TwinStatistics();
	}
	
	@Override
	public void process(int res, int scale, Cmplx[] source, Cmplx[] spectrum, int fi, long clock, int step) {

		//convert to polar
		for (int i = 0; i < spectrum.length; i++) {
			spectrum[i].toPolarApprox();
		}
		for (int i = 0; i < spectrum.length; i++) {
			history[index][i].set(spectrum[i]);
		}

		// mid is the slot written three calls ago and start is the oldest slot. With index 1, mid
		// = (1-3+7)%7 = 5 and start = (5-3+7)%7 = 2.
		int mid = (index - STATS_COUNT / 2 + STATS_COUNT) % STATS_COUNT;
		int start = (mid - STATS_COUNT / 2 + STATS_COUNT) % STATS_COUNT;
		assert start == (index + 1) % STATS_COUNT;
		
		for (int i = 0; i < spectrum.length; i++) {
			stats.reset();
			for (int k = 0; k < STATS_COUNT; k++) {
				stats.add(k, history[(start + k) % STATS_COUNT][i].re);
			}
		
			int middle = STATS_COUNT / 2;
			assert (start + middle) % STATS_COUNT == mid;
			// The regression is over x = 0..6 with the oldest frame at 0, and it is evaluated at x
			// = 3, the middle frame.
			float norm = (float)stats.getRegressionY(middle);
			float actual = history[(start + middle) % STATS_COUNT][i].re;
			// With norm 0.2, actual 0.5 and strength 2, the value is 0.2 + 0.3 * 2 = 0.8, then
			// passed through FastMath.wrap.
			spectrum[i].re = (float)FastMath.wrap(norm + (actual - norm) * strength);
			spectrum[i].im = history[(start + middle) % STATS_COUNT][i].im;
		}
		
		//convert to cartesian
		for (int i = 0; i < spectrum.length; i++) {
			spectrum[i].toCartesianApprox();
		}

		// Advanced after use, so the next frame overwrites the oldest slot.
		index = (index + 1) % STATS_COUNT;
	}

	@Override
	public void stopProcessing() {
		super.stopProcessing();
		history = null;
		stats = null;
	}

}
