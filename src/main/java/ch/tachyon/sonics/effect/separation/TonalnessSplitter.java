/*
 * Scales each bin of each Fourier frame by a blend of the tonal and atonal levels, weighted by how
 * noisy a NoiseExtractor judges that bin to be. getSpecs picks one of three analysis setups from
 * the quality parameter. beginProcessing creates one extractor per resolution. process feeds the
 * channel spectrum to the extractor for its resolution, then reads back a per-bin noiseness. The
 * extractors keep their own state between calls until stopProcessing drops them.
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
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

/**
 * Separate tonal sounds from noisy sounds.
 */
@Category("Separation")
@Name("Tonalness Splitter")
@MultiThreading
@SampleRates(min = 44100.0f, max = 48000.0f)
@Description("Split tonal and atonal sounds\n(experimental)")
public class TonalnessSplitter extends FourierSimpleEffectBase {

	@Order(1)
	@Range(minValue = 0, maxValue = 2, defaultValue = 1)
	@Description("Tonal sounds level")
	public float getTonalLevel() {
		return tonalLevel;
	}

	public void setTonalLevel(float sinusLevel) {
		this.tonalLevel = sinusLevel;
	}

	@Order(2)
	@Range(minValue = 0, maxValue = 2, defaultValue = 1)
	@Description("Atonal sounds level")
	public float getNoiseLevel() {
		return noiseLevel;
	}

	public void setNoiseLevel(float noiseLevel) {
		this.noiseLevel = noiseLevel;
	}

	@Order(5)
	@Range(minValue = 1, maxValue = 3, defaultValue = 2)
	public int getQuality() {
		return quality;
	}

	public void setQuality(int quality) {
		this.quality = quality;
	}

	private NoiseExtractor[] engines;

	private float tonalLevel;
	private float noiseLevel;

	private int quality;

	@Override
	protected FourierSpec getSpecs(IProcessingInfo info) {
		FourierSpec specs = new FourierSpec();

		specs.setAntiLeakage(false);

		// Adapts the 8192-sample block size, given for 44100 Hz, to the actual sample rate while
		// keeping it a power of two.
		int blockSize = AudioMath.adjustPowerOf2(8192, 44100.0f, info.getSampleRate());

		// A quality outside 1..3 sets no processing type or resolution, leaving those at the
		// FourierSpec defaults.
		if (quality == 1) {
			specs.setProcessingType(FourierProcessingType.SIMPLE);
			specs.setResolution(blockSize, 4, 1, 1, 1, false);
		} else if (quality == 2) {
			specs.setProcessingType(FourierProcessingType.MULTI_SCALE);
			specs.setResolution(blockSize, 8, 2, 4, 2, false);
			// Synthesis size is capped at a quarter of the base resolution, for example 2048 when
			// the base is 8192.
			specs.setMaxSynthesisSize(specs.getBaseResolution() / 4.0f);
		} else if (quality == 3) {
			specs.setProcessingType(FourierProcessingType.LOCKED_MULTI_SCALE);
			specs.setResolution(blockSize, 16, 2, 8, 4, false);
			specs.setMaxSynthesisSize(specs.getBaseResolution() / 4.0f);
		}

		return specs;
	}

	@Override
	public void beginProcessing(IProcessingInfo info) {
		super.beginProcessing(info);

		// One extractor per resolution, each sized with that resolution's bin count, because
		// process selects the engine by res.
		engines = new NoiseExtractor[super.getNbResolutions()];
		for (int i = 0; i < engines.length; i++) {

			engines[i] = new NoiseExtractor(super.getNbBins(i), (float)AudioMath.dbToPowerLevel(10), 0.5f, info.getSampleRate(), 20);
		}
	}

	@Override
	public void process(int res, int scale, Cmplx[] channel, Cmplx[] spectrum, int k, long clock, int step) {

		// analyze must run before getNoiseness is read in the same call, since the loop reads
		// values computed from this frame.
		engines[res].analyze(channel);

		for (int i = 0; i < spectrum.length; i++) {

			// blend both levels according to how noisy the bin is
			float noiseness = engines[res].getNoiseness(i);
			
			// Noiseness 0 keeps only the tonal level and 1 only the noise level; noiseness 0.25
			// with tonal 1 and noise 0 scales the bin by 0.75.
			spectrum[i].mul(noiseness * noiseLevel + (1 - noiseness) * tonalLevel);
		}
	}

	@Override
	public void stopProcessing() {
		engines = null;
	}
}
