/*
 * Spectral push effect base that cuts each mono input chunk into NB_SCALES scale signals and turns
 * them back into sound. Fork produces layers and Dish splits them into scale signals, and each
 * Spoon turns one scale into a spectrum. For scales 1 and up, a second Spoon transforms the
 * delayed dry input, and the scale's bins are clipped to that source magnitude. All spectra then
 * take the normalised phase of their per-bin sum, the subclass edits them in processSpectrum, and
 * each Cup adds its resynthesis into an output twice the chunk length. Call startProcessing first,
 * then createSerialSections or setSerialSections, then beginProcessing before process.
 */
package ch.tachyon.sonics.effect.base.old;

import ch.tachyon.sonics.effect.EffectBase;
import ch.tachyon.sonics.effect.base.adaptive.Cup;
import ch.tachyon.sonics.effect.base.adaptive.Dish;
import ch.tachyon.sonics.effect.base.adaptive.Fork;
import ch.tachyon.sonics.effect.base.adaptive.SharpInfo;
import ch.tachyon.sonics.effect.base.adaptive.Spoon;
import ch.tachyon.sonics.effect.utils.ConcurrentDelayBuffer;
import ch.tachyon.tunnel.common.ISingleChanAudioSink;
import ch.tachyon.tunnel.common.IoDirection;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.IPushEffect;
import ch.tachyon.tunnel.plugin.opt.callback.IBeginProcessing;
import ch.tachyon.tunnel.plugin.opt.callback.IStartStop;
import ch.tachyon.tunnel.plugin.opt.spec.IFixedChunkLength;
import ch.tachyon.tunnel.plugin.opt.spec.ILatency;
import ch.tachyon.tunnel.plugin.opt.thread.IHasSerialSections;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;

