/*
 * Runs a single-resolution, multi-layer spectral pipeline over fixed-size chunks. The input is
 * split into layer signals, each layer is transformed to a spectrum, a spectrum processor edits
 * the spectra, and the layers are transformed back and summed into the caller's buffer. When
 * anti-leakage or a source spectrum is needed, a delayed copy of the raw input is analyzed
 * alongside the layers. Anti-leakage caps each layer's bin magnitudes at the source magnitude and
 * then gives every layer one averaged phase per bin. Calls go setSpecs, startProcessing,
 * createSerialSections or setSerialSections, beginProcessing, then process once per chunk.
 */
package ch.tachyon.sonics.effect.base.adaptive;

import ch.tachyon.sonics.effect.base.fourier.FourierSpec;
import ch.tachyon.sonics.effect.base.fourier.IFourierEngine;
import ch.tachyon.sonics.effect.base.fourier.ISpectrumProcessor;
import ch.tachyon.sonics.effect.utils.ConcurrentDelayBuffer;
import ch.tachyon.tunnel.plugin.IProcessingInfo;
import ch.tachyon.tunnel.plugin.opt.thread.IMtContext;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSection;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionFactory;
import ch.tachyon.tunnel.plugin.opt.thread.ISerialSectionPool;

import java.util.Arrays;

import org.welrano.common.math.Cmplx;

public class LockedMultiScaleFourierEngine implements IFourierEngine {
	private static final String SPOON_SERIAL_SECTION_NAME = LockedMultiScaleFourierEngine.class.getName() + " spoon";
	private static final String CUP_SERIAL_SECTION_NAME = LockedMultiScaleFourierEngine.class.getName() + " cup";
	private static final String DELAYER_SERIAL_SECTION_NAME = LockedMultiScaleFourierEngine.class.getName() + " delayer";

	private FourierSpec specs;

	private int nbBins;

	private float[][] mChan;
	private Fork fork;
	private Spoon[] spoons;
	private ConcurrentDelayBuffer orgDelayer;
	private Spoon[] orgSpoons;
	private Cup[] cups;

	private Cmplx[][] spectrums;
	private Cmplx[][] orgSpectrums;
	private Cmplx[] source;
	private float[] sourcePhi;

	private float[] delayed;

	private ISerialSection spoonSerialSection;
	private ISerialSection cupSerialSection;
	private ISerialSection delayerSerialSection;

	@Override
	public void setSpecs(FourierSpec specs) {
		this.specs = specs;
	}

	@Override
	public void startProcessing(IProcessingInfo info) {
		fork = new Fork(1, specs.getSharpInfo());

		int nbLayers = specs.getNbLayers();
		spoons = new Spoon[nbLayers];
		orgSpoons = new Spoon[nbLayers];
		cups = new Cup[nbLayers];
		for (int i = 0; i < nbLayers; i++) {
			spoons[i] = new Spoon(specs.getSharpInfo(), i);
			// Java binds && tighter than ||, so a source transform exists for every layer when a
			// source is required, and otherwise only for layers above 0 when anti-leakage is on;
			// layer 0 can stay null, which is why later loops test for null.
			if ((i > 0) && specs.getAntiLeakage() || specs.getRequiresSource())
				orgSpoons[i] = new Spoon("org", specs.getSharpInfo(), i); // use
																			// same
																			// resolution
			cups[i] = new Cup(specs.getSharpInfoOut(), i, specs.getPostFftProcessor());
		}
	}

	/**
	 * Sizes the buffer as fork latency plus one input chunk per unit of allowed serial skew, e.g.
	 * latency 1024, chunk 256 and skew 3 give 1792 samples; fork must already exist from
	 * startProcessing.
	 */
	private void setupSrcDelayer(IMtContext mtContext) {
		// keep input signal around for latency + running skew
		int delayAmount = fork.getLatency();
		int inputSize = fork.getInputSize();
		orgDelayer = new ConcurrentDelayBuffer(delayAmount, delayAmount + inputSize
				* mtContext.getSerialRunningMaxSkew(), inputSize);
	}

	@Override
	public int getFixedChunkLength() {
		return fork.getInputSize();
	}

	@Override
	public int getLatency() {
		// Fork latency is stretched by the time scale and rounded, e.g. 1000 samples at scale 1.5
		// give 1500, then only layer 0's synthesis latency is added.
		int result = (int) (fork.getLatency() * specs.getTimeScale() + 0.5f) + cups[0].getLatency();

		if (specs.getFourierLatency() != null) {
			result += specs.getFourierLatency().getFourierLatency(getDistanceBetweenFrames(0), 0, 0);
		}

		// Adds half a synthesis block times the extra stretch, e.g. block 2048 at scale 1.5 adds
		// 512; at scale 1 the term is zero.
		result += (int) (cups[0].getBlockSize() / 2f * (specs.getTimeScale() - 1) + 0.5f);

		return result;
	}

