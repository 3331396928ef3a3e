/*
 * Turns a stereo stream into a mix where sound panned hard to one side also reaches the other ear,
 * a few samples later. Each fixed-size chunk is split by a Fork into frequency layers. Pyramid
 * analyzers turn each layer into per-bin spectra, and processSpectrum moves the part the two
 * channels share into a center spectrum, leaving side residues in place. The sides and the center
 * are resynthesized. The delayed side of each channel is then added to the opposite channel, while
 * the dry input is delayed by the analysis latency. startProcessing must run before
 * createSerialSections and process, since both read the fork, synthesizers, inputSize and
 * forwardDelay it builds.
 */
package ch.tachyon.sonics.effect.channels;

import static java.lang.Math.PI;
import static java.lang.Math.sin;
import static java.lang.Math.sqrt;
import static org.welrano.common.math.Cmplx.newArray;
import static org.welrano.common.math.Cmplx.newCmplx;

import ch.tachyon.sonics.effect.base.adaptive.Fork;
import ch.tachyon.sonics.effect.base.adaptive.SharpInfo;
import ch.tachyon.sonics.effect.base.pyramid.PyramidAnalyzer;
import ch.tachyon.sonics.effect.base.pyramid.PyramidSynthesizer;
import ch.tachyon.sonics.effect.base.stft.WindowsFactory;
import ch.tachyon.sonics.effect.utils.ConcurrentDelayBuffer;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IMultiChanEffect;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.doc.Category;
import ch.tachyon.tunnel.plugin.opt.doc.Description;
import ch.tachyon.tunnel.plugin.opt.doc.Name;
import ch.tachyon.tunnel.plugin.opt.spec.Channels;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.spec.SampleRates;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;
import ch.tachyon.tunnel.plugin.opt.thread.MultiThreading;
import ch.tachyon.tunnel.plugin.param.Order;
import ch.tachyon.tunnel.plugin.param.Range;
import ch.tachyon.tunnel.plugin.param.Unit;

import org.welrano.common.audio.AudioMath;
import org.welrano.common.math.Cmplx;

/**
 * Converts intensity stereophony into delay stereophony, making highly
 * stereophonic audio more pleasant on headphones.
 */
@Category("Channels")
@Name("Headphonize")
@Description("Convert intensity stereophony into delay stereophony\nMakes highly stereophonic audio more pleasant on headphones")
@Channels(min=2, max=2)
@SampleRates(min=8000, max=192000)
@MultiThreading()
public class Headphonize implements IMultiChanEffect, IStartStop, IBeginProcessing, IFixedChunkLength, ILatency, IHasSerialSections {

	/**
	 * Delay between the ears, in seconds, applied to the crossed side signal; at 44100 Hz and 90°
	 * it becomes (int)(29.106 + 0.5) = 29 samples.
	 */
	private static final double EARS_INTER_DELAY = 0.00066; // 0.66ms ~ 226mm / 340m/s

	private static final int NB_CHANS = 2;

	private double aperture;
	private double strength;
	private int quality;

	/**
	 * Number of frequency layers and spectral resolutions; set equal to quality.
	 */
	private int nbRes;

	private Fork fork;
	private PyramidAnalyzer analyzers[];
	private PyramidSynthesizer synthesizers[];
	private int inputSize;
	/**
	 * Indexed [channel][resolution][hop][bin]; the inner arrays are replaced by each analyze call.
	 */
	private Cmplx[][][][] spectrums;
	/**
	 * Indexed [channel][resolution]; holds the Fork output buffers reordered for the analyzers.
	 */
	private float[][][] layers;
	/**
	 * Resynthesized side residue for each channel, one chunk long; it is crossed to the opposite
	 * channel in process.
	 */
	private float[][] sides;

	/**
	 * Side signals are delayed by forwardDelay; the dry input is delayed by fork plus synthesizer
	 * latency, so it lines up with the resynthesized parts.
	 */
	private ConcurrentDelayBuffer[] sideDelayers;
	private ConcurrentDelayBuffer[] mainDelayers;
	private ISerialSection delayerSerialSection;


