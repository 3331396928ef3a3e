/*
 * Splits each spectrum frame into foreground and background by classifying spectral peaks and then
 * scaling every bin. In process, a peak picker divides the bins into peak regions. A peak counts
 * as foreground unless a bin just outside its region, within distance bins of its centre, rises
 * above its power reduced by separation decibels. Each region's verdict becomes a bin mask, which
 * is median-smoothed and then gates the bins with the two level gains. startProcessing must run
 * before process, since it allocates the state that stopProcessing releases.
 */
package ch.tachyon.sonics.effect.separation;

import ch.tachyon.sonics.effect.base.fourier.FourierSimpleEffectBase;
import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.utils.BitSetMedianBuffer;
import ch.tachyon.sonics.effect.utils.PeakPicker;
import ch.tachyon.sonics.effect.utils.PeakPicker4;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Unit;

import java.util.BitSet;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

@Category("Separation")
@Name("Foreground SPlitter")
@Description("Split foreground and background sounds\n(experimental)")
public class ForegroundSplitter extends FourierSimpleEffectBase implements IStartStop {

	// Positive
	private float separation;

	// Positive
	private int distance;

	// Between 0 and 20 bins
	private int median;

	/**
	 * Linear gains for foreground and background bins: 0 silences that part and 1 leaves it
	 * unchanged.
	 */
	private float foregroundLevel;
	private float backgroundLevel;

	/**
	 * Per-bin power of the current frame, refilled on each call and sized to the bin count.
	 */
	private float[] powerMags;

	private BitSetMedianBuffer medianBuffer;

	@Order(1)
	@Unit("dB")
	@Range(minValue = 0, maxValue = 60, defaultValue = 15)
	public float getSeparation() {
		return separation;
	}

	public void setSeparation(float separation) {
		this.separation = separation;
	}

	@Order(2)
	@Range(minValue = 1, maxValue = 10, defaultValue = 3)
	public int getDistance() {
		return distance;
	}

	public void setDistance(int distance) {
		this.distance = distance;
	}

	@Order(3)
	@Range(minValue = 0, maxValue = 20, defaultValue = 8)
	public int getMedian() {
		return median;
	}

	public void setMedian(int median) {
		this.median = median;
	}

	@Order(4)
	@Range(minValue = 0, maxValue = 1, defaultValue = 1)
	public float getForegroundLevel() {
		return foregroundLevel;
	}

	public void setForegroundLevel(float foregroundLevel) {
		this.foregroundLevel = foregroundLevel;
	}

	@Order(5)
	@Range(minValue = 0, maxValue = 1, defaultValue = 0)
	public float getBackgroundLevel() {
		return backgroundLevel;
	}

	public void setBackgroundLevel(float backgroundLevel) {
		this.backgroundLevel = backgroundLevel;
	}

	@Override
	protected FourierSpec getSpecs(IProcessingInfo info) {
		FourierSpec specs = new FourierSpec();
		specs.setBaseResolution(4096);
		return specs;
	}

	@Override
	public void startProcessing(IProcessingInfo info) {
		super.startProcessing(info);
		powerMags = new float[super.getNbBins()];

		// Central spot used for median.
		int width = median * 2 + 1;

		int height = 7;

		// With median 8 the window is 17 by 7, which is 119 cells, and both thresholds are 119 / 2
		// = 59 by integer division.
		this.medianBuffer = new BitSetMedianBuffer(getNbBins(), width, height, width * height / 2, width * height / 2);
	}

	@Override
	public int getLatency(IoDirection ioDirection) {
		int result = super.getLatency(ioDirection);
		// One input hop is added per unit of median; for example, a hop of 1024 samples with
		// median 8 adds 8192 samples.
		result += super.getInputHopSize() * median;
		return result;
	}

	@Override
	public void stopProcessing() {
		super.stopProcessing();
		this.powerMags = null;
		this.medianBuffer = null;
	}

	@Override
	public void process(int res, int scale, Cmplx[] source, Cmplx[] spectrum, int k, long clock, int stepNum) {
		int nbBins = spectrum.length;

		PeakPicker.fillPowerMags(spectrum, powerMags);
		PeakPicker picker = new PeakPicker4(nbBins);
		picker.pickPeaks(powerMags);

		// A neighbouring bin whose power exceeds the peak's power times this ratio makes the peak
		// background.
		float ratio = (float) AudioMath.dbToPowerLevel(-separation);
		BitSet foregroundPeaks = new BitSet();

		for (int i = 0; i < picker.getNbPeaks(); i++) {
			int location = picker.getPeakBinIndex(i);
			float peakValue = powerMags[location];
			float maxValue = peakValue * ratio;
			int lower = picker.getPeakLowerBin(i);
			int upper = picker.getPeakUpperBin(i);
			boolean foreground = true;
			// Only bins outside the peak's own region (lower inclusive, upper exclusive) and
			// inside the spectrum are tested. For example, with distance 3, a peak at 50, lower 48
			// and upper 53, only bins 47 and 53 are compared.
			for (int j = 1; j <= distance; j++) {
				int leftPos = location - j;

				if (leftPos < lower && leftPos >= 0) {
					if (powerMags[leftPos] > maxValue) {
						foreground = false;
						break;
					}
				}
				int rightPos = location + j;

				if (rightPos >= upper && rightPos < nbBins) {
					if (powerMags[rightPos] > maxValue) {
						foreground = false;
						break;
					}
				}

			}
			foregroundPeaks.set(i, foreground);
		}

		BitSet foregroundBins = new BitSet(nbBins);
		int peakIndex = 0;
		// Each bin gets the verdict of the peak whose region holds it, and the loop moves to the
		// next peak at that region's upper bound. This requires the regions to tile all bins in
		// order, and the assert checks that every peak was consumed.
		for (int i = 0; i < nbBins; i++) {
			foregroundBins.set(i, foregroundPeaks.get(peakIndex));
			if (i + 1 == picker.getPeakUpperBin(peakIndex))
				peakIndex++;
		}
		assert peakIndex == picker.getNbPeaks();

		// The mask used below is the one popped back, not this frame's raw one.
		medianBuffer.push(foregroundBins, spectrum);
		foregroundBins = medianBuffer.pop(spectrum);

		for (int i = 0; i < nbBins; i++) {
			if (foregroundBins.get(i))
				spectrum[i].mul(foregroundLevel);
			else
				spectrum[i].mul(backgroundLevel);
		}
	}
}