	@Override
	public int getNbScales() {
		return specs.getNbLayers();
	}

	@Override
	public int getNbResolutions() {
		return 1;
	}

	@Override
	public int getNbBins(int layer) {
		return getNbBins();
	}

	@Override
	public int getNbBins() {
		// Counts the non-negative-frequency bins of a real transform, e.g. block 2048 gives 1025.
		return specs.getSharpInfo().blockSize / 2 + 1;
	}

	@Override
	public int getEffectiveResolution(int layer) {
		return (int) (specs.getSharpInfo().layerInfo[layer].getAnalysisResolution() + 0.5f);
	}

	@Override
	public int getNumHops(int scale) {
		return 1;
	}

	@Override
	public int getInputHopSize() {
		return specs.getSharpInfo().hopSize;
	}

	@Override
	public int getDistanceBetweenFrames(int res) {
		return specs.getSharpInfo().hopSize;
	}

	@Override
	public void beginProcessing(IProcessingInfo info) {
		// A one-channel wrapper that process refills with each chunk, so the fork gets a channel
		// array without a new allocation per chunk.
		mChan = new float[1][];
		nbBins = specs.getSharpInfo().blockSize / 2 + 1;
		int nbLayers = specs.getNbLayers();
		spectrums = new Cmplx[nbLayers][];
		orgSpectrums = new Cmplx[nbLayers][];
		// The scratch arrays for the delayed source and the phase average exist only under these
		// flags, and process reaches them only under the same flags.
		if (specs.getAntiLeakage() || specs.getRequiresSource()) {
			delayed = new float[fork.getInputSize()];
			source = Cmplx.newArray(nbBins);
			sourcePhi = new float[nbBins];
		}

		fork.init();
		for (Spoon spoon : spoons)
			spoon.init();
		for (Spoon spoon : orgSpoons)
			if (spoon != null)
				spoon.init();
		for (Cup cup : cups)
			cup.init();
	}

	@Override
	public float[] process(float[] data, ISpectrumProcessor processor) {
		mChan[0] = data;
		fork.process(mChan);

		int nbLayers = specs.getNbLayers();

		// The raw chunk is pushed under this step's delayer clock and popped into delayed after
		// the sync, so the source analysis sees input held back by the fork latency.
		if (specs.getAntiLeakage() || specs.getRequiresSource()) {
			long delayerClock = delayerSerialSection.getClock();
			orgDelayer.push(data, delayerClock);
			delayerSerialSection.sync();
			orgDelayer.pop(delayed, delayerClock);
		}

		// Every layer is pre-processed before the one spoon sync, and spectra are read only after
		// it, so all layer transforms of a chunk pass through a single serial section.
		for (int scale = 0; scale < nbLayers; scale++)
			spoons[scale].preProcess(fork.getOutput(scale, 0), spoonSerialSection.getClock());

		if (specs.getAntiLeakage() || specs.getRequiresSource())
			for (int scale = 0; scale < nbLayers; scale++)
				if (orgSpoons[scale] != null)
					orgSpoons[scale].preProcess(delayed, spoonSerialSection.getClock());

		// The clock is read before sync and is passed to the processor as the time stamp of this
		// chunk's spectra.
		long clock = spoonSerialSection.getClock();
		spoonSerialSection.sync();

		if (specs.getAntiLeakage() || specs.getRequiresSource()) {
			for (int scale = 0; scale < nbLayers; scale++)
				if (orgSpoons[scale] != null)
					orgSpectrums[scale] = orgSpoons[scale].postProcess();
		}

		for (int scale = 0; scale < nbLayers; scale++)
			spectrums[scale] = spoons[scale].postProcess();

		// Only layers from 1 up are capped: a bin louder than the source is scaled down to the
		// source magnitude, e.g. magnitude 2 against source 0.5 multiplies the bin by 0.25, while
		// quieter bins stay unchanged.
		if (specs.getAntiLeakage()) {
			for (int r = 1; r < nbLayers; r++) {
				Cmplx[] orgSpectrum = orgSpectrums[r];
				Cmplx[] spectrum = spectrums[r];
				for (int i = 0; i < spectrum.length; i++) {
					float sigMag = spectrum[i].magApprox();
					float srcMag = orgSpectrum[i].magApprox();
					if (srcMag < sigMag) {
						spectrum[i].mul(srcMag / sigMag);
					}
				}
			}

			fillAveragedPhases(spectrums);

			lockPhases(spectrums);
		}

		for (int step = 0; step < processor.getNumSteps(); step++) {
			for (int layer = 0; layer < spectrums.length; layer++) {
				// With a required source the processor analyzes the source spectrum but writes
				// into the layer spectrum; otherwise it gets the same array twice.
				Cmplx[] analyzeSpectrum = specs.getRequiresSource() ? orgSpectrums[layer]
						: spectrums[layer];
				processor.process(0, layer, analyzeSpectrum, spectrums[layer], 0, clock, step);
			}
			processor.afterStep(step, clock);
		}

		// writes directly to data
		Arrays.fill(data, 0);
		long cupClock = cupSerialSection.getClock();
		for (int scale = 0; scale < nbLayers; scale++)
			cups[scale].preProcessAdd(spectrums[scale], cupClock);
		cupSerialSection.sync();
		for (int scale = 0; scale < nbLayers; scale++)
			cups[scale].postProcessAdd(data, cupClock);

		return data;
	}