	/**
	 * Gains derived in startProcessing from strength and aperture, so process does no
	 * trigonometry.
	 */
	private float wetLevel;
	private float stereoWidth;
	private int forwardDelay;
	private float globalCorrection;
	private float centerAddition;

	private PyramidSynthesizer centerSynthesizer;
	private float[] center;
	/**
	 * Indexed [resolution][hop][bin], allocated once in startProcessing and overwritten by
	 * processSpectrum for every chunk.
	 */
	private Cmplx[][][] centerSpectrums;

	/**
	 * Dry (0) to Wet (1) balance -- proportion of delay stereophony
	 */
	@Order(1)
	@Range(minValue=0, maxValue=1, defaultValue=0.75)
	@Description("Dry (0.0) to Wet (1.0) balance\nproportion of delay stereophony")
	public double getStrength() {
		return strength;
	}
	public void setStrength(double strength) {
		this.strength = strength;
	}

	/**
	 * Aperture angle (in degrees) that contains loudspeakers as seen from the listener. 90° gives 100% width.
	 */
	@Order(2)
	@Range(minValue=0, maxValue=120, defaultValue=90)
	@Description("Aperture angle\n90° preserves the stereo width\nValues below 90° reduce it")
	@Unit("°")
	public double getAperture() {
		return aperture;
	}
	public void setAperture(double aperture) {
		this.aperture = aperture;
	}

	/**
	 * Quality of the result (reduces transient smearing)
	 */
	@Order(3)
	@Description("Precision of the result\nHigher values mean less transient smearing but slower processing")
	@Range(minValue=1, maxValue=3, defaultValue=2)
	public int getQuality() {
		return quality;
	}
	public void setQuality(int quality) {
		this.quality = quality;
	}

	/**
	 * Scratch values reused for every bin by processSpectrum and quadize, so no per-bin allocation
	 * happens; each call overwrites them.
	 */
	private Cmplx srcWest = newCmplx();
	private Cmplx srcEast = newCmplx();
	private Cmplx srcNorth = newCmplx();
	private Cmplx srcSouth = newCmplx();
	private Cmplx srcFront = newCmplx();
	private Cmplx srcRear = newCmplx();

	private Cmplx dstFront = newCmplx();
	private Cmplx dstRear = newCmplx();
	private Cmplx dstWest = newCmplx();
	private Cmplx dstEast = newCmplx();
	private Cmplx dstNorth = newCmplx();
	private Cmplx dstSouth = newCmplx();

