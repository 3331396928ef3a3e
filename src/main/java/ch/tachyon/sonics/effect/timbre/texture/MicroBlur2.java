/*
 * For each bin, smooths the magnitude with a moving average over length * 2 + 1 frames, then
 * rebuilds the bin from a delayed frame. The bin keeps that frame's complex value and rescales it
 * so its magnitude lies between the average and the frame's own magnitude, as set by strength,
 * times the postGain level. The delay equals the average's latency, so the averaged and delayed
 * frames line up. Quality 1 uses one 1024-point resolution; any other value uses four pyramid
 * resolutions split at 1250, 3700 and 10000 Hz. All state is kept per resolution and indexed by
 * scale in process.
 */
package ch.tachyon.sonics.effect.timbre.texture;

import ch.tachyon.sonics.effect.base.fourier.FourierProcessingType;
import ch.tachyon.sonics.effect.base.fourier.FourierSimpleEffectBase;
import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.IFourierLatency;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Unit;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.dsp.AverageBuffer;
import org.welrano.common.math.Cmplx;

@Category("Timbre")
public class MicroBlur2 extends FourierSimpleEffectBase implements IFourierLatency {

	private final int OVERLAP = 16;
	private final int BLOCK_SIZE = 1024;

	private int length;
	private float strength;
	private float postGain;
	private int quality;

	private Cmplx[][][] histories;
	private int[] historyLengths;
	private int[] indexes;
	private AverageBuffer[][] filters;
	private int[] filterLatencies;
	
	public MicroBlur2() {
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
	@Range(minValue = -3, maxValue = 2, defaultValue = -0.7)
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
			int[] resolutions = new int[] { BLOCK_SIZE, BLOCK_SIZE / 2, BLOCK_SIZE / 4, BLOCK_SIZE / 8 };
			specs.setPyramidResolutions(resolutions);
			specs.setSplitFreqs(new float[] { 1250, 3700, 10000 });
			
			specs.setFourierLatency(this);
			specs.setOverlap(OVERLAP);
		}

		return specs;
	}

	@Override
	public void startProcessing(IProcessingInfo info) {
		super.startProcessing(info);

		// This local shadows the field and holds the averaging window in frames, for example 9 for
		// length 4.
		int length = this.length * 2 + 1;
		int nbRes = getNbResolutions();
		filters = new AverageBuffer[nbRes][];
		filterLatencies = new int[nbRes];
		historyLengths = new int[nbRes];
		histories = new Cmplx[nbRes][][];
		indexes = new int[nbRes];
		for (int r = 0; r < nbRes; r++) {
			int nbBins = getNbBins(r);
			
			filters[r] = new AverageBuffer[nbBins];
			for (int i = 0; i < nbBins; i++) {
				filters[r][i] = new AverageBuffer(length);
			}
			
			// The latency is the same for every bin, so it is read from bin 0 and rounded to the
			// nearest frame. The ring holds one extra frame so that the frame written that many
			// calls ago is still stored.
			filterLatencies[r] = (int)(filters[r][0].getLatency() + 0.5f);
			historyLengths[r] = filterLatencies[r] + 1;
			histories[r] = Cmplx.newArray(historyLengths[r], nbBins);
		}
	}

	@Override
	public int getFourierLatency(int hopSize, int res, int scale) {
		// Reports a delay of length hops. This matches filterLatencies only when the rounded
		// average latency equals length.
		return hopSize * length;
	}
	
	@Override
	public void process(int res, int scale, Cmplx[] source, Cmplx[] spectrum, int k, long clock, int step) {
		// The dB value is converted to a linear factor once per call, so postGain changes apply
		// from the next frame.
		float correction = (float)AudioMath.dbToLevel(postGain);
		// Each resolution has its own ring, write index and per-bin averages, so scales never
		// share state.
		int curIndex = indexes[scale];
		Cmplx[][] curHistory = histories[scale];
		int curHistoryLength = historyLengths[scale];
		AverageBuffer[] curFilter = filters[scale];
		
		//added to history
		Cmplx[] currentFrame = curHistory[curIndex];
		for (int i = 0; i < spectrum.length; i++) {
			currentFrame[i].set(spectrum[i]);
		}

		// This finds the frame written filterLatencies calls ago. With latency 4, ring length 5
		// and curIndex 2, it gives (2+5-4)%5 = 3, which is also the slot to be overwritten next.
		int delayIndex = (curIndex + curHistoryLength - filterLatencies[scale]) % curHistoryLength;
		Cmplx[] pastFrame = curHistory[delayIndex];

		for (int i = 0; i < spectrum.length; i++) {
			//filtered current magnitude
			float dstMag = spectrum[i].magApprox();
			curFilter[i].push(dstMag);
			dstMag = curFilter[i].getAverage();

			//from past frame
			Cmplx src = pastFrame[i];
			float srcMag = src.magApprox();
			// Strength 0 keeps the average and strength 1 keeps the past frame's magnitude. With
			// average 2, past magnitude 3 and strength 4, the result is 2 + 1 * 4 = 6. A negative
			// strength can push the result below zero, so it is clamped.
			dstMag = dstMag + (srcMag - dstMag) * strength;
			if (dstMag < 0f)
				dstMag = 0f;
			
			//assemble
			spectrum[i].set(src);
			// A near-zero source magnitude would make the scale factor blow up, so such bins keep
			// the source value unscaled.
			if (srcMag > Float.MIN_NORMAL) {
				spectrum[i].mul(dstMag * correction / srcMag);
			}
		}
		
		indexes[scale] = (curIndex + 1) % curHistoryLength;
	}

	@Override
	public void stopProcessing() {
		super.stopProcessing();
		histories = null;
		filters = null;
		historyLengths = null;
		indexes = null;
		filterLatencies = null;
	}

}