	/**
	 * Sums the complex bins of all layers and keeps the angle of each sum, a phase average in
	 * which louder layers weigh more; e.g. bins 1+0i and 0+3i sum to 1+3i, about 71.6 degrees.
	 */
	private void fillAveragedPhases(Cmplx spectrums[][]) {
		Cmplx[] spectrum = spectrums[0];
		for (int i = 0; i < nbBins; i++)
			source[i].set(spectrum[i]);
		for (int scale = 1; scale < specs.getNbLayers(); scale++) {
			spectrum = spectrums[scale];
			for (int i = 0; i < nbBins; i++)
				source[i].add(spectrum[i]);
		}

		for (int i = 0; i < nbBins; i++)
			sourcePhi[i] = source[i].phiApprox();
	}

	/**
	 * After the polar conversion im is overwritten with the shared phase and the value converted
	 * back, so each bin keeps its magnitude while all layers take the same phase.
	 */
	private void lockPhases(Cmplx[][] spectrums) {

		for (Cmplx[] spectrum : spectrums)
			for (int i = 0; i < nbBins; i++) {
				Cmplx value = spectrum[i];
				float srcPhi = sourcePhi[i];
				value.toPolarApprox();
				value.im = srcPhi;
				value.toCartesianApprox();
			}
	}

	/**
	 * Drops every buffer, so startProcessing and beginProcessing must run again before the next
	 * process call.
	 */
	@Override
	public void stopProcessing() {
		mChan = null;
		fork = null;
		spoons = null;
		orgSpoons = null;
		orgDelayer = null;
		delayed = null;
		cups = null;
		spectrums = null;
		orgSpectrums = null;
		source = null;
		sourcePhi = null;
	}

	/**
	 * Components register their own sections first; the delayer is built here and attached as the
	 * section's user data, so setSerialSections can get the same buffer back from the pool.
	 */
	@Override
	public void createSerialSections(ISerialSectionFactory factory) {
		fork.createSerialSections(factory);
		spoonSerialSection = factory.createSerialSection(SPOON_SERIAL_SECTION_NAME, null);
		cupSerialSection = factory.createSerialSection(CUP_SERIAL_SECTION_NAME, null);
		for (Spoon spoon : spoons)
			spoon.createSerialSections(factory);
		for (Spoon spoon : orgSpoons)
			if (spoon != null)
				spoon.createSerialSections(factory);
		for (Cup cup : cups)
			cup.createSerialSections(factory);
		if (specs.getAntiLeakage() || specs.getRequiresSource()) {
			setupSrcDelayer(factory.getMtContext());
			delayerSerialSection = factory.createSerialSection(DELAYER_SERIAL_SECTION_NAME,
					orgDelayer);

		}
	}

	@Override
	public void setSerialSections(ISerialSectionPool pool) {
		fork.setSerialSections(pool);
		spoonSerialSection = pool.getSerialSection(SPOON_SERIAL_SECTION_NAME);
		cupSerialSection = pool.getSerialSection(CUP_SERIAL_SECTION_NAME);
		for (Spoon spoon : spoons)
			spoon.setSerialSections(pool);
		for (Spoon spoon : orgSpoons)
			if (spoon != null)
				spoon.setSerialSections(pool);
		for (Cup cup : cups)
			cup.setSerialSections(pool);
		// Takes the delayer from the section's user data instead of building one, so the same
		// buffer is pushed and popped through the pool.
		if (specs.getAntiLeakage() || specs.getRequiresSource()) {
			delayerSerialSection = pool.getSerialSection(DELAYER_SERIAL_SECTION_NAME);
			orgDelayer = (ConcurrentDelayBuffer) delayerSerialSection.getUserData();
		}
	}
}