	/**
	 * The same key lets createSerialSections register the delay buffers and setSerialSections find
	 * them again.
	 */
	private static final String SERIAL_SECTION_NAME = Headphonize.class.getName() + ".delayer";
	@Override
	public void startProcessing(IProcessingInfo info) {

		if (info.getNumberOfChannels()!=NB_CHANS) throw new IllegalArgumentException("Only stereo sounds can be processed with Headphonize");

		// Below 90° the width is sin(aperture), e.g. 60° gives 0.866; at or above 90° coef is at
		// least 1 and is clamped to 1 below.
		double coef;
		if(aperture <= 90.0)
			coef = sin(aperture * PI / 180.0);
		else
			coef = 1 + sin((aperture - 90.0) * PI / 180.0);
		stereoWidth = (float)Math.min(coef, 1.0);

		// Scales the ear delay by aperture/90 and rounds, e.g. 48000 Hz at 120° gives (int)(42.24
		// + 0.5) = 42 samples.
		forwardDelay = (int) (EARS_INTER_DELAY * info.getSampleRate() * aperture / 90 + 0.5);




		nbRes = quality;
		int baseResolution = AudioMath.adjustPowerOf2(4096, 44100, info.getSampleRate());
		// quality 2 gives ratio 4 and resolutions {2b, b/2}; with b = 4096 that is {8192, 2048},
		// and the chunk becomes 8192/4 = 2048 samples.
		int ratio = 1 << quality;

		SharpInfo sharpInfo = new SharpInfo(baseResolution, nbRes, 4, baseResolution, ratio, info.getSampleRate());

		// Any quality other than 1 or 2 takes the three-resolution branch.
		int[] resolutions = null;
		if (quality == 1)
			resolutions = new int[] { baseResolution };
		else if (quality == 2)
			resolutions = new int[] { baseResolution * 2, baseResolution / 2 };
		else
			resolutions = new int[] { baseResolution * 2, baseResolution / 2, baseResolution / 8 };

		inputSize = resolutions[0] / ratio;

		fork = new Fork(2, sharpInfo, inputSize, false, false, 1);

		analyzers = new PyramidAnalyzer[NB_CHANS];
		synthesizers = new PyramidSynthesizer[NB_CHANS];
		// One Hann window, sized to the largest resolution, is passed as both analysis and
		// synthesis window.
		float window[] = WindowsFactory.getHannWindow(resolutions[0]);
		for (int c=0; c<NB_CHANS; c++) {
			analyzers[c] = new PyramidAnalyzer("Channel" + c, resolutions, inputSize, ratio, window);
			synthesizers[c] = new PyramidSynthesizer("Channel" + c, resolutions, inputSize, ratio, window, window, null, 1, true, 1);
		}
		sides = new float[NB_CHANS][inputSize];

		// Only the outer levels are allocated; process fills the inner arrays from analyzer
		// output.
		spectrums = new Cmplx[NB_CHANS][nbRes][][];
		layers = new float[NB_CHANS][nbRes][];


		centerSynthesizer = new PyramidSynthesizer("Center", resolutions, inputSize, ratio, window, window, null, 1, true, 1);
		center = new float[inputSize];

		centerSpectrums = new Cmplx[nbRes][][];
		for (int r=0; r<nbRes; r++) {
			// A real FFT of blockSize samples has blockSize/2+1 bins. Both analyzers are built
			// identically, so channel 0's geometry fits the center spectra.
			centerSpectrums[r] = newArray(analyzers[0].getNumHops(r), analyzers[0].getBlockSize(r)/2+1);
		}

		// With strength 0.75, globalCorrection = sqrt(1/1.75) ≈ 0.756 and centerAddition ≈ 1.323 -
		// 1 = 0.323. With strength 0 they are 1 and 0, leaving the center unused.
		wetLevel = (float)strength;
		globalCorrection = (float)Math.sqrt(1f / (1f + wetLevel));
		centerAddition = 1f / globalCorrection - 1;
	}

	@Override
	public int getLatency(IoDirection ioDirection) {
		// Same sum as the mainDelayers delay, so the reported latency matches how far the dry
		// signal is held back.
		return fork.getLatency() + synthesizers[0].getLatency();
	}

	@Override
	public int getFixedChunkLength() {
		return inputSize;
	}

	@Override
	public void beginProcessing(IProcessingInfo info) {
		// Resets filter and overlap state so a new run does not carry tails from the previous one.
		fork.init();
		for (PyramidAnalyzer analyzer : analyzers) analyzer.init();
		for (PyramidSynthesizer synthesizer : synthesizers) synthesizer.init();
		centerSynthesizer.init();
	}