public abstract class LockedAdaptivePushEffectBase extends EffectBase implements IPushEffect,
						IStartStop, IBeginProcessing, IFixedChunkLength, ILatency, IHasSerialSections {

	private static final int NB_LAYERS = 2;
	private static final int NB_SCALES = NB_LAYERS+3;
	private static final int[][] RESOLUTIONS = {
		//  1     2     3     4     5
			{2048, 2048, 1024, 1024, 1024}, {16384, 8192, 4096, 2048, 1024}
	};
	private static final float[] SPLIT_FREQS = {
			1250, 3700, 6400, 10000
	};
	/**
	 * MAX_RES is the first entry of the last row (16384) and MIN_RES the last entry of the first
	 * row (1024), so the split SharpInfo below gets MAX_RES/MIN_RES = 16.
	 */
	private static final int MAX_RES =
		RESOLUTIONS[RESOLUTIONS.length-1][0];
	private static final int MIN_RES =
		RESOLUTIONS[0][RESOLUTIONS[0].length-1];
	/**
	 * The output buffer holds OUT_MUL samples per input sample, and the crop in process keeps this
	 * ratio.
	 */
	private static final int OUT_MUL = 2;

	/**
	 * Class-prefixed names keep these keys apart from other sections in the pool, and
	 * setSerialSections looks the sections up by the same strings.
	 */
	private static final String SPOON_SERIAL_SECTION_NAME =
		LockedAdaptivePushEffectBase.class.getName()+" "+"spoon";
	private static final String CUP_SERIAL_SECTION_NAME =
		LockedAdaptivePushEffectBase.class.getName()+" "+"cup";
	private static final String DELAYER_SERIAL_SECTION_NAME =
		LockedAdaptivePushEffectBase.class.getName()+" "+"delayer";

	private int nbBins;
	private float[][] mChan;
	private Fork fork;
	private Dish dish;
	private Spoon[] spoons;
	private ConcurrentDelayBuffer orgDelayer;
	private Spoon[] orgSpoons;
	private Cup[] cups;
	private Cmplx[][] spectrums;
	private Cmplx[][] orgSpectrums;
	private Cmplx[] sourcePhi;
	private float[] delayed;
	private float[] output;

	private ISerialSection spoonSerialSection;
	private ISerialSection cupSerialSection;
	private ISerialSection delayerSerialSection;

	@Override
	public void startProcessing(IProcessingInfo processingInfo) {
		// Builds the whole chain, which the serial-section methods, getLatency and beginProcessing
		// all dereference, so this must run before them.
		final SharpInfo sharpInfoSplit = new SharpInfo(
				MAX_RES,
				//layers
				2,
				MAX_RES/MIN_RES,
				//layer multiplier
				MAX_RES,
				//sharpness
				16f,
				true,
				//fudge
				OUT_MUL,
				processingInfo.getSampleRate()
		);
		final SharpInfo sharpInfoIn = new SharpInfo(
				MAX_RES,
				//layers
				5,
				2,
				//layer multiplier
				MAX_RES,
				//sharpness
				16f,
				true,
				//fudge
				OUT_MUL,
				processingInfo.getSampleRate()
		);
		final SharpInfo sharpInfoOut = sharpInfoIn.halfOverlapCopy(4f);
		fork = new Fork(1, sharpInfoSplit);
		dish = new Dish(RESOLUTIONS, SPLIT_FREQS, fork.getInputSize(), 65536/128, processingInfo.getSampleRate());
		spoons = new Spoon[NB_SCALES];
		orgSpoons = new Spoon[NB_SCALES];
		cups = new Cup[NB_SCALES];
		for(int scale=0; scale<NB_SCALES; ++scale) {
			//first scale processed in place -> no need for source spoon
			spoons[scale] = new Spoon(sharpInfoIn, scale);
			// orgSpoons[0] stays null, so every later loop over orgSpoons either starts at scale 1
			// or checks for null.
			if(scale>0) {
				orgSpoons[scale] = new Spoon("org",sharpInfoIn, scale);
			}
			cups[scale] = new Cup(sharpInfoOut, scale, null);
		}
	}

	/**
	 * Capacity is the delay plus one input chunk per step of allowed thread skew, so chunks pushed
	 * ahead of the pops still fit; with a delay of 5000, chunks of 1024 and a skew of 2 it is
	 * 7048.
	 */
	private void setupSrcDelayer(IMtContext mtContext) {
		//source is delayed with same amount of lookahead as spectrum stuff
		final int delayAmount = fork.getLatency()+dish.getLatency();
		final int inputSize = fork.getInputSize();
		orgDelayer = new ConcurrentDelayBuffer(
				delayAmount,
				delayAmount+inputSize*mtContext.getSerialRunningMaxSkew(),
				inputSize
		);
	}

	@Override
	public boolean canWriteFasterThanRead() {
		return true;
	}

	@Override
	public int getLatency(IoDirection ioDirection) {
		// Adds the fork, dish and first-cup latencies, so it needs the objects built in
		// startProcessing.
		return fork.getLatency()+dish.getLatency()+cups[0].getLatency();
	}

	@Override
	public int getFixedChunkLength() {
		return fork.getInputSize();
	}

	protected int getNbBins() {
		return spoons[0].getBlockSize()/2+1;
	}



	@Override
	public void beginProcessing(IProcessingInfo processingInfo) {
		mChan = new float[1][];
		// nbBins is fixed at 16384/2+1 = 8193, and the phase loops walk that many bins of every
		// scale spectrum, so each spectrum must have at least that many entries.
		nbBins = MAX_RES/2+1;
		spectrums = new Cmplx[NB_SCALES][];
		orgSpectrums = new Cmplx[NB_SCALES][];
		delayed = new float[fork.getInputSize()];
		sourcePhi = Cmplx.newArray(nbBins);
		output = new float[fork.getInputSize()*OUT_MUL];
		fork.init();
		dish.init();
		for(Spoon spoon : spoons) {
			spoon.init();
		}
		for(Spoon spoon : orgSpoons) {
			if(spoon!=null) {
				spoon.init();
			}
		}
		for(Cup cup : cups) {
			cup.init();
		}
	}

	@Override
	public void process(
			final float[] inChan, int overlappingOutputTn, final ISingleChanAudioSink outChan
	) {
		// Fork takes an array of channels, so the single input channel is wrapped in the reused
		// one-slot array.
		mChan[0] = inChan;
		fork.process(mChan);
		float[][] layers = fork.getOutputs(0);
		final float[][] scales = dish.process(layers);
		// The same clock tags the push and the pop, and sync sits between them so the pop reads
		// the delayer only after the serial section has come round.
		final long delayerClock = delayerSerialSection.getClock();
		orgDelayer.push(inChan, delayerClock);
		delayerSerialSection.sync();
		orgDelayer.pop(delayed, delayerClock);
		// Every spoon is fed before the single sync and read only after it, so no postProcess runs
		// before all the preProcess calls of this chunk.
		for(int scale=0; scale<NB_SCALES; ++scale) {
			spoons[scale].preProcess(scales[scale], spoonSerialSection.getClock());
		}

		for(int scale=1; scale<NB_SCALES; ++scale) {
			orgSpoons[scale].preProcess(delayed, spoonSerialSection.getClock());
		}
		spoonSerialSection.sync();
		for(int scale=1; scale<NB_SCALES; ++scale) {
			orgSpectrums[scale] = orgSpoons[scale].postProcess();
		}
		for(int scale=0; scale<NB_SCALES; ++scale) {
			spectrums[scale] = spoons[scale].postProcess();
		}



		//the spectrum may not exceed the source magnitude
		for(int scale=1; scale<NB_SCALES; ++scale) {
			final Cmplx[] orgSpectrum = orgSpectrums[scale];
			final Cmplx[] spectrum = spectrums[scale];
			for(int bin=0; bin<spectrum.length; ++bin) {
				final float sigMag = spectrum[bin].magApprox();
				final float srcMag = orgSpectrum[bin].magApprox();
				// Here sigMag is above srcMag, hence above zero, so the division never divides by
				// zero; sigMag 4 and srcMag 1 scale the bin by 0.25 to a magnitude of about 1.
				// Scale 0 has no source spectrum and is not clipped.
				if(srcMag<sigMag) {
					spectrum[bin].mul(srcMag/sigMag);
				}
			}
		}


		// The averaged phase must be computed before lockPhases overwrites the spectra it is
		// summed from, and processSpectrum then sees clipped, phase-locked spectra.
		fillAveragedPhases(spectrums);
		lockPhases(spectrums);


		processSpectrum(spectrums);


		//crop the output when a shorter chunk was pushed
		Arrays.fill(output, 0);
		// The same clock tags every cup's preProcessAdd and postProcessAdd, with one sync between
		// the two passes.
		final long cupClock = cupSerialSection.getClock();
		for(int layer=0; layer<NB_SCALES; ++layer) {
			cups[layer].preProcessAdd(spectrums[layer], cupClock);
		}

		cupSerialSection.sync();

		for(int layer=0; layer<NB_SCALES; ++layer) {
			cups[layer].postProcessAdd(output, cupClock);
		}
		// A shorter last chunk keeps the same ratio: with 1024 input samples, 2048 output samples
		// and overlappingOutputTn 256, the first 256*2048/1024 = 512 samples are written.
		if(overlappingOutputTn==inChan.length) {
			outChan.writeSamples(output);
		} else {
			final float[] lastOutput = new float[overlappingOutputTn*output.length/inChan.length];
			System.arraycopy(output, 0, lastOutput, 0, lastOutput.length);
			outChan.writeSamples(lastOutput);
		}
	}

	/**
	 * Each bin of sourcePhi becomes the complex sum of that bin over all scales, scaled to about
	 * unit length; for example (1,0) plus (0,1) gives (1,1), then roughly (0.71,0.71).
	 */
	private void fillAveragedPhases(Cmplx[][] spectrums) {
		Cmplx[] spectrum = spectrums[0];
		//sum the spectrums of all scales
		for(int bin=0; bin<nbBins; ++bin) {
			sourcePhi[bin].set(spectrum[bin]);
		}
		for(int layer=1; layer<NB_SCALES; ++layer) {
			final Cmplx[] layerSpectrum = spectrums[layer];
			for(int bin=0; bin<nbBins; ++bin) {
				sourcePhi[bin].add(layerSpectrum[bin]);
			}
		}

		//normalize
		for(int bin=0; bin<nbBins; ++bin) {
			final float l = sourcePhi[bin].magApprox();
			// Sums at or below Float.MIN_NORMAL are left as they are, which avoids dividing by
			// zero or a denormal.
			if(l>Float.MIN_NORMAL) {
				sourcePhi[bin].mul(1f/l);
			}
		}
	}

	/**
	 * Each bin keeps its approximate magnitude m and takes sourcePhi's direction; a bin of
	 * magnitude 2 with the phase above becomes about (1.41,1.41), and where sourcePhi was too
	 * small to normalise the bin ends near zero.
	 */
	private void lockPhases(final Cmplx[][] spectrums) {
		//keep each magnitude, take the averaged phase
		for(final Cmplx[] spectrum : spectrums) {
			for(int bin=0; bin<nbBins; ++bin) {
				final float m = spectrum[bin].magApprox();
				spectrum[bin].set(sourcePhi[bin]);
				spectrum[bin].mul(m);
			}
		}
	}

	/**
	 * Subclasses edit the NB_SCALES spectra in place, and the cups resynthesise from those same
	 * arrays right after this returns.
	 */
	protected abstract void processSpectrum(final Cmplx[][] spectrums);

	@Override
	public void stopProcessing() {
		// Drops the per-run objects, so startProcessing must run again before the next use.
		mChan = null;
		fork = null;
		spoons = null;
		orgSpoons = null;
		orgDelayer = null;
		delayed = null;
		cups = null;
		mChan = null;
		spectrums = null;
		orgSpectrums = null;
		sourcePhi = null;
		output = null;
	}

	/**
	 * Needs fork and dish from startProcessing. setupSrcDelayer must come before the delayer
	 * section is created, because the new delayer is attached to it as user data.
	 */
	@Override
	public void createSerialSections(ISerialSectionFactory ssFactory) {
		fork.createSerialSections(ssFactory);
		dish.createSerialSections(ssFactory);
		spoonSerialSection = ssFactory.createSerialSection(SPOON_SERIAL_SECTION_NAME, null);
		cupSerialSection = ssFactory.createSerialSection(CUP_SERIAL_SECTION_NAME, null);
		for(final Spoon spoon : spoons) {
			spoon.createSerialSections(ssFactory);
		}
		for(final Spoon spoon : orgSpoons) {
			if(spoon!=null) {
				spoon.createSerialSections(ssFactory);
			}
		}
		for(final Cup cup : cups) {
			cup.createSerialSections(ssFactory);
		}
		setupSrcDelayer(ssFactory.getMtContext());
		delayerSerialSection = ssFactory.createSerialSection(DELAYER_SERIAL_SECTION_NAME, orgDelayer);
	}

	@Override
	public void setSerialSections(ISerialSectionPool ssPool) {
		fork.setSerialSections(ssPool);
		dish.setSerialSections(ssPool);
		spoonSerialSection = ssPool.getSerialSection(SPOON_SERIAL_SECTION_NAME);
		cupSerialSection = ssPool.getSerialSection(CUP_SERIAL_SECTION_NAME);
		for(final Spoon spoon : spoons) {
			spoon.setSerialSections(ssPool);
		}
		for(final Spoon spoon : orgSpoons) {
			if(spoon!=null) {
				spoon.setSerialSections(ssPool);
			}
		}
		for(final Cup cup : cups) {
			cup.setSerialSections(ssPool);
		}
		delayerSerialSection = ssPool.getSerialSection(DELAYER_SERIAL_SECTION_NAME);
		// Takes the delayer attached to the pooled section rather than building one, so it uses
		// the buffer set up when that section was created.
		orgDelayer = (ConcurrentDelayBuffer) delayerSerialSection.getUserData();
	}
}