	@Override
	public void process(float[][] data) {
		assert data.length == NB_CHANS;

		fork.process(data);
		for(int r=0; r<nbRes; r++) {
			// The fork output index is reversed, so fork output nbRes-1-r feeds analyzer
			// resolution r.
			layers[0][r] = fork.getOutput(nbRes-1-r,0);
			layers[1][r] = fork.getOutput(nbRes-1-r,1);
		}
		spectrums[0] = analyzers[0].analyze(layers[0]);
		spectrums[1] = analyzers[1].analyze(layers[1]);
		for(int r=0; r<nbRes; r++) {
			Cmplx[][] leftFrames = spectrums[0][r];
			Cmplx[][] rightFrames = spectrums[1][r];
			Cmplx[][] centerFrames = centerSpectrums[r];
			assert(leftFrames.length == rightFrames.length && leftFrames.length == centerFrames.length);
			// Rewrites left and right frames in place into side residues and fills the matching
			// center frame.
			for(int k=0; k<centerFrames.length; k++) processSpectrum(leftFrames[k], rightFrames[k], centerFrames[k]);
		}
		for (int c=0; c<NB_CHANS; c++) synthesizers[c].synthesize(spectrums[c], sides[c]);
		centerSynthesizer.synthesize(centerSpectrums, center);

		// Dry input and sides are pushed under this chunk's clock, the section is synced, and the
		// delayed versions are popped back into the same arrays. data and sides then hold delayed
		// signals.
		long delayerClock = delayerSerialSection.getClock();
		for (int c=0; c<NB_CHANS; c++)
			mainDelayers[c].push(data[c], delayerClock);

		for (int c=0; c<NB_CHANS; c++)
			sideDelayers[c].push(sides[c], delayerClock);
		delayerSerialSection.sync();
		for (int c=0; c<NB_CHANS; c++)
			mainDelayers[c].pop(data[c], delayerClock);

		for (int c=0; c<NB_CHANS; c++)
			sideDelayers[c].pop(sides[c], delayerClock);

		// The cross-mix only applies when both width and wetness are below 1. For example,
		// stereoWidth 0.866 and wet 0.75 give sw ≈ 0.9665, crossMix ≈ 0.0335 and correction ≈
		// 0.968.
		float sw = 1-(1-stereoWidth)*(1-wetLevel);
		float correction = 1;
		if (sw!=1) {
			float crossMix = 1-sw;
			correction = 1.0f / (1 + crossMix);
			for (int i=0; i<inputSize; i++) {
				// The original left sample is saved so the right channel mixes in the unmodified
				// left.
				float l = data[0][i];
				float r = data[1][i];
				data[0][i] = (data[0][i] + r*crossMix) * correction;
				data[1][i] = (data[1][i] + l*crossMix) * correction;
			}
		}
		// Each channel takes the delayed side of the other channel (d = 1-c), scaled by wetness,
		// then adds the shared center.
		for (int c=0; c<2; c++) {
			int d = 1-c;
			for (int i=0; i<inputSize; i++)
				data[c][i] = (data[c][i] + sides[d][i]*wetLevel*correction)*globalCorrection + center[i]*centerAddition*correction;
		}
	}

	/**
	 * src and dst start as copies of the same bin; with surround on, left and right keep the side
	 * residue and the center gets north plus south.
	 */
	private void processSpectrum(Cmplx[] spectrumL, Cmplx[] spectrumR, Cmplx[] centerSpectrum) {
		assert(spectrumL.length == spectrumR.length && spectrumL.length == centerSpectrum.length);
		for (int i=0; i<centerSpectrum.length; i++) {
			srcWest.set(spectrumL[i]);
			srcEast.set(spectrumR[i]);
			srcNorth.clear();
			srcSouth.clear();

			dstWest.set(spectrumL[i]);
			dstEast.set(spectrumR[i]);
			dstNorth.clear();
			dstSouth.clear();

			quadize(dstWest, dstEast, dstNorth, dstSouth, srcWest, srcEast, srcNorth, srcSouth, true);
			spectrumL[i].set(dstWest);
			spectrumR[i].set(dstEast);
			centerSpectrum[i].set(dstNorth);
			centerSpectrum[i].add(dstSouth);
		}
	}


	// Splits a stereo bin into west/east (side), north (front) and south (rear) components.
	private void quadize(Cmplx dstWest, Cmplx dstEast, Cmplx dstNorth, Cmplx dstSouth, Cmplx srcWest, Cmplx srcEast, Cmplx srcNorth, Cmplx srcSouth, boolean surround) {

		// extract "front" and "back" signals
		srcFront.sum(srcWest, srcEast);
		// Front is L+R, the in-phase part; rear is L-R, the anti-phase part.
		srcRear.dif(srcWest, srcEast);
		dstFront.sum(dstWest, dstEast);
		dstRear.dif(dstWest, dstEast);

		// min output
		float pmLeft = srcWest.powerMag();
		float pmRight = srcEast.powerMag();
		float pmFront = srcFront.powerMag();
		float pmRear = srcRear.powerMag();
		// The shared part may carry no more power than the weaker channel.
		float pmCommon = pmLeft < pmRight ? pmLeft : pmRight;

		// determine main direction
		boolean isRear = (pmRear > pmFront);

		if (isRear) {

			// limit the back component to the power of the weaker side
			if (surround) {
				// Example for an anti-phase bin, taking powerMag as squared magnitude: L=1 and
				// R=-1 give rear 2 with power 4, scaled by sqrt(1/4) to 1. This leaves west 0,
				// east 0 and south 1.
				if (pmRear > pmCommon) {
					float correction = (float)sqrt(pmCommon / pmRear);
					srcRear.mul(correction);
					dstRear.mul(correction);
				}
			} else {
				srcRear.clear();
				dstRear.clear();
			}

			// remove front components
			srcFront.clear();
			dstFront.clear();

		} else {

			// limit the front component to the power of the weaker side
			if (pmFront > pmCommon) {
				// Example: L=1 and R=0.5 give front 1.5 with power 2.25, scaled by sqrt(0.25/2.25)
				// = 1/3 to 0.5. North becomes 0.5, west 0.5 and east 0.
				float correction = (float)sqrt(pmCommon / pmFront);
				srcFront.mul(correction);
				dstFront.mul(correction);
			}

			// remove back components
			srcRear.clear();
			dstRear.clear();
		}

		// add front components
		srcNorth.add(srcFront);
		// Taking the shared part out of both sides leaves each side with only what the other
		// channel lacks.
		srcWest.sub(srcFront);
		srcEast.sub(srcFront);
		dstNorth.add(dstFront);
		dstWest.sub(dstFront);
		dstEast.sub(dstFront);
		// add back components
		if (surround) {
			srcSouth.add(srcRear);
			// Rear was built as west minus east, so removing it means subtracting from west and
			// adding to east.
			srcWest.sub(srcRear);
			srcEast.add(srcRear);
			dstSouth.add(dstRear);
			dstWest.sub(dstRear);
			dstEast.add(dstRear);
		}
	}


	@Override
	public void stopProcessing() {
		// Drops all buffers; startProcessing must run again before the next process call.
		fork = null;
		analyzers = null;
		synthesizers = null;
		spectrums = null;
		layers = null;
		mainDelayers = null;
		sideDelayers = null;
		sides = null;
		centerSynthesizer = null;
		center = null;
		centerSpectrums = null;
	}

	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		mainDelayers = new ConcurrentDelayBuffer[2];
		sideDelayers = new ConcurrentDelayBuffer[2];
		for (int c = 0; c < NB_CHANS; c++) {
			// Same value as getLatency, so the dry signal stays aligned with the resynthesized
			// sides and center.
			int mainDelay = fork.getLatency() + synthesizers[c].getLatency();
			mainDelayers[c] = new ConcurrentDelayBuffer(mainDelay, inputSize, factory.getMtContext());
			sideDelayers[c] = new ConcurrentDelayBuffer(forwardDelay, inputSize, factory.getMtContext());
		}
		// The user data layout {main, side} is what setSerialSections unpacks by index.
		delayerSerialSection = factory.createSerialSection(SERIAL_SECTION_NAME, new Object[] { mainDelayers, sideDelayers });

		fork.createSerialSections(factory);
		for (PyramidAnalyzer analyzer : analyzers) analyzer.createSerialSections(factory);
		for (PyramidSynthesizer synthesizer : synthesizers) synthesizer.createSerialSections(factory);

		centerSynthesizer.createSerialSections(factory);
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		// Looks up the shared delay buffers by name, so every processing instance pushes into and
		// pops from the same buffers.
		delayerSerialSection = pool.getSerialSection(SERIAL_SECTION_NAME);
		Object[] delayers = (Object[])delayerSerialSection.getUserData();
		mainDelayers = (ConcurrentDelayBuffer[]) delayers[0];
		sideDelayers = (ConcurrentDelayBuffer[]) delayers[1];
		fork.setSerialSections(pool);
		for (PyramidAnalyzer analyzer : analyzers) analyzer.setSerialSections(pool);
		for (PyramidSynthesizer synthesizer : synthesizers) synthesizer.setSerialSections(pool);

		centerSynthesizer.setSerialSections(pool);
	}
}
